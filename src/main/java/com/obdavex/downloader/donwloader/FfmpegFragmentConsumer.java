/*
 * Counts one finished fragment each time it is called, ignoring the passed string: it bumps the
 * downloader's shared counter and the progress bar's finish count, and FfmpegSpeedConsumer reads
 * that counter.
 */
package com.obdavex.downloader.donwloader;

import java.util.function.Consumer;

class FfmpegFragmentConsumer implements Consumer<String> {
    final FfmpegDownloader downloader;

    FfmpegFragmentConsumer(FfmpegDownloader downloader) {
        this.downloader = downloader;
    }
    @Override
    public void accept(String downPath) {
        downloader.counter.incrementAndGet();
        downloader.progressBar.incFinishCount();
        BaseDownloader.logger.debug("下载的分片数：" + this.downloader.counter.get());
    }
}
