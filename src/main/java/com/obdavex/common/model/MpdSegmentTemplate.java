/*
 * SegmentTemplate attributes. startNumber defaults to 1, timescale stays null when absent, and
 * duration is 0 when its attribute is absent.
 */
package com.obdavex.common.model;

import lombok.Data;

import java.io.Serializable;

@Data
public class MpdSegmentTemplate implements Serializable {
    private String media;
    private String initialization;
    private int startNumber = 1;
    private Integer timescale;
    /**
     * One segment's length, in timescale units.
     */
    private long duration;
    /**
     * Seconds of the period it belongs to.
     */
    private double parentDuration;
    private MpdSegmentTimeline mpdSegmentTimeline;
}
