/*
 * On each call, adds the bitrate parsed by the live downloader to the progress bar's download
 * size, and for live items also counts one finished unit.
 */
package com.obdavex.downloader.donwloader;

import java.util.function.Consumer;

class FfmpegLiveSpeedConsumer implements Consumer<String> {
    final FfmpegLiveDownloader downloader;

    FfmpegLiveSpeedConsumer(FfmpegLiveDownloader downloader) {
        this.downloader = downloader;
    }
    @Override
    public void accept(String downPath) {
        long bits = this.downloader.parseBitrate();
        this.downloader.progressBar.appendDownloadSize(bits);
        if (this.downloader.videoInfoItem.isLive()) {//直播
            this.downloader.progressBar.incFinishCount();
        }
        // Divided by 1000 only for the log, so 2500000 shows as 2500 kbits.
        BaseDownloader.logger.debug("download speed：{}kbits", bits / 1000);
    }
}
