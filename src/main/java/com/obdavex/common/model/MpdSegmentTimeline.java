/*
 * The S entries of one SegmentTimeline, in document order.
 */
package com.obdavex.common.model;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
public class MpdSegmentTimeline implements Serializable {
    private List<MpdSegmentTimelineS> segments = new ArrayList<>();

    public int getTotalSegmentCount() {
        // Each stored r already counts the first segment, so XML r values 2 and 0 give 3 + 1 = 4.
        return segments.stream().mapToInt(MpdSegmentTimelineS::getR).sum();
    }
}
