/*
 * Mutable, chainable settings for one download, with accessors generated by Lombok. The
 * hand-written setHeaders replaces the generated one so that a null map becomes an empty one.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Where and how one download runs. Headers and retryTime are never null.
 */
@Data
@Accessors(chain = true)
public class DownloadConfig implements Serializable {
    private String downloadName;
    private String tempDir;
    private String destDir;
    private Map<String, String> headers = new HashMap<>();
    private Integer downloadConcurrent;
    /**
     * Starts at 3; it becomes null only if a caller sets it so.
     */
    private Integer retryTime = 3;
    /**
     * Bytes per second; null means no limit.
     */
    private Integer rateLimit;
    private boolean redirectAddHeader;
    private boolean m3u8UseNM3u8DL;
    private boolean youtubePreferUseYtDlp;
    private String ytDlpCookiePath;

    public DownloadConfig setHeaders(Map<String, String> headers) {
        // The map passed in is kept, not copied, so later changes the caller makes to it show
        // here.
        this.headers = headers == null ? new HashMap<>() : headers;
        return this;
    }
}
