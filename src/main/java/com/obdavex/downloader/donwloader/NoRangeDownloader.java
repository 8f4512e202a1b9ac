/*
 * Downloads the whole resource in one request without Range splitting. calFileSize builds a
 * SingleDownloader only to ask the size. doDownload fetches into the temp dir, moves the result
 * over the destination file, records one finished unit and returns that destination. doAfter just
 * returns the same path.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.io.FileUtil;

import com.obdavex.common.net.RequestParam;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 不使用 `Range` 分片，单线程整体下载。
 */
public class NoRangeDownloader extends BaseDownloader {

    public NoRangeDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }

    @Override
    public long calFileSize() {
        RequestParam requestParam = buildPublicRequestParam();
        requestParam.setUrl(videoInfoItem.getBaseUrl());
        return new SingleDownloader(downloadConfig.getTempDir(), downloadConfig.getDownloadName(), requestParam, progressBar, videoInfoItem, downloadContext).getSize();
    }

    @Override
    protected List<File> doDownload() {
        RequestParam requestParam = buildPublicRequestParam();
        requestParam.setUrl(videoInfoItem.getBaseUrl());
        SingleDownloader singleDownloader = new SingleDownloader(downloadConfig.getTempDir(), downloadConfig.getDownloadName(), requestParam, progressBar, videoInfoItem, downloadContext);
        File tmpFile = singleDownloader.download();
        // The move overwrites any file already at the destination, and the list returned points at
        // that destination, not the temp file.
        FileUtil.move(tmpFile, new File(videoInfo.getDestFullFileName()), true);
        progressBar.incFinishCount();
        return Arrays.asList(new File(videoInfo.getDestFullFileName()));
    }

    @Override
    protected File doAfter(List<File> fileList) {
        return new File(videoInfo.getDestFullFileName());
    }
}
