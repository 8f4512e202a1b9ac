/*
 * Downloads DASH content end to end with DownloadHelper.download and checks each result with
 * Media: both streams present and a duration close to the source's. setUp uses ffmpeg to build
 * four manifest styles over the same 3-second test inputs, then derives a two-period manifest from
 * one of them. It also writes single-file manifests whose representations are whole MP4 files
 * addressed by BaseURL. All files sit in one folder served by a TestServer, and a 'manifest'
 * handler serves a single-file manifest with absolute URLs.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.downloader.support.Folders;
import com.obdavex.downloader.support.Media;
import com.obdavex.downloader.support.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J5: DASH manifests made by ffmpeg (and by hand around its files), downloaded through
 * DownloadHelper.download.
 */
class DashDownloadTest {
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void setUp() throws Exception {
        dir = Folders.newDir("dash");
        // The shared ffmpeg options end with -use_template, so the argument after the array gives
        // its value: 1 for the three template manifests and 0 for the SegmentList one.
        String[] dash = {"-c:v", "libx264", "-g", "25", "-c:a", "aac", "-f", "dash", "-seg_duration", "1", "-use_template"};
        // Each manifest gets its own segment prefix (n, nt, t, l), so the four sets of segments do
        // not overwrite one another in the shared folder.
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), dash, "1", "-use_timeline", "0",
                "-init_seg_name", "n-init-$RepresentationID$.m4s", "-media_seg_name", "n-$RepresentationID$-$Number$.m4s", "@number.mpd");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), dash, "1", "-use_timeline", "1",
                "-init_seg_name", "nt-init-$RepresentationID$.m4s", "-media_seg_name", "nt-$RepresentationID$-$Number$.m4s", "@number-timeline.mpd");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), dash, "1", "-use_timeline", "1",
                "-init_seg_name", "t-init-$RepresentationID$.m4s", "-media_seg_name", "t-$RepresentationID$-$Time$.m4s", "@time.mpd");
        // ffmpeg names the first AAC segment by its time before priming (-1024) while its manifest says 0
        Files.move(dir.resolve("t-1--1024.m4s"), dir.resolve("t-1-0.m4s"));
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), dash, "0",
                "-init_seg_name", "l-init-$RepresentationID$.m4s", "-media_seg_name", "l-$RepresentationID$-$Number$.m4s", "@list.mpd");
        String number = Files.readString(dir.resolve("number.mpd"));
        // Cuts out the whole first Period element; the +9 is the length of '</Period>', so the
        // closing tag is included.
        String period = number.substring(number.indexOf("<Period"), number.indexOf("</Period>") + 9);
        // Duplicates that Period as p1 and p2, each given a 3-second duration instead of a start,
        // and raises the total from PT3.0S to PT6.0S. Both periods point at the same segments, so
        // the joined result should last 6 seconds.
        Files.writeString(dir.resolve("periods.mpd"), number.replace("PT3.0S\"", "PT6.0S\"").replace(period,
                period.replace("id=\"0\" start=\"PT0.0S\"", "id=\"p1\" duration=\"PT3.0S\"")
                        + period.replace("id=\"0\" start=\"PT0.0S\"", "id=\"p2\" duration=\"PT3.0S\"")));
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-map", "0:v", "-c:v", "libx264", "@video.mp4");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-map", "1:a", "-c:a", "aac", "@audio.m4a");
        // relative BaseURLs: the video in a subfolder of the manifest's folder, the audio beside the manifest
        Files.createDirectories(dir.resolve("sb/media"));
        Files.copy(dir.resolve("video.mp4"), dir.resolve("sb/media/video.mp4"));
        Files.copy(dir.resolve("audio.m4a"), dir.resolve("sb/audio.m4a"));
        Files.writeString(dir.resolve("sb/single.mpd"), singleFileManifest("media/video.mp4", "audio.m4a"));
        server = new TestServer(dir);
        // The absolute variant embeds the server's URLs, so it can only be built after the server
        // has started.
        byte[] absolute = singleFileManifest(server.url("video.mp4"), server.url("audio.m4a")).getBytes(StandardCharsets.UTF_8);
        server.handle("manifest", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/dash+xml");
            server.send(exchange, 200, absolute);
        });
    }

    /**
     * Both representations use SegmentBase with indexRange 0-999, so each one is a single whole
     * file taken from its BaseURL.
     */
    static String singleFileManifest(String videoUrl, String audioUrl) {
        return "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" mediaPresentationDuration=\"PT3S\">"
                + "<Period id=\"s\"><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"90000\" height=\"240\">"
                + "<BaseURL>" + videoUrl + "</BaseURL><SegmentBase indexRange=\"0-999\"/></Representation></AdaptationSet>"
                + "<AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a\" bandwidth=\"60000\"><BaseURL>" + audioUrl
                + "</BaseURL><SegmentBase indexRange=\"0-999\"/></Representation></AdaptationSet></Period></MPD>";
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    @Test
    void templateAndListManifestsGiveOnePlayableFileWithTheirAudio() {
        for (String manifest : new String[]{"number", "number-timeline", "time", "list"}) {
            // The manifest name inside the title keeps the four downloaded files apart.
            File file = DownloadHelper.download(server.url(manifest + ".mpd"), "dash_" + manifest);
            assertEquals("video,audio", Media.streams(file.toPath()), manifest);
            assertEquals(3.0, Media.duration(file.toPath()), 0.3, manifest);
        }
    }

    @Test
    void periodsAreJoined() {
        // The title carries an apostrophe, a space and a plus sign, and the download must still
        // succeed with them.
        File file = DownloadHelper.download(server.url("periods.mpd"), "dash's periods+1");
        assertEquals("video,audio", Media.streams(file.toPath()));
        assertEquals(6.0, Media.duration(file.toPath()), 0.4);
    }

    @Test
    void singleFileRepresentationsAreFetchedInRanges() throws Exception {
        // The relative BaseURLs resolve against the manifest's folder sb/, giving
        // sb/media/video.mp4 and sb/audio.m4a.
        File merged = DownloadHelper.download(server.url("sb/single.mpd"), "dash_single");
        assertEquals("video,audio", Media.streams(merged.toPath()));
        // With absolute BaseURLs from the handler, the result must equal video.mp4 byte for byte.
        File plain = DownloadHelper.download(server.url("manifest"), "dash_plain");
        assertArrayEquals(Files.readAllBytes(dir.resolve("video.mp4")), Files.readAllBytes(plain.toPath()));
    }
}
