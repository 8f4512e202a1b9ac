/*
 * Checks M3u8Util against small inline playlists under one fixed playlist URL. The tests cover URI
 * resolution, how keys and maps carry over, end-list and range detection, and master playlist
 * mapping. Expected URLs come from resolving each relative reference against that base.
 */
package com.obdavex.common.utils;

import com.obdavex.common.model.M3u8File;
import com.obdavex.common.model.M3u8Info;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class M3u8UtilTest {
    static final String BASE = "http://127.0.0.1:1/path/list.m3u8";

    @Test
    void segmentKeyAndMapUrisResolveAgainstThePlaylist() {
        M3u8File file = M3u8Util.parseM3u8File(BASE, "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"../k.bin\",IV=0x01\n#EXTINF:1,\na/1.ts\n#EXTINF:1,\n/root.ts\n"
                + "#EXTINF:1,\nhttp://other:2/x.ts\n#EXT-X-ENDLIST\n");
        List<M3u8Info> segments = file.getExtInfoList();
        // The first segment resolves relative to the folder, the second relative to the host root,
        // and the third is absolute and kept as written.
        assertEquals("http://127.0.0.1:1/path/a/1.ts", segments.get(0).getUrl());
        assertEquals("http://127.0.0.1:1/root.ts", segments.get(1).getUrl());
        assertEquals("http://other:2/x.ts", segments.get(2).getUrl());
        // "../k.bin" goes up from /path/ to the root; the IV stays the raw "0x01" text.
        assertEquals("http://127.0.0.1:1/k.bin", segments.get(0).getXKey().getUri());
        assertEquals("0x01", segments.get(0).getXKey().getIv());
        // The map declared once at the top still applies to the third segment.
        assertEquals("http://127.0.0.1:1/path/init.mp4", segments.get(2).getXMap().getUri());
    }

    /**
     * Key and map state carries from segment to segment, and a later tag replaces or clears it.
     */
    @Test
    void keysAndMapsCarryOverUntilReplacedOrCleared() {
        M3u8File file = M3u8Util.parseM3u8File(BASE, "#EXTM3U\n#EXT-X-MAP:URI=\"i0.mp4\"\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"data:;base64,AAAAAAAAAAAAAAAAAAAAAA==\"\n#EXTINF:1,\n0.m4s\n#EXTINF:1,\n1.m4s\n"
                + "#EXT-X-MAP:URI=\"i1.mp4\"\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:1,\n2.m4s\n");
        List<M3u8Info> segments = file.getExtInfoList();
        // Both segments must hold the same key object, not equal copies, so a key fetched once can
        // serve both.
        assertSame(segments.get(0).getXKey(), segments.get(1).getXKey(), "one key fetch serves both");
        // A data: URI has a scheme, so it is kept as written and never resolved against the
        // playlist.
        assertEquals("data:;base64,AAAAAAAAAAAAAAAAAAAAAA==", segments.get(0).getXKey().getUri());
        // METHOD=NONE clears the key for the segments after it.
        assertNull(segments.get(2).getXKey());
        assertSame(segments.get(0).getXMap(), segments.get(1).getXMap());
        // The second map gets index 1, after the first map's 0.
        assertEquals(1, segments.get(2).getXMap().getIndex());
        // With no #EXT-X-ENDLIST the playlist is treated as not finished.
        assertFalse(file.isHasEnd(), "no ENDLIST: live");
    }

    @Test
    void endListPlaylistTypeAndRangeUrlsAreRead() {
        M3u8File file = M3u8Util.parseM3u8File(BASE, "#EXTM3U\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:1,\nv.ts?range=0-99\n#EXT-X-ENDLIST");
        assertTrue(file.isHasEnd());
        assertEquals("VOD", file.getPlayListType());
        // The range is found from the first segment's "?range=0-99" URL, with no #EXT-X-BYTERANGE
        // tag.
        assertTrue(file.isRangeType());
        // A plain segment URL with no BYTERANGE tag gives no range type.
        assertFalse(M3u8Util.parseM3u8File(BASE, "#EXTM3U\n#EXTINF:1,\nv.ts\n").isRangeType());
    }

    /**
     * Text without #EXTINF, whether a DASH manifest or a master playlist, yields an empty segment
     * list rather than an error.
     */
    @Test
    void textThatIsNoMediaPlaylistGivesNoSegments() {
        assertTrue(M3u8Util.parseM3u8File(BASE, "<?xml version=\"1.0\"?><MPD></MPD>").getExtInfoList().isEmpty());
        assertTrue(M3u8Util.parseM3u8File(BASE, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv.m3u8\n").getExtInfoList().isEmpty());
    }

    @Test
    void masterPlaylistMapsVariantsAndAudioMedia() {
        // The quoted NAME and CODECS values hold commas, which checks that the attribute regex
        // keeps quoted text whole.
        Map<String, Map<String, String>> master = M3u8Util.parserMasterM3u8Content(BASE, "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"en, main\",URI=\"aud/en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"a\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=3000,RESOLUTION=1280x720\nhttp://cdn:3/high.m3u8\n");
        // The rendition is keyed by its resolved URI and keeps TYPE among its attributes.
        Map<String, String> audio = master.get("http://127.0.0.1:1/path/aud/en.m3u8");
        assertEquals("AUDIO", audio.get("TYPE"));
        assertEquals("en, main", audio.get("NAME"));
        // Each variant's attributes go with the URI line that follows its #EXT-X-STREAM-INF tag.
        assertEquals("640x360", master.get("http://127.0.0.1:1/path/low.m3u8").get("RESOLUTION"));
        assertEquals("avc1.4d401e,mp4a.40.2", master.get("http://127.0.0.1:1/path/low.m3u8").get("CODECS"));
        assertEquals("3000", master.get("http://cdn:3/high.m3u8").get("BANDWIDTH"));
        // 1280 × 720 = 921600; a null resolution gives 0.
        assertEquals(921600L, M3u8Util.calResolutionValue("1280x720"));
        assertEquals(0L, M3u8Util.calResolutionValue(null));
        // A media playlist has neither STREAM-INF nor MEDIA tags, so the master map is empty.
        assertTrue(M3u8Util.parserMasterM3u8Content(BASE, "#EXTM3U\n#EXTINF:1,\nv.ts\n").isEmpty());
    }
}
