/*
 * Drives one download run for the concrete downloaders: download calls doBefore, doDownload and
 * doAfter in order. Its finally block always marks the run stopped, releases a waiting cancel,
 * stops the live check and calls doDestroy. Subclasses supply fragment downloading and
 * post-processing, and may override getTotalFragment and getCheckLiveTask. Shared helpers cover
 * rate limiting, stop checks, default request headers, a separate audio download and audio/video
 * merging. The stop flag is shared with cancel, which sets it and then waits up to five seconds
 * for the run to end.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.ObjectUtil;

import com.obdavex.common.enums.DownloadEventEnum;
import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.model.DownloadConfig;
import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.common.utils.UserAgentUtil;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.observer.DownloadObserver;
import com.obdavex.downloader.progress.ProgressBar;
import com.google.common.util.concurrent.RateLimiter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载核心类，维护下载状态：下载的开始，停止（用户手动停止，或者下载出现异常时停止）
 */
public abstract class BaseDownloader {

    static Logger logger = LoggerFactory.getLogger(BaseDownloader.class);

    /**
     * 下载的视频信息
     */
    protected final VideoInfo videoInfo;
    protected final VideoInfoItem videoInfoItem;
    protected final DownloadConfig downloadConfig;
    protected ProgressBar progressBar;
    protected final DownloadObserver downloadObserver;
    /**
     * Set by cancel and at the end of every run; checkRunning turns it into an
     * InterruptedException so worker loops exit. Once set, download returns null, so an instance
     * runs at most once.
     */
    protected final AtomicBoolean stopStatus = new AtomicBoolean(false);
    protected final RateLimiter rateLimiter;
    /**
     * Set only by cancel, so after a cancel both flags are true while a normal end sets only
     * stopStatus.
     */
    protected final AtomicBoolean cancelStatus = new AtomicBoolean(false);
    protected DownloadContext downloadContext;
    /**
     * Created only by cancel; the finally block in download counts it down so the waiting
     * canceller can return early.
     */
    private CountDownLatch stopCountdown;

    protected final AtomicBoolean blockAtomic = new AtomicBoolean(false);

    /**
     * A single daemon thread, shared by all downloaders, runs every live-check task.
     */
    static ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("FfmpegLiveCheckLive", true));
    private ScheduledFuture<?> checkLiveFuture;

    public BaseDownloader(DownloadContext downloadContext) {
        this.downloadContext = downloadContext;
        this.videoInfo = downloadContext.getVideoInfo();
        this.videoInfoItem = videoInfo.getSelectedVideoInfoItem();
        this.downloadConfig = downloadContext.getVideoInfo().getDownloadConfig();
        this.downloadObserver = downloadContext.getDownloadObserver();
        this.rateLimiter = downloadContext.getRateLimiter();
    }

    public boolean isRunning() {
        return !stopStatus.get();
    }

    /**
     * 执行下载的入口
     *
     * @throws Exception
     */
    public File download() throws Exception {
        // A run that already ended or was cancelled before starting returns null without sending
        // any events.
        if (stopStatus.get()) {
            return null;
        }

        Exception exception = null;
        try {
            // Inside the try, so a failed preparation is reported and cleaned up as any failure.
            doBefore();
            return doAfter(doDownload());
        } catch (Exception e) {
            // The error event is sent before rethrowing, and the exception is kept so doDestroy
            // can tell failure from success.
            downloadObserver.onError(DownloadEventEnum.ALL_END, downloadContext, e);
            exception = e;
            throw e;
        } finally {//下载停止
            stopStatus.set(true);
            if (stopCountdown != null) {
                stopCountdown.countDown();
            }
            if (checkLiveFuture != null) {
                // Passing true interrupts the live-check task if it is running at that moment.
                checkLiveFuture.cancel(true);
            }
            doDestroy(exception);
        }
    }

    /**
     * 计算文件的大小
     *
     * @return
     * @throws Exception
     */
    public abstract long calFileSize() throws Exception;

    protected abstract List<File> doDownload() throws Exception;

    /**
     * The default null means no periodic live check is scheduled.
     */
    protected Runnable getCheckLiveTask() {
        return null;
    }

    protected void doBefore() throws Exception {
        //创建文件夹
        File tempDir = new File(downloadConfig.getTempDir());
        if (!tempDir.exists()) {
            logger.debug("创建文件夹：" + tempDir.getAbsolutePath());
            // mkdirs creates the missing parent folders as well.
            tempDir.mkdirs();
        }
        // The fragment count sizes the progress bar; the default is 1 for single-file downloads.
        int totalFragment = getTotalFragment();
        logger.debug("{}总分片数：{}", downloadConfig.getDownloadName(), totalFragment);
        progressBar = new ProgressBar(totalFragment);
        if (downloadContext.getProgressListener() != null) {
            progressBar.setProgressListener(downloadContext.getProgressListener());
        }
        downloadContext.setProgressBar(progressBar);
        // The progress bar is put on the context before this event, so observers can read it
        // there.
        downloadObserver.onComplete(DownloadEventEnum.ALL_ING, downloadContext);
        Runnable runnable = getCheckLiveTask();
        if (runnable != null) {
            // First runs one minute after start and then every minute, until the finally block in
            // download cancels it.
            checkLiveFuture = scheduledExecutorService.scheduleAtFixedRate(runnable, 1, 1, TimeUnit.MINUTES);
        }
    }

    protected abstract File doAfter(List<File> fileList) throws Exception;

    protected int getTotalFragment() throws Exception {
        return 1;
    }

    protected void doDestroy(Exception e) {
        try {
            // The temp folder is deleted only after success; on failure its downloaded parts
            // remain on disk.
            if (e == null) {
                File tempDir = new File(downloadConfig.getTempDir());
                FileUtil.del(tempDir);
                logger.debug("删除文件夹：" + tempDir.getAbsolutePath());
            }
        } finally {
            // The end event is sent even when the temp folder cannot be deleted.
            downloadObserver.onComplete(DownloadEventEnum.ALL_END, downloadContext);
        }
    }

    protected void limitRate(int downloadSize) {
        if (rateLimiter == null) return;
        // Blocks until the limiter grants as many permits as bytes downloaded; a null limiter
        // means no limit.
        rateLimiter.acquire(downloadSize);
    }

    protected void checkRunning() throws InterruptedException {
        //主要用于查看中断信号，如果有中断，sleep就会被中断并抛出InterruptedException
        Thread.sleep(0L);
        if (stopStatus.get()) {
            throw new InterruptedException();
        }
    }

    protected RequestParam buildPublicRequestParam() {
        RequestParam requestParam = new RequestParam();
        requestParam.setRequestMethod("GET");
        // Configured headers are used as they are; only when none are configured is a default
        // User-Agent header sent.
        if (CollUtil.isNotEmpty(downloadConfig.getHeaders())) {
            requestParam.setHeaders(downloadConfig.getHeaders());
        }else {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", UserAgentUtil.edgeUserAgent);
            requestParam.setHeaders(headers);
        }
        requestParam.setReDirectAddReferer(videoInfo.getDownloadConfig().isRedirectAddHeader());
        return requestParam;
    }

    /**
     * Downloads the audio URL as a separate one-item VideoInfo through DownloadHelper. Returns
     * null when there is no audio URL or when any step fails; the failure is only logged as a
     * warning.
     */
    protected File downloadAudio() throws Exception {
        try {
            logger.info("start download m3u8Audio for [{}]", videoInfo.getVid());
            //下载音轨
            if (videoInfoItem.getAudioUrl() != null) {
                VideoInfo audioVideoInfo = new VideoInfo();
                UrlInfo urlInfo = DownloadHelper.parseUrlInfo(videoInfoItem.getAudioUrl(), videoInfo.getDownloadConfig().getHeaders());
                VideoInfoItem audioVideoInfoItem = new VideoInfoItem();
                audioVideoInfoItem.setBaseUrl(videoInfoItem.getAudioUrl());
                // If the URL type cannot be detected, the item keeps its default type flags and
                // extension.
                if (urlInfo != null) {
                    audioVideoInfoItem.setHlsType(urlInfo.isHlsType())
                            .setDashType(urlInfo.isDashType());
                    audioVideoInfoItem.setFileExt(urlInfo.getFileExt());
                    audioVideoInfoItem.setFileTypeEnum(urlInfo.getFileTypeEnum());
                }
                // The config is deep-copied so changes made during the audio run do not reach the
                // video's config.
                audioVideoInfo
                        .setDownloadConfig(ObjectUtil.cloneByStream(videoInfo.getDownloadConfig()))
                        .setFileExt("mp3")
                        .setVideoHostEnum(videoInfo.getVideoHostEnum())
                        .setVideoInfoItemList(Collections.singletonList(audioVideoInfoItem));
                // The "_aud" suffix keeps the audio run's id and name apart from the video's.
                audioVideoInfo.setVid(videoInfo.getVid() + "_aud");
                audioVideoInfo.setDownloadName(videoInfo.getVid() + "_aud");
                return DownloadHelper.download(audioVideoInfo);
            }
            logger.info("end download m3u8Audio for [{}]", videoInfo.getVid());
        } catch (Exception e) {
            logger.warn("download audio fail[{}]", videoInfo.getVid(), e);
        }
        return null;
    }

    public void avMerge(String videoName, String audioName, String destName) throws IOException, InterruptedException, SubProcessExecutionException {
        // Any earlier file at destName is removed before the merge command runs.
        FileUtil.del(destName);
        String[] cmd = ScriptHelper.createMergeAVCmd(videoName, audioName, destName);
        ProcessUtil.runCmd(cmd);
    }

    public void cancel() {
        cancelStatus.set(true);
        stopStatus.set(true);
        stopCountdown = new CountDownLatch(1);
        try {
            // The result of await is ignored, so cancel returns after five seconds even if the run
            // has not ended.
            stopCountdown.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt while waiting is ignored only during a resolution change; otherwise it
            // is wrapped in a RuntimeException.
            if (downloadContext.isResolutionHasChange()) {
                //正在切换格式，不报错
                return;
            }
            throw new RuntimeException(e);
        }
        logger.debug("video[{}] cancel download", videoInfo.getDisplayTitle());
    }

}
