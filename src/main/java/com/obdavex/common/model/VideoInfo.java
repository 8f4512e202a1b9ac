/*
 * Describes one video to download and takes its name and folders from the attached DownloadConfig,
 * so that config must be set before the folder, full-path or name-setting methods are used. The
 * selected item falls back to the first in the list. The destination path joins the config's
 * folder and name with the best-known extension.
 */
package com.obdavex.common.model;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

/**
 * What a caller hands to the downloader. The download name and folders are those of its
 * DownloadConfig.
 */
@Data
@Accessors(chain = true)
public class VideoInfo implements Serializable {
    private String vid;
    private String url;
    private String title;
    private String videoHostEnum;
    private String fileExt;
    private DownloadConfig downloadConfig;
    private List<VideoInfoItem> videoInfoItemList;
    private VideoInfoItem selectedVideoInfoItem;
    private Mpd mpd;
    private String mpdContent;
    private String m3u8MasterUrl;
    /**
     * Rewrites fetched playlist text before it is parsed.
     */
    private Function<String, String> m3u8ContentTransfer;
    /**
     * Extra yt-dlp arguments, separated by spaces.
     */
    private String ytdlpParam;

    /**
     * The chosen item, or the first of the list when none was chosen.
     */
    public VideoInfoItem getSelectedVideoInfoItem() {
        // An explicit choice always wins; with no choice and no items, the result is null.
        if (selectedVideoInfoItem == null && CollUtil.isNotEmpty(videoInfoItemList)) {
            return videoInfoItemList.get(0);
        }
        return selectedVideoInfoItem;
    }

    public String getDisplayTitle() {
        return title;
    }

    public String getDownloadName() {
        // Returns null when no config is set, unlike the folder getters and setDownloadName, which
        // throw NullPointerException without one.
        return downloadConfig == null ? null : downloadConfig.getDownloadName();
    }

    public VideoInfo setDownloadName(String downloadName) {
        downloadConfig.setDownloadName(downloadName);
        return this;
    }

    public String getTempDir() {
        return downloadConfig.getTempDir();
    }

    public String getDestDir() {
        return downloadConfig.getDestDir();
    }

    /**
     * destDir/downloadName.ext, where the chosen item's extension wins over this one's.
     */
    public String getDestFullFileName() {
        VideoInfoItem item = getSelectedVideoInfoItem();
        // A blank item extension falls back to this object's. For example, destDir /out, name
        // clip, a blank item extension and fileExt mp4 give /out/clip.mp4 where the separator is a
        // slash.
        String ext = item != null && StrUtil.isNotBlank(item.getFileExt()) ? item.getFileExt() : fileExt;
        return getDestDir() + File.separator + getDownloadName() + "." + ext;
    }
}
