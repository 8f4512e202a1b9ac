/*
 * Makes sure the selected item's DASH manifest is parsed, then switches the item to a single-file
 * byte-range download when the default representation is of range type. build parses the manifest
 * only if the VideoInfo has no Mpd yet, through requestDashContentAndParse. That method uses the
 * stored manifest text, or fetches it from the item's base URL, stores the parsed Mpd and sets the
 * item's quality to the first-declared quality in the manifest.
 */
package com.obdavex.downloader.context.impl;

import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.Mpd;
import com.obdavex.common.model.MpdRepresentation;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.utils.DashUtil;
import com.obdavex.common.utils.DownloadUtil;
import com.obdavex.downloader.context.ContextBuilder;
import com.obdavex.downloader.context.DownloadContext;

import java.util.Comparator;
import java.util.List;

/**
 * 对于dash视频，没有对mpd文件的内容作任何处理
 *
 */
public class DashContentBuilder implements ContextBuilder {
    @Override
    public void build(DownloadContext downloadContext, VideoInfo videoInfo) throws Exception {
        // Parsing runs once: a VideoInfo that already carries an Mpd keeps it and keeps its
        // earlier quality choice.
        if (videoInfo.getMpd() == null) {
            requestDashContentAndParse(videoInfo);
        }
        Mpd mpd = videoInfo.getMpd();
        // Only the default period, adaptation set and representation are inspected, so other
        // representations never decide the range switch.
        MpdRepresentation mpdRepresentation = mpd.getDefaultPeriod().getDefaultMPDAdaptationSet().getDefaultMPDRepresentation();
        // A range-type representation is downloaded as one file by byte ranges. Its baseUrl is
        // resolved against the item URL, and the item is no longer treated as DASH.
        if (mpdRepresentation.isRangeType()) {
            VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem();
            String baseUrl = DownloadUtil.buildAbsoluteUrl(videoInfoItem.getBaseUrl(), mpdRepresentation.getBaseUrl());
            videoInfo.getSelectedVideoInfoItem().setDashType(false).setBaseUrl(baseUrl);
            downloadContext.setRangeType(true);
        }
    }

    private void requestDashContentAndParse(VideoInfo videoInfo) throws Exception {
        VideoInfoItem selectedVideoInfoItem = videoInfo.getSelectedVideoInfoItem();
        String mpdContent = videoInfo.getMpdContent();
        if (mpdContent == null) {
            // Headers from the download config are sent with the request, and the fetched text is
            // used for parsing only.
            mpdContent = NetService.getPage(selectedVideoInfoItem.getBaseUrl(), videoInfo.getDownloadConfig().getHeaders());
        }
        Mpd mpd = DashUtil.parseDashFile(mpdContent);
        videoInfo.setMpd(mpd);
        List<VideoQualityEnum> videoQualityEnumList = mpd.getVideoQualityList();
        // Sorting by enum declaration order puts the first-declared quality at index 0, and get(0)
        // throws if the manifest lists no quality at all.
        videoQualityEnumList.sort(Comparator.comparingInt(Enum::ordinal));
        selectedVideoInfoItem.setVideoQualityEnum(videoQualityEnumList.get(0));
    }
}
