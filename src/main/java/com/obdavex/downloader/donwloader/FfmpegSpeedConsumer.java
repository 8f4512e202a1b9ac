package com.obdavex.downloader.donwloader;

import java.util.function.Consumer;

class FfmpegSpeedConsumer implements Consumer<String> {
    final FfmpegDownloader downloader;

    FfmpegSpeedConsumer(FfmpegDownloader downloader) {
        this.downloader = downloader;
    }
    @Override
    public void accept(String downPath) {
        // The parsed value is added to the download size and counted as one finished unit.
        long bits = this.downloader.parseBitrate();
        this.downloader.progressBar.appendDownloadSize(bits);
        this.downloader.progressBar.incFinishCount();
        BaseDownloader.logger.debug("download speed：{}kbits", bits / 1000);
    }
}
