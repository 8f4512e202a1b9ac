/*
 * Resolves the selected item's HLS playlist down to a media playlist, parses it, and records on
 * the DownloadContext how its fragments must be fetched and merged. getM3u8Content follows master
 * playlists recursively: it picks the highest-resolution variant, remembers the audio rendition
 * URI, fetches that variant and repeats until the text is no longer a master playlist. build then
 * applies the optional content transform and decides whether fragments are byte ranges of one
 * file, from playlist tags or from a range pattern in the first fragment URL. Otherwise it sets
 * live status from the end marker, and a VOD playlist type always forces non-live.
 */
package com.obdavex.downloader.context.impl;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.common.model.M3u8File;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.utils.M3u8Util;
import com.obdavex.downloader.context.ContextBuilder;
import com.obdavex.downloader.context.DownloadContext;

import java.io.IOException;
import java.util.Map;

public class M3u8ContextBuilder implements ContextBuilder {
    @Override
    public void build(DownloadContext downloadContext, VideoInfo videoInfo) throws Exception {
        String m3u8Content = getM3u8Content(videoInfo);
        // The transform runs after master resolution, so it sees the media playlist; the
        // transformed text is what gets stored and parsed.
        if (videoInfo.getM3u8ContentTransfer() != null)
            m3u8Content = videoInfo.getM3u8ContentTransfer().apply(m3u8Content);
        VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem();
        videoInfoItem.setM3u8Content(m3u8Content);
        M3u8File m3u8File = M3u8Util.parseM3u8File(videoInfoItem.getBaseUrl(), m3u8Content);
        // Assumes at least one fragment: an empty playlist makes get(0) throw here.
        String firstFragmentUrl = m3u8File.getExtInfoList().get(0).getUrl();
        // fMP4 segments (init map put before each) are joined by bytes: the concat demuxer would
        // take each fragment's end time as its length and leave gaps between them.
        downloadContext.setMustFileMerge(m3u8File.getExtInfoList().get(0).getXMap() != null);
        if (M3u8Util.checkIsRangeType(m3u8Content)) {
            //第二种类型的ts片段地址
            downloadContext.setRangeType(true);
            // All fragments point into one file, so the first fragment URL becomes the item's
            // download URL.
            videoInfoItem.setBaseUrl(firstFragmentUrl);
        } else if (M3u8Util.checkIsRangeUrl(firstFragmentUrl)) {
            //第三种ts片段地址
            firstFragmentUrl = ReUtil.delFirst(M3u8Util.rangeUrlPattern, firstFragmentUrl);
            downloadContext.setRangeType(true);
            videoInfoItem.setBaseUrl(firstFragmentUrl);
            //处理rangeUrl
            if (videoInfoItem.getAudioUrl() != null) {
                // A deep copy is used because fetching the audio playlist overwrites the base URL
                // and content of the selected item; the video item stays untouched. Clearing the
                // content makes getM3u8Content fetch from the audio URL instead of reusing the
                // video text.
                VideoInfo audioVideoInfo = ObjectUtil.cloneByStream(videoInfo);
                VideoInfoItem audioVideoItem = audioVideoInfo.getSelectedVideoInfoItem();
                audioVideoItem.setBaseUrl(videoInfoItem.getAudioUrl());
                audioVideoItem.setM3u8Content(null);
                //获取音轨的m3u8内容
                String audioM3u8Content = getM3u8Content(audioVideoInfo);
                M3u8File audioM3u8File = M3u8Util.parseM3u8File(audioVideoInfo.getSelectedVideoInfoItem().getBaseUrl(), audioM3u8Content);
                String audioFirstFragmentUrl = audioM3u8File.getExtInfoList().get(0).getUrl();
                // The audio URL is replaced only when its first fragment is range-style too;
                // otherwise it stays the audio playlist URL.
                if (M3u8Util.checkIsRangeUrl(audioFirstFragmentUrl)) {
                    audioFirstFragmentUrl = ReUtil.delFirst(M3u8Util.rangeUrlPattern, audioFirstFragmentUrl);
                    videoInfoItem.setAudioUrl(audioFirstFragmentUrl);
                }
            }
        } else {
            // Without an end tag the playlist may still grow, so the item counts as live; the two
            // range branches leave the live flag as it was.
            if (!m3u8File.isHasEnd()) {
                videoInfo.getSelectedVideoInfoItem().setLive(true);
            } else {
                videoInfo.getSelectedVideoInfoItem().setLive(false);
            }

        }
        // A VOD playlist type overrides whatever the branches above set.
        if (m3u8File.getPlayListType() != null && m3u8File.getPlayListType().equals("VOD")) {
            videoInfo.getSelectedVideoInfoItem().setLive(false);
        }
        downloadContext.setM3u8File(m3u8File);
    }

    protected String getM3u8Content(VideoInfo videoInfo) throws Exception {
        VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem();
        //优先使用content
        if (StrUtil.isNotBlank(videoInfoItem.getM3u8Content())) {
            String url = videoInfoItem.getBaseUrl();
            Map<String, Map<String, String>> streamAttributes = M3u8Util.parserMasterM3u8Content(url, videoInfoItem.getM3u8Content());
            // A non-empty map means the text is a master playlist; keys are stream URIs and values
            // their attribute maps.
            if (!streamAttributes.isEmpty()) {
                String bestVariantUrl = null;
                long maxResolution = 0L;
                String audioUrl = null;

                videoInfo.setM3u8MasterUrl(url);
                //主播放列表：选取分辨率最高的视频流，记录音轨地址
                for (Map.Entry<String, Map<String, String>> entry : streamAttributes.entrySet()) {
                    // When several audio renditions are listed, only the last one's URI is kept.
                    if ("AUDIO".equals(entry.getValue().get("TYPE"))) {
                        audioUrl = entry.getValue().get("URI");
                    } else {
                        long resolutionValue = M3u8Util.calResolutionValue(entry.getValue().get("RESOLUTION"));
                        // With >= a later variant of equal resolution replaces an earlier one.
                        if (resolutionValue >= maxResolution) {
                            maxResolution = resolutionValue;
                            bestVariantUrl = entry.getKey();
                        }
                    }
                }
                videoInfoItem.setBaseUrl(bestVariantUrl);
                videoInfoItem.setAudioUrl(audioUrl);
                String m3u8Content;
                try {
                    m3u8Content = NetService.getPage(bestVariantUrl, videoInfo.getDownloadConfig().getHeaders());
                } catch (Exception e) {
                    // If the request with configured headers throws, it is retried once without
                    // them.
                    m3u8Content = NetService.getPage(bestVariantUrl);
                }
                videoInfoItem.setM3u8Content(m3u8Content);
                // The recursive call checks the fetched text again, so nested master playlists are
                // followed until a media playlist comes back.
                return getM3u8Content(videoInfo);
            } else {
                return videoInfoItem.getM3u8Content();
            }
        } else {
            //使用url
            try {
                String url = videoInfoItem.getBaseUrl();
                String m3u8Content;
                try {
                    m3u8Content = NetService.getPage(videoInfoItem.getBaseUrl(), videoInfo.getDownloadConfig().getHeaders());
                } catch (Exception e) {
                    m3u8Content = NetService.getPage(url);
                }
                videoInfoItem.setM3u8Content(m3u8Content);
                // The content is now set, so the recursive call takes the first branch and handles
                // a possible master playlist.
                return getM3u8Content(videoInfo);
            } catch (Exception e) {
                // Any failure in fetching or in the recursive resolution is rethrown as this
                // IOException, without the original exception attached.
                throw new IOException("m3u8文件内容获取失败,可能是链接已失效或者该网站没有解析出正确链接，请删除下载项重新尝试");
            }
        }
    }
}
