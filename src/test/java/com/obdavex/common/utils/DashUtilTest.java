/*
 * Checks DashUtil.parseDashFile against one MPD with two periods. The checks cover how periods,
 * adaptation sets and representations are chosen, and the segment templates, timelines and
 * durations read from them. They also cover the single-file and SegmentList forms. Each test
 * parses the same text anew, so no parsed state is shared between tests.
 */
package com.obdavex.common.utils;

import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.MPDAdaptationSet;
import com.obdavex.common.model.Mpd;
import com.obdavex.common.model.MpdPeriod;
import com.obdavex.common.model.MpdRepresentation;
import com.obdavex.common.model.MpdSegmentTimelineS;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DashUtilTest {
    /**
     * An audio set listed first, two video qualities with an adaptation-set template, and a second
     * period of single files under a Period BaseURL.
     */
    static final String MPD = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" mediaPresentationDuration=\"PT1M0.5S\">"
            + "<Period id=\"a\" duration=\"PT10.5S\">"
            + "<AdaptationSet contentType=\"audio\"><Representation id=\"aud\" bandwidth=\"64000\"><SegmentTemplate timescale=\"48000\" "
            + "initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Time$.m4s\"><SegmentTimeline>"
            + "<S t=\"100\" d=\"96000\" r=\"2\"/><S d=\"48000\"/></SegmentTimeline></SegmentTemplate></Representation></AdaptationSet>"
            + "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"5\" "
            + "initialization=\"i.mp4\" media=\"$Number$.m4s\"/>"
            + "<Representation id=\"low\" bandwidth=\"500000\" height=\"360\"/><Representation id=\"high\" bandwidth=\"2000000\" height=\"720\"/>"
            + "</AdaptationSet></Period>"
            + "<Period id=\"b\" start=\"PT10.5S\"><BaseURL>files/</BaseURL><AdaptationSet mimeType=\"video/mp4\">"
            + "<Representation id=\"v\" bandwidth=\"1\"><BaseURL>v.mp4</BaseURL></Representation></AdaptationSet>"
            + "<AdaptationSet mimeType=\"video/mp4\"><Representation id=\"list\" bandwidth=\"1\"><SegmentList>"
            + "<Initialization sourceURL=\"init.mp4\"/><SegmentURL media=\"1.m4s\"/><SegmentURL media=\"2.m4s\"/></SegmentList>"
            + "</Representation></AdaptationSet></Period></MPD>";

    /**
     * Default choices: the first period, the video set over the audio one listed before it, and
     * the highest-bandwidth representation.
     */
    @Test
    void periodsSetsAndRepresentationsAreChosenAsTheDownloaderExpects() {
        Mpd mpd = DashUtil.parseDashFile(MPD);
        MpdPeriod first = mpd.getDefaultPeriod();
        assertEquals("a", first.getId());
        MPDAdaptationSet video = first.getDefaultMPDAdaptationSet();
        // The audio set comes first in the text, yet the video set must be the default, with the
        // audio set linked to it.
        assertFalse(video.isAudio(), "the video set is the default even when audio comes first");
        assertEquals("aud", video.getAudioMPDAdaptationSet().getDefaultMPDRepresentation().getId());
        assertEquals("high", video.getDefaultMPDRepresentation().getId());
        // Q360P matches the representation with height 360; a quality that no representation has
        // falls back to the default, and so does null.
        assertEquals("low", video.getSelectMpdRepresentation(VideoQualityEnum.Q360P).getId());
        assertEquals("high", video.getSelectMpdRepresentation(VideoQualityEnum.Q1080P).getId(), "not offered: the default");
        assertEquals("high", video.getSelectMpdRepresentation(null).getId());
        // Only the heights offered, 360 and 720, appear in the list, lowest first.
        assertEquals(List.of(VideoQualityEnum.Q360P, VideoQualityEnum.Q720P), mpd.getVideoQualityList());
    }

    /**
     * The video set's SegmentTemplate sits on the adaptation set, and the low representation must
     * inherit it.
     */
    @Test
    void templatesTimelinesAndDurationsAreRead() {
        Mpd mpd = DashUtil.parseDashFile(MPD);
        MpdRepresentation low = mpd.getDefaultPeriod().getDefaultMPDAdaptationSet().getRepresentationList().get(0);
        // The parent duration is the first period's PT10.5S, 10.5 seconds.
        assertEquals(10.5, low.getParentDuration());
        assertEquals(1000, low.getMpdSegmentTemplate().getTimescale());
        assertEquals(4000, low.getMpdSegmentTemplate().getDuration());
        assertEquals(5, low.getMpdSegmentTemplate().getStartNumber());
        // A template with $Number$ makes a segmented representation, not a byte-range one.
        assertFalse(low.isRangeType());
        List<MpdSegmentTimelineS> timeline = mpd.getDefaultPeriod().getAdaptationSetList().get(0).getRepresentationList().get(0)
                .getMpdSegmentTemplate().getMpdSegmentTimeline().getSegments();
        // The first S has r="2" (two repeats after the first segment), which the parser stores as
        // a total count of 3.
        assertEquals(3, timeline.get(0).getR(), "r=2 repeats twice: three segments");
        // The second S has no t, so it starts after the three earlier segments: 100 + 3 × 96000 =
        // 288100.
        assertEquals(100 + 3 * 96000, timeline.get(1).getT(), "t continues from the previous element");
        // An S with no r stands for a single segment.
        assertEquals(1, timeline.get(1).getR());
        // Period b has no duration, so it runs from its start of PT10.5S to the end of PT1M0.5S:
        // 60.5 − 10.5 = 50.0.
        assertEquals(50.0, mpd.getMpdPeriodList().get(1).getDuration(), "the rest of the presentation");
    }

    /**
     * The second period covers the forms without a template: a lone file under BaseURL, and an
     * explicit SegmentList.
     */
    @Test
    void singleFilesAndSegmentListsAreRead() {
        MpdPeriod second = DashUtil.parseDashFile(MPD).getMpdPeriodList().get(1);
        MpdRepresentation single = second.getDefaultMPDAdaptationSet().getDefaultMPDRepresentation();
        // A representation that is just a file is read as a byte-range one.
        assertTrue(single.isRangeType());
        // The period's BaseURL "files/" is joined with the representation's "v.mp4".
        assertEquals("files/v.mp4", single.getBaseUrl());
        MpdRepresentation list = second.getAdaptationSetList().get(1).getDefaultMPDRepresentation();
        // The Initialization URL comes first, followed by the SegmentURL entries in document
        // order.
        assertEquals(List.of("init.mp4", "1.m4s", "2.m4s"), list.getMpdSegmentList().getFragments());
        // This period has no audio set, so no audio is linked to the video.
        assertNull(second.getDefaultMPDAdaptationSet().getAudioMPDAdaptationSet());
    }
}
