/*
 * Downloads the selected item's stream in one piece through SingleDownloaderForFlv into the
 * configured destination directory, under the video's download name. It reports a size of 0 in
 * advance and returns no file list from doDownload, and doAfter returns the destination directory
 * instead.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.net.RequestParam;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.util.List;

public class FlvDownloader extends BaseDownloader {


    SingleDownloaderForFlv singleDownloader;
    /**
     * 文件
     */
    File file;

    public FlvDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }

    @Override
    public long calFileSize() throws Exception {
        return 0;
    }


    @Override
    protected List<File> doDownload() throws Exception {
        RequestParam requestParam = buildPublicRequestParam();
        requestParam.setUrl(videoInfoItem.getBaseUrl());
        singleDownloader = new SingleDownloaderForFlv(downloadConfig.getDestDir(), videoInfo.getDownloadName(),
                requestParam, progressBar, videoInfoItem);
        singleDownloader.download();
        return null;
    }


    /**
     * cancelStatus is set before the stream is stopped, and the base class cancel runs last.
     */
    @Override
    public void cancel() {
        cancelStatus.set(true);
        // Before doDownload there is no stream to stop yet.
        if (singleDownloader != null) {
            singleDownloader.stop();
        }

        super.cancel();
    }

    @Override
    protected File doAfter(List<File> fileList) throws Exception {
        return new File(videoInfo.getDestDir());
    }
}
