/*
 * Yields one SingleDownloader per DASH segment across all periods of a manifest, loading periods
 * lazily. hasNext pulls the next period whenever the current segment iterator is used up.
 * loadPeriod picks a video representation by the requested quality and the default audio
 * representation, then asks the DashDownloader for a SegmentIterator over the pair. next only
 * forwards to that iterator, so callers must call hasNext before each next.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.MPDAdaptationSet;
import com.obdavex.common.model.MpdPeriod;
import com.obdavex.common.model.MpdRepresentation;

import java.util.Iterator;

class DashPeriodIterator implements Iterator<SingleDownloader> {
    final DashDownloader dashDownloader;
    final VideoQualityEnum videoQuality;
    String periodId;
    /**
     * Null until hasNext loads the first period, then replaced by a new iterator for each period.
     */
    SegmentIterator fragmentIterator;
    final Iterator<MpdPeriod> periodIterator;

    DashPeriodIterator(DashDownloader dashDownloader, Iterator<MpdPeriod> iterator, VideoQualityEnum videoQuality) {
        this.dashDownloader = dashDownloader;
        this.periodIterator = iterator;
        this.videoQuality = videoQuality;
    }

    @Override
    public boolean hasNext() {
        // Periods are loaded until one has fragments left, so an empty period is passed over.
        while ((fragmentIterator == null || !fragmentIterator.hasNext()) && periodIterator.hasNext()) {
            MpdPeriod period = periodIterator.next();
            loadPeriod(period);
        }
        if (fragmentIterator == null) {
            return false;
        }
        return fragmentIterator.hasNext();
    }

    void loadPeriod(MpdPeriod period) {
        MPDAdaptationSet adaptationSet = period.getDefaultMPDAdaptationSet();
        //设置音频，视频属性
        MPDAdaptationSet audioSet = adaptationSet.getAudioMPDAdaptationSet();

        MpdRepresentation selectVideoRep;
        // QDEFAULT passes null, so the adaptation set chooses a representation with no quality
        // constraint.
        if (VideoQualityEnum.QDEFAULT.equals(videoQuality)) {
            //不指定视频清晰度
            selectVideoRep = adaptationSet.getSelectMpdRepresentation(null);
        } else {
            selectVideoRep = adaptationSet.getSelectMpdRepresentation(videoQuality);
        }

        // Stays null when the period has no audio adaptation set, so the segment iterator gets
        // only video.
        MpdRepresentation selectAudioRep = null;
        if (audioSet != null) {
            selectAudioRep = audioSet.getDefaultMPDRepresentation();
        }
        periodId = period.getId();
        fragmentIterator = dashDownloader.createSegmentDownloader(period.getId(),
                selectVideoRep, selectAudioRep);
    }


    @Override
    public SingleDownloader next() {
        // Relies on hasNext having loaded a period with fragments left; nothing here advances to
        // the next period.
        return fragmentIterator.next();
    }

}
