package com.obdavex.downloader.donwloader;

import java.util.function.Consumer;

class FfmpegSpeedConsumer implements Consumer<String> {
    final FfmpegDownloader downloader;

    FfmpegSpeedConsumer(FfmpegDownloader downloader) {
        this.downloader = downloader;
    }
    @Override
    public void accept(String downPath) {
        // The parsed value is added to the download size; a live item, or a single file of which
        // ffmpeg opens no segment, counts it as one finished unit, since a playlist's units are its
        // opened segments.
        long bits = this.downloader.parseBitrate();
        this.downloader.progressBar.appendDownloadSize(bits);
        if (this.downloader.videoInfoItem.isLive() || this.downloader.counter.get() == 0) {
            this.downloader.progressBar.incFinishCount();
        }
        BaseDownloader.logger.debug("download speed：{}kbits", bits / 1000);
    }
}
