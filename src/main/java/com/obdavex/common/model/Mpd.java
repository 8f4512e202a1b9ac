/*
 * Top of the parsed DASH tree: the periods in document order, with the first one used as the
 * default.
 */
package com.obdavex.common.model;

import com.obdavex.common.enums.VideoQualityEnum;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed DASH manifest.
 */
@Data
public class Mpd implements Serializable {
    private List<MpdPeriod> mpdPeriodList = new ArrayList<>();

    public MpdPeriod getDefaultPeriod() {
        // Throws IndexOutOfBoundsException for a manifest that has no period.
        return mpdPeriodList.get(0);
    }

    /**
     * The qualities the default period's video representations offer; QDEFAULT alone when none has
     * a height. The list is a new one the caller may sort.
     */
    public List<VideoQualityEnum> getVideoQualityList() {
        List<VideoQualityEnum> qualities = new ArrayList<>();
        // Reads only the default adaptation set, which is an audio set when the period has no
        // video set.
        for (MpdRepresentation representation : getDefaultPeriod().getDefaultMPDAdaptationSet().getRepresentationList()) {
            VideoQualityEnum quality = representation.getVideoQualityEnum();
            // Keeps the order each quality is first seen and drops repeats, so heights 1080, 720,
            // 1080 give Q1080P, Q720P.
            if (!qualities.contains(quality)) {
                qualities.add(quality);
            }
        }
        return qualities;
    }
}
