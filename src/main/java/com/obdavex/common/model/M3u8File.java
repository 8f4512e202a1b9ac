/*
 * Result of parsing a media playlist: the segments in playlist order, plus flags that tell a live
 * playlist from a finished one and byte ranges from separate files.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed media playlist.
 */
@Data
@Accessors(chain = true)
public class M3u8File {
    /**
     * Starts as an empty list, so it is not null unless a caller sets it to null.
     */
    private List<M3u8Info> extInfoList = new ArrayList<>();
    /**
     * Whether #EXT-X-ENDLIST was seen; a playlist without it is live.
     */
    private boolean hasEnd;
    /**
     * The #EXT-X-PLAYLIST-TYPE value, such as VOD or EVENT.
     */
    private String playListType;
    /**
     * Segments are byte ranges of one file, so they are joined by bytes.
     */
    private boolean rangeType;
}
