/*
 * One Period: its id, its length and its adaptation sets in document order.
 */
package com.obdavex.common.model;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
public class MpdPeriod implements Serializable {
    private String id;
    /**
     * Seconds.
     */
    private double duration;
    private List<MPDAdaptationSet> adaptationSetList = new ArrayList<>();

    /**
     * The first video set (the first set when there is no video), holding the first audio set as
     * its audio.
     */
    public MPDAdaptationSet getDefaultMPDAdaptationSet() {
        // The audio flag is set during parsing, so any set whose type text doesn't start with
        // audio counts as video here.
        for (MPDAdaptationSet adaptationSet : adaptationSetList) {
            if (!adaptationSet.isAudio()) {
                return adaptationSet;
            }
        }
        // Throws IndexOutOfBoundsException when the period has no adaptation set.
        return adaptationSetList.get(0);
    }
}
