/*
 * Takes segment URLs directly from a representation's SegmentList, one fragment per list entry
 * starting at index 0, with no separate initialization fragment.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.Mpd;
import com.obdavex.common.model.MpdRepresentation;
import com.obdavex.common.model.MpdSegmentList;

import java.util.List;

class SegmentListDownloader extends SegmentIterator {
    protected MpdSegmentList segmentList;
    protected List<String> fragments;

    public SegmentListDownloader(Mpd mpd, String period, String baseUrl,
                                 MpdRepresentation representation,
                                 MpdRepresentation secondaryRepresentation,
                                 FragmentDownloader fragmentDownloader) {
        super(mpd, period, baseUrl, representation, secondaryRepresentation, fragmentDownloader);
    }

    @Override
    protected void switchRepresentation(MpdRepresentation representation) {
        super.switchRepresentation(representation);
        this.segmentList = representation.getMpdSegmentList();
        this.fragments = this.segmentList.getFragments();
        // An empty list gives -1, so hasNext goes straight to the secondary representation or
        // ends.
        this.lastFragmentIndex = segmentList.getFragments().size() - 1;
    }

    @Override
    protected String buildUrl() {
        // fragmentIndex stays inside the list as long as next follows a true hasNext.
        return this.fragments.get(this.fragmentIndex);
    }
}
