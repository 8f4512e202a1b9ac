/*
 * Chainable record of what probing learned: name, extension and type, the reply's content type and
 * headers, and which kind of stream the address is, with the parsed playlist or manifest when
 * there is one.
 */
package com.obdavex.common.model;

import com.obdavex.common.enums.FileTypeEnum;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Map;

/**
 * What probing a URL found out about it.
 */
@Data
@Accessors(chain = true)
public class UrlInfo {
    private String fileName;
    private String fileExt;
    private FileTypeEnum fileTypeEnum;
    private String contentType;
    private Map<String, String> headers;
    /**
     * The address a redirect ended at.
     */
    private String destUrl;
    private String newVideoUrl;
    private String audioUrl;
    private boolean live;
    private boolean hlsType;
    private boolean m3u8Master;
    private boolean dashType;
    private boolean rangeType;
    private M3u8File m3u8File;
    private Mpd mpd;
}
