/*
 * Raw sourceURL and media attribute values in document order; they are not joined with any
 * BaseURL.
 */
package com.obdavex.common.model;

import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
public class MpdSegmentList implements Serializable {
    /**
     * The Initialization sourceURL (if any), then each SegmentURL media.
     */
    private List<String> fragments = new ArrayList<>();
}
