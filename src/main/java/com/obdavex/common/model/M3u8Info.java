/*
 * Chainable Lombok data holder; duration is the segment's playlist length in seconds.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One segment of a media playlist, with the key and init map in force for it.
 */
@Data
@Accessors(chain = true)
public class M3u8Info {
    private String url;
    private double duration;
    private M3u8XKey xKey;
    private M3u8XMap xMap;
}
