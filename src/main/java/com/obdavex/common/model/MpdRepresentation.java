/*
 * One Representation with its address, bandwidth, height and segment description. DashUtil sets
 * exactly one of the three segment fields.
 */
package com.obdavex.common.model;

import com.obdavex.common.enums.VideoQualityEnum;
import lombok.Data;

import java.io.Serializable;

@Data
public class MpdRepresentation implements Serializable {
    private String id;
    private long bandwidth;
    private Integer height;
    /**
     * The BaseURL in force, joined with those of its parents.
     */
    private String baseUrl;
    /**
     * Seconds of the period it belongs to.
     */
    private double parentDuration;
    private MpdSegmentBase mpdSegmentBase;
    private MpdSegmentList mpdSegmentList;
    private MpdSegmentTemplate mpdSegmentTemplate;

    public VideoQualityEnum getVideoQualityEnum() {
        // A null height gives QDEFAULT through fromHeight.
        return VideoQualityEnum.fromHeight(height);
    }

    /**
     * A single file by BaseURL, fetched in byte ranges.
     */
    public boolean isRangeType() {
        // True exactly when the segment base is set, which DashUtil does when a representation has
        // neither a template nor a list.
        return mpdSegmentBase != null;
    }
}
