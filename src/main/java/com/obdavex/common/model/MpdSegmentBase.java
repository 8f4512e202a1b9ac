package com.obdavex.common.model;

import lombok.Data;

import java.io.Serializable;

/**
 * A representation that is one file by BaseURL.
 */
@Data
public class MpdSegmentBase implements Serializable {
    /**
     * The file's length in bytes, asked of the server before download.
     */
    private long realLength;
}
