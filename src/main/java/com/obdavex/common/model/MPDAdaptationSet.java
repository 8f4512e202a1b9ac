/*
 * Groups the representations of one media kind and picks one of them by bandwidth. A video set may
 * point to an audio set whose sound is merged with it.
 */
package com.obdavex.common.model;

import com.obdavex.common.enums.VideoQualityEnum;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@Data
public class MPDAdaptationSet implements Serializable {
    private boolean audio;
    private List<MpdRepresentation> representationList = new ArrayList<>();
    /**
     * The audio set to merge with this video set, or null.
     */
    private MPDAdaptationSet audioMPDAdaptationSet;

    /**
     * The representation with the highest bandwidth.
     */
    public MpdRepresentation getDefaultMPDRepresentation() {
        return representationList.stream()
                .max(Comparator.comparingLong(MpdRepresentation::getBandwidth))
                .orElse(null);
    }

    /**
     * The best representation of that quality; the default one for null or a quality not offered.
     */
    public MpdRepresentation getSelectMpdRepresentation(VideoQualityEnum videoQualityEnum) {
        return representationList.stream()
                .filter(representation -> representation.getVideoQualityEnum() == videoQualityEnum)
                .max(Comparator.comparingLong(MpdRepresentation::getBandwidth))
                .orElseGet(this::getDefaultMPDRepresentation);
    }
}
