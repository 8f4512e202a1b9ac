/*
 * Creates a download context for a video, which must carry a download config, and gives it a new
 * observer and an optional rate limiter. The main path first probes the selected item's base URL
 * to fill in its stream type, file extension and audio URL. It then passes the context to the DASH
 * or HLS builder, which are static instances shared by every call.
 */
package com.obdavex.downloader.context;

import cn.hutool.core.lang.Assert;

import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.utils.DashUtil;
import com.obdavex.downloader.context.impl.DashContentBuilder;
import com.obdavex.downloader.context.impl.M3u8ContextBuilder;
import com.obdavex.downloader.donwloader.DownloadHelper;
import com.obdavex.downloader.observer.DownloadObserver;
import com.google.common.util.concurrent.RateLimiter;
import lombok.SneakyThrows;

public class ContextFactory {

    static ContextBuilder m3u8Builder = new M3u8ContextBuilder();

    static ContextBuilder dashBuilder = new DashContentBuilder();

    @SneakyThrows
    public static DownloadContext createDownloadContext(VideoInfo videoInfo) {
        Assert.notNull(videoInfo.getDownloadConfig(), "downloadConfig must not null");
        DownloadContext downloadContext = new DownloadContext();
        downloadContext.setVideoInfo(videoInfo);
        downloadContext.setDownloadObserver(new DownloadObserver());

        VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem();
        // Probing runs only when a base URL exists and the item is not already marked as tested; a
        // null probe result leaves the item unchanged.
        if (null != videoInfoItem.getBaseUrl() && !videoInfoItem.isPassTest()) {
            UrlInfo urlInfo = DownloadHelper.parseUrlInfo(videoInfoItem.getBaseUrl(), videoInfo.getDownloadConfig().getHeaders());
            if (urlInfo != null) {
                videoInfoItem.setDashType(urlInfo.isDashType());
                videoInfoItem.setHlsType(urlInfo.isHlsType());
                videoInfoItem.setFileExt(urlInfo.getFileExt());
                videoInfoItem.setFileTypeEnum(urlInfo.getFileTypeEnum());
                // An audio URL already on the item takes precedence over one found by probing.
                if (videoInfoItem.getAudioUrl() == null && urlInfo.getAudioUrl() != null) {
                    videoInfoItem.setAudioUrl(urlInfo.getAudioUrl());
                }
            }
        }
        // DASH is checked first, so an item flagged as both DASH and HLS goes to the DASH builder;
        // if neither matches, no builder runs and the context keeps only its basic fields.
        if (DashUtil.isDashUrl(videoInfo.getUrl()) || videoInfoItem.isDashType()) {
            dashBuilder.build(downloadContext, videoInfo);
        } else if (videoInfoItem.getM3u8Content() != null || videoInfoItem.isHlsType()) {
            m3u8Builder.build(downloadContext, videoInfo);
        }
        applyRateLimit(downloadContext);
        return downloadContext;
    }


    /**
     * Lighter variant that does no URL probing and runs no format builder, setting only the
     * observer and the rate limiter.
     */
    public static DownloadContext createDownloadContextV2(VideoInfo videoInfo) {
        Assert.notNull(videoInfo.getDownloadConfig(), "downloadConfig must not null");
        DownloadContext downloadContext = new DownloadContext();
        downloadContext.setVideoInfo(videoInfo);
        downloadContext.setDownloadObserver(new DownloadObserver());
        applyRateLimit(downloadContext);
        return downloadContext;
    }

    static void applyRateLimit(DownloadContext downloadContext) {
        Integer rateLimit = downloadContext.getVideoInfo().getDownloadConfig().getRateLimit();
        if (null == rateLimit) {
            return;
        }
        // Guava treats the value as permits per second and throws an exception for zero or
        // negative rates.
        RateLimiter rateLimiter = RateLimiter.create(rateLimit);
        downloadContext.setRateLimiter(rateLimiter);
    }

}
