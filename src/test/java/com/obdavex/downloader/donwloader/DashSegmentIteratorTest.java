package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.DownloadConfig;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.utils.DashUtil;
import com.obdavex.downloader.context.ContextFactory;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The fragment URLs each DASH segment iterator yields: initialization first, then the media
 * segments, for the video and then the audio representation.
 */
class DashSegmentIteratorTest {
    static final String HEAD = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" mediaPresentationDuration=\"PT10S\">"
            + "<Period id=\"p\"><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"800\" height=\"240\">";
    static final String TAIL = "</Representation></AdaptationSet></Period></MPD>";

    @Test
    void numberTemplateCountsSegmentsFromTheDuration() {
        // A timescale of 1000 makes duration 4000 mean 4 s, and ceil(10 / 4) = 3 segments. They
        // are numbered from startNumber 3 as 3, 4 and 5, with $RepresentationID$ and $Bandwidth$
        // filled in as v and 800.
        List<String> urls = urls("<SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"3\" "
                + "initialization=\"$RepresentationID$-init.mp4\" media=\"$RepresentationID$-$Bandwidth$-$Number$.m4s\"/>");
        assertEquals(List.of("init", "v-800-3", "v-800-4", "v-800-5"), urls, "10 s in 4 s segments: three");
    }

    @Test
    void numberTemplateWithTimelineCountsItsSegments() {
        // r="1" repeats the first entry once, giving two 5-unit segments, and then one of 2. That
        // makes three segments, numbered from 1 because no startNumber is given.
        assertEquals(List.of("init", "1", "2", "3"), urls("<SegmentTemplate initialization=\"init.mp4\" media=\"$Number$.m4s\">"
                + "<SegmentTimeline><S t=\"0\" d=\"5\" r=\"1\"/><S d=\"2\"/></SegmentTimeline></SegmentTemplate>"));
    }

    @Test
    void timeTemplateWalksTheTimeline() {
        // $Time$ takes each segment's start: 0 and 5 from the repeated first entry, then 10 and 12
        // from the repeated d=2 entry.
        assertEquals(List.of("init", "0", "5", "10", "12"), urls("<SegmentTemplate initialization=\"init.mp4\" media=\"$Time$.m4s\">"
                + "<SegmentTimeline><S t=\"0\" d=\"5\" r=\"1\"/><S d=\"2\" r=\"1\"/></SegmentTimeline></SegmentTemplate>"));
    }

    @Test
    void segmentListYieldsItsUrlsInOrderWithTheAudioAfter() {
        String audio = "</Representation></AdaptationSet><AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a\" bandwidth=\"1\">"
                + "<SegmentList><SegmentURL media=\"a1.m4s\"/></SegmentList>";
        List<String> urls = new ArrayList<>();
        // Relative media resolve against the manifest's folder, and /abs/2.m4s against the host
        // root. Each name is dash_ plus vid or aud, the period id p and an index. The index counts
        // from 0 with the initialization for video, and restarts at 0 for the audio.
        Iterator<SingleDownloader> iterator = downloader("<SegmentList><Initialization sourceURL=\"init.mp4\"/>"
                + "<SegmentURL media=\"x/1.m4s\"/><SegmentURL media=\"/abs/2.m4s\"/></SegmentList>" + audio).splitToSingleDownloader();
        iterator.forEachRemaining(single -> urls.add(single.getRequestParam().getUrl() + " " + single.getFilename()));
        assertEquals(List.of("http://127.0.0.1:1/dash/init.mp4 dash_vid_p_0", "http://127.0.0.1:1/dash/x/1.m4s dash_vid_p_1",
                "http://127.0.0.1:1/abs/2.m4s dash_vid_p_2", "http://127.0.0.1:1/dash/a1.m4s dash_aud_p_0"), urls);
    }

    @Test
    void aPeriodWithoutSegmentsIsPassedOver() {
        String nextPeriod = "</Representation></AdaptationSet></Period><Period id=\"%s\"><AdaptationSet mimeType=\"video/mp4\">"
                + "<Representation id=\"v\" bandwidth=\"800\" height=\"240\">";
        // Period q has an empty SegmentList and contributes nothing; iteration carries on to
        // period r.
        assertEquals(List.of("a", "c"), urls("<SegmentList><SegmentURL media=\"a.m4s\"/></SegmentList>" + nextPeriod.formatted("q")
                + "<SegmentList/>" + nextPeriod.formatted("r") + "<SegmentList><SegmentURL media=\"c.m4s\"/></SegmentList>"));
    }

    static List<String> urls(String segments) {
        List<String> names = new ArrayList<>();
        Iterator<SingleDownloader> iterator = downloader(segments).splitToSingleDownloader();
        iterator.forEachRemaining(single -> {
            String url = single.getRequestParam().getUrl();
            // Keeps the last path segment without its .m4s or .mp4 suffix, and maps v-init to init
            // so every initialization reads the same.
            names.add(url.substring(url.lastIndexOf('/') + 1).replace(".m4s", "").replace(".mp4", "").replace("v-init", "init"));
        });
        return names;
    }

    static DashDownloader downloader(String segments) {
        // Segment URLs are resolved against this manifest URL.
        VideoInfoItem item = new VideoInfoItem().setBaseUrl("http://127.0.0.1:1/dash/manifest.mpd").setPassTest(true);
        // The manifest text is parsed here, and the download name 'dash' becomes the prefix of
        // every fragment file name.
        VideoInfo videoInfo = new VideoInfo().setVideoInfoItemList(List.of(item)).setMpd(DashUtil.parseDashFile(HEAD + segments + TAIL))
                .setDownloadConfig(new DownloadConfig().setDownloadName("dash").setTempDir("unused"));
        return new DashDownloader(ContextFactory.createDownloadContextV2(videoInfo));
    }
}
