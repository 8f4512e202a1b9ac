/*
 * Chainable holder for an init segment's address, its position among the playlist's maps, and the
 * local file it was saved to.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.File;

/**
 * An #EXT-X-MAP line: the init segment put before each media segment that uses it.
 */
@Data
@Accessors(chain = true)
public class M3u8XMap {
    private String uri;
    /**
     * Counts the maps of a playlist from 0.
     */
    private int index;
    private File xmapFile;
}
