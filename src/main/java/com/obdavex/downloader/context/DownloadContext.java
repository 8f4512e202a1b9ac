/*
 * Holds the mutable state of one download: the video, observer, progress hooks, stop flag,
 * optional rate limiter, playlist and option flags. Lombok's @Data generates its accessors.
 */
package com.obdavex.downloader.context;

import com.obdavex.common.model.M3u8File;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.downloader.donwloader.BaseDownloader;
import com.obdavex.downloader.observer.DownloadObserver;
import com.obdavex.downloader.progress.ProgressBar;
import com.obdavex.downloader.progress.ProgressListener;
import com.google.common.util.concurrent.RateLimiter;
import lombok.Data;

import java.util.concurrent.atomic.AtomicBoolean;

@Data
public class DownloadContext {


    private ProgressBar progressBar;

    private VideoInfo videoInfo;

    protected DownloadObserver downloadObserver;

    protected ProgressListener progressListener;

    /**
     * Starts false, and because it is atomic one thread can set it while download threads read it.
     */
    protected AtomicBoolean stopStatus = new AtomicBoolean(false);

    protected RateLimiter rateLimiter;

    private M3u8File m3u8File;

    private BaseDownloader downloader;

    private boolean rangeType;


    private int leaveWhenDownloadFailCount = Integer.MAX_VALUE;

    private boolean tsMergeFailAutoFileMerge;

    private boolean mustFileMerge;

    private boolean resolutionHasChange;


    /**
     * 自增，表示下载成功的文件
     */
    private int successCount = 0;

    /**
     * Volatile, so a write is seen by other threads without locking.
     */
    private volatile int imageTs = 0;


    private boolean useFFmpegDownload;
    private boolean m3u8UseNM3u8DL;
    private boolean youtubePreferUseYtDlp;

    /**
     * 修改成功的文件次数
     */
    public synchronized void incSuccessCount() {
        // The method is synchronized because ++ reads and then writes, so unsynchronized
        // concurrent calls could lose increments.
        successCount++;
    }
}
