/*
 * Chainable description of one variant: where to fetch it (baseUrl and an optional separate
 * audioUrl), or its inline playlist, manifest or text content, plus flags for how to download it.
 * The booleans default to false and the other fields to null.
 */
package com.obdavex.common.model;

import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * One downloadable form of a video: its URL (or inline playlist or text) and what it is.
 */
@Data
@Accessors(chain = true)
public class VideoInfoItem implements Serializable {
    private String baseUrl;
    private String audioUrl;
    /**
     * Sorting items by this field's ordinal puts the highest resolution first.
     */
    private VideoQualityEnum videoQualityEnum;
    private String fileExt;
    private FileTypeEnum fileTypeEnum;
    private boolean dashType;
    private boolean hlsType;
    private boolean live;
    private boolean useFfmpeg;
    /**
     * Skips probing the URL before download.
     */
    private boolean passTest;
    private String m3u8Content;
    private String mpdContent;
    private String textContent;
    private boolean cctvDecrypt;
    /**
     * Length in seconds of each piece a live recording is split into.
     */
    private Integer segmentSecond;
    private String segmentNamePattern;
    private String formatId;
}
