/*
 * Shared base for SegmentTemplate iterators. It loads the representation's template on each
 * switch, serves the initialization URL for the first fragment, and then serves media URLs whose
 * placeholders the subclass fills.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.Mpd;
import com.obdavex.common.model.MpdRepresentation;
import com.obdavex.common.model.MpdSegmentTemplate;

abstract class TemplateSegmentDownloader extends SegmentIterator {
    protected MpdSegmentTemplate segmentTemplate;

    public TemplateSegmentDownloader(Mpd mpd, String period, String baseUrl,
                                     MpdRepresentation representation,
                                     MpdRepresentation secondaryRepresentation,
                                     FragmentDownloader fragmentDownloader) {
        super(mpd, period, baseUrl, representation, secondaryRepresentation, fragmentDownloader);
    }

    @Override
    protected void switchRepresentation(MpdRepresentation representation) {
        super.switchRepresentation(representation);
        this.segmentTemplate = representation.getMpdSegmentTemplate();
    }

    @Override
    protected String buildUrl() {
        // initialized is false only before the first next after a switch, so fragment 0 of each
        // representation is its init segment.
        if (!this.initialized) {
            return segmentTemplate.getInitialization();
        }
        String url = segmentTemplate.getMedia();
        return applyMediaTemplate(url);
    }

    protected abstract String applyMediaTemplate(String url);

}
