/*
 * Checks DownloadHelper.parseUrlInfo, which probes a URL and reports its file name, extension and
 * type. It also reports the URL finally reached and whether the URL is HLS, DASH, a master
 * playlist or live. setUp fills a folder with dummy 1000-byte files, playlists and a DASH
 * manifest, then adds two handlers: one answers with a 302 redirect, the other with Content-Type
 * and Content-Disposition headers. assertProbe is the shared check of name, extension and type,
 * and it passes the path along as the failure message.
 */
package com.obdavex.downloader;

import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.downloader.donwloader.DownloadHelper;
import com.obdavex.downloader.support.Folders;
import com.obdavex.downloader.support.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J1: probing a URL.
 */
class ProbeTest {
    /**
     * This media playlist has no #EXT-X-ENDLIST. Appending the end tag gives vod.m3u8 and leaving
     * it off gives live.m3u8, so the tag alone separates the two cases.
     */
    static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n";
    static TestServer server;

    @BeforeAll
    static void setUp() throws Exception {
        Path dir = Folders.newDir("probe");
        for (String name : new String[]{"clip.mp4", "notes.v2.md", "photo.jpg", "song.mp3", "stream.flv"}) {
            Files.write(dir.resolve(name), new byte[1000]);
        }
        Files.writeString(dir.resolve("vod.m3u8"), MEDIA + "#EXT-X-ENDLIST\n");
        Files.writeString(dir.resolve("live.m3u8"), MEDIA);
        // The master's variant is vod.m3u8 and its audio rendition has a relative URI, so both
        // must be resolved against the master's own URL.
        Files.writeString(dir.resolve("master.m3u8"), "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"en\",URI=\"audio/en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"aud\"\nvod.m3u8\n");
        Files.writeString(dir.resolve("manifest.mpd"), "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" "
                + "mediaPresentationDuration=\"PT4S\"><Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"0\" "
                + "bandwidth=\"1000\" height=\"360\"><SegmentTemplate media=\"s$Number$.m4s\" initialization=\"i.m4s\" "
                + "duration=\"2\"/></Representation></AdaptationSet></Period></MPD>");
        // The playlist is stored in its reversed form, and parsing must restore the original
        // order, which the test checks by seg1.ts being at index 1.
        Files.writeString(dir.resolve("reversed.m3u8"), DownloadHelper.reverseM3u8Content(MEDIA + "#EXT-X-ENDLIST\n"));
        server = new TestServer(dir);
        // Redirects to clip.mp4 with an empty body; the probe must follow the redirect and record
        // the destination URL.
        server.handle("go", exchange -> {
            exchange.getResponseHeaders().set("Location", "/clip.mp4");
            server.send(exchange, 302, new byte[0]);
        });
        // This path has no extension, so the name, extension and type can only come from the
        // headers: report, pdf and file.
        server.handle("export", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"report.pdf\"");
            server.send(exchange, 200, "pdf".getBytes(StandardCharsets.UTF_8));
        });
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    @Test
    void namesAndTypesComeFromTheUrlTheHeadersAndTheContentType() {
        assertProbe("clip.mp4", "clip", "mp4", FileTypeEnum.video);
        // Only the last dot splits off the extension, so notes.v2.md gives the name notes.v2 and
        // the extension md.
        assertProbe("notes.v2.md", "notes.v2", "md", FileTypeEnum.text);
        assertProbe("photo.jpg", "photo", "jpg", FileTypeEnum.image);
        assertProbe("song.mp3", "song", "mp3", FileTypeEnum.audio);
        assertProbe("export?id=1", "report", "pdf", FileTypeEnum.file);
        // The name stays that of the requested path 'go', while the extension and type come from
        // the redirect target clip.mp4.
        UrlInfo redirected = assertProbe("go", "go", "mp4", FileTypeEnum.video);
        assertEquals(server.url("clip.mp4"), redirected.getDestUrl());
        assertFalse(redirected.isHlsType() || redirected.isDashType() || redirected.isLive());
    }

    @Test
    void playlistsManifestsAndLiveStreamsAreRecognised() {
        UrlInfo vod = assertProbe("vod.m3u8", "vod", "mp4", FileTypeEnum.video);
        assertTrue(vod.isHlsType());
        assertFalse(vod.isLive());
        assertTrue(DownloadHelper.parseUrlInfo(server.url("live.m3u8"), null).isLive());
        UrlInfo master = DownloadHelper.parseUrlInfo(server.url("master.m3u8"), null);
        assertTrue(master.isHlsType() && master.isM3u8Master());
        assertEquals(server.url("audio/en.m3u8"), master.getAudioUrl());
        // Two entries: the segments of the vod.m3u8 variant, loaded through the master.
        assertEquals(2, master.getM3u8File().getExtInfoList().size());
        UrlInfo dash = assertProbe("manifest.mpd", "manifest", "mp4", FileTypeEnum.video);
        assertTrue(dash.isDashType() && !dash.isHlsType());
        // An .flv URL is reported as live, even though here it is a finite static file.
        assertTrue(DownloadHelper.parseUrlInfo(server.url("stream.flv"), null).isLive());
        UrlInfo reversed = DownloadHelper.parseUrlInfo(server.url("reversed.m3u8"), null);
        assertTrue(reversed.isHlsType());
        assertEquals(server.url("seg1.ts"), reversed.getM3u8File().getExtInfoList().get(1).getUrl());
    }

    @Test
    void aMissingOrUnreachableUrlGivesNull() throws Exception {
        // A 404 gives null rather than an exception.
        assertNull(DownloadHelper.parseUrlInfo(server.url("missing.mp4"), null));
        // A server started and closed at once leaves a URL whose connection is refused, and that
        // case must also give null.
        TestServer closed = new TestServer(Folders.ROOT);
        String url = closed.url("clip.mp4");
        closed.close();
        assertNull(DownloadHelper.parseUrlInfo(url, null));
    }

    @Test
    void createVideoInfoByUrlNamesTheDownloadAfterTheFile() {
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("vod.m3u8"), null);
        assertEquals("vod", videoInfo.getDownloadName());
        assertTrue(videoInfo.getSelectedVideoInfoItem().isHlsType());
        assertTrue(videoInfo.getDestFullFileName().endsWith("vod.mp4"));
    }

    private static UrlInfo assertProbe(String path, String name, String ext, FileTypeEnum type) {
        UrlInfo info = DownloadHelper.parseUrlInfo(server.url(path), null);
        assertEquals(name, info.getFileName(), path);
        assertEquals(ext, info.getFileExt(), path);
        assertEquals(type, info.getFileTypeEnum(), path);
        return info;
    }
}
