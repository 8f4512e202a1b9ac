/*
 * Walks the SegmentTimeline of a SegmentTemplate and produces the time value for each media
 * fragment from the S elements' start t, duration d and count r. Fragment 0 is the initialization
 * segment, so lastFragmentIndex is the timeline's total count.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.Mpd;
import com.obdavex.common.model.MpdRepresentation;
import com.obdavex.common.model.MpdSegmentTimelineS;
import com.obdavex.common.utils.DashUtil;

import java.util.List;

class TimelineDownloader extends TemplateSegmentDownloader {
    List<MpdSegmentTimelineS> timelineSegments;
    /**
     * Position in the S list; reset to 0 on every switch, together with repeatIndex.
     */
    int timelineIndex;
    /**
     * Number of segments already taken from the current S element.
     */
    int repeatIndex;

    public TimelineDownloader(Mpd mpd, String period, String baseUrl,
                              MpdRepresentation representation,
                              MpdRepresentation secondaryRepresentation,
                              FragmentDownloader fragmentDownloader) {
        super(mpd, period, baseUrl, representation, secondaryRepresentation, fragmentDownloader);
    }

    @Override
    protected void switchRepresentation(MpdRepresentation representation) {
        super.switchRepresentation(representation);
        this.timelineIndex = 0;
        this.repeatIndex = 0;
        this.timelineSegments = this.segmentTemplate.getMpdSegmentTimeline().getSegments();
        this.lastFragmentIndex = this.segmentTemplate.getMpdSegmentTimeline().getTotalSegmentCount();
    }

    @Override
    protected String applyMediaTemplate(String url) {
        return url.replace(DashUtil.TIME, String.valueOf(nextTime()));
    }

    private int nextTime() {
        MpdSegmentTimelineS timeline = this.timelineSegments.get(this.timelineIndex);
        // Example: t 0, d 2000, r 3 yields 0, 2000 and 4000, then moves on to the next element.
        int t = timeline.getT() + this.repeatIndex * timeline.getD();
        //r 为该元素的分片数量，repeatIndex 从0开始，取完 r 个分片后切换
        if ((timeline.getR() - 1) == this.repeatIndex) {
            //进入下一个元素
            this.timelineIndex++;
            this.repeatIndex = 0;
        } else {
            this.repeatIndex++;
        }
        return t;
    }

}
