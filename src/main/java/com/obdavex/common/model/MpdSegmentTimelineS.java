/*
 * Plain data; t and d are in the template's timescale units, and DashUtil.parseTemplate fills them
 * in.
 */
package com.obdavex.common.model;

import lombok.Data;

import java.io.Serializable;

/**
 * One &lt;S&gt; element: r segments of length d, the first starting at t.
 */
@Data
public class MpdSegmentTimelineS implements Serializable {
    private int t;
    private int d;
    /**
     * The number of segments, the XML r attribute plus one.
     */
    private int r;
}
