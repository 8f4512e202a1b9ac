/*
 * Builds media fixtures with ffmpeg into a fresh folder and serves them through a TestServer whose
 * handlers treat ffmpeg's requests differently from the library's own client. The DASH and key
 * handlers hand the library spoilt data, so a native attempt cannot give a good file and only the
 * ffmpeg retry can. setUp must run before any test, since every test reads the shared dir and
 * server. The tests then check which downloader did the last run, what streams and duration the
 * output has, and what the progress listener or resolution callback heard.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.DownloadConfig;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.progress.ProgressBar;
import com.obdavex.downloader.progress.ProgressListener;
import com.obdavex.downloader.support.Folders;
import com.obdavex.downloader.support.Media;
import com.obdavex.downloader.support.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J6: downloads handed to ffmpeg; J7: live recording through ffmpeg; J14: the resolution watch.
 */
class FfmpegJobsTest {
    /**
     * Set once in setUp and shared by every test; dir holds every fixture and is also the root the
     * server serves from.
     */
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void setUp() throws Exception {
        dir = Folders.newDir("ffmpeg");
        // Shared HLS options: one-second segments, and hls_list_size 0 keeps every segment in the
        // playlist; -g 25 fixes the keyframe interval the cuts depend on.
        String[] hls = {"-c:v", "libx264", "-g", "25", "-c:a", "aac", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0"};
        // Three seconds of input at one second per segment give three segments; the vod playlist
        // type makes ffmpeg close the list with ENDLIST, which the first test's count of 3 relies
        // on.
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), hls, "-hls_playlist_type", "vod", "@vod.m3u8");
        // a playlist whose name holds a "$", which no shell may read
        Files.copy(dir.resolve("vod.m3u8"), dir.resolve("clip$1.m3u8"));
        // Twelve seconds written as live0.ts to live11.ts, which is exactly the set the live.m3u8
        // handler below can list.
        Media.ffmpeg(dir, Media.testInputs(12, "320x240"), hls, "-hls_segment_filename", "@live%d.ts", "@all.m3u8");
        Files.write(dir.resolve("key.bin"), "0123456789abcdef".getBytes());
        // ffmpeg's key info file has three lines: the URI to put in the playlist, the local path
        // it reads the key from, and the IV. The relative URI "key.bin" makes players ask the
        // key.bin handler for the key.
        Files.writeString(dir.resolve("keyinfo"), "key.bin\n" + dir.resolve("key.bin") + "\n00112233445566778899aabbccddeeff\n");
        // Video only, two seconds and AES-128 encrypted; the fallback test expects 2.0 seconds
        // from this playlist.
        Media.ffmpeg(dir, Media.testInputs(2, "320x240"), "-map", "0:v", hls, "-hls_playlist_type", "vod",
                "-hls_key_info_file", "@keyinfo", "-hls_segment_filename", "@enc%d.ts", "@enc.m3u8");
        Media.ffmpeg(dir, Media.testInputs(2, "320x240"), "-c:v", "libx264", "-c:a", "aac", "@single.mp4");
        Media.ffmpeg(dir, Media.testInputs(2, "320x240"), "-map", "0:v", "-c:v", "libx264", "-g", "10", "@big.ts");
        Media.ffmpeg(dir, Media.testInputs(2, "160x120"), "-map", "0:v", "-c:v", "libx264", "-g", "10", "@small.ts");
        // The 320x240 stream followed by the 160x120 one, so the picture size changes partway
        // through the file the resolution test reads.
        Files.write(dir.resolve("switch.ts"), concat(Files.readAllBytes(dir.resolve("big.ts")), Files.readAllBytes(dir.resolve("small.ts"))));
        Files.createDirectories(dir.resolve("dash"));
        // The $...$ parts are DASH template identifiers that ffmpeg fills in, so every init and
        // media segment ends in .m4s.
        Media.ffmpeg(dir, Media.testInputs(2, "320x240"), "-c:v", "libx264", "-c:a", "aac", "-f", "dash", "-init_seg_name",
                "init-$RepresentationID$.m4s", "-media_seg_name", "c-$RepresentationID$-$Number$.m4s", "@dash/a.mpd");
        server = new TestServer(dir);
        // DASH segments that the library's own client gets spoilt; ffmpeg gets them whole
        server.handle("dash", exchange -> {
            // Drops the leading "/" so the request path names a file inside dir.
            byte[] body = Files.readAllBytes(dir.resolve(exchange.getRequestURI().getPath().substring(1)));
            // Init and media segments both end in .m4s, so every segment the library fetches comes
            // back zero-filled at full length; only the length matches, not the content.
            boolean spoilt = exchange.getRequestURI().getPath().endsWith(".m4s") && !TestServer.fromFfmpeg(exchange);
            exchange.getResponseHeaders().set("Content-Type", TestServer.contentType(exchange.getRequestURI().getPath()));
            server.send(exchange, 200, spoilt ? new byte[body.length] : body);
        });
        // only requests that carry the configured headers are served
        server.handle("guarded", exchange -> {
            var headers = exchange.getRequestHeaders();
            // All three headers must match exactly; if any is missing or different the reply is
            // 403 with an empty body.
            boolean allowed = "Test Agent/1.0".equals(headers.getFirst("User-Agent")) && "session=1".equals(headers.getFirst("Cookie"))
                    && "yes".equals(headers.getFirst("X-Token"));
            // Relative segment names in the copied playlist resolve under /guarded/ as well, so
            // each segment request must also carry the headers.
            String name = exchange.getRequestURI().getPath().substring("/guarded/".length());
            exchange.getResponseHeaders().set("Content-Type", TestServer.contentType(name));
            server.send(exchange, allowed ? 200 : 403, allowed ? Files.readAllBytes(dir.resolve(name)) : new byte[0]);
        });
        // a live playlist without ENDLIST that gains a one-second segment each second from its first request
        AtomicLong start = new AtomicLong();
        server.handle("live.m3u8", exchange -> {
            // compareAndSet only succeeds while the value is still 0, so later requests keep the
            // first request's time.
            start.compareAndSet(0, System.currentTimeMillis());
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n");
            // Lists min(12, 2 + whole seconds elapsed) segments: two on the first request, five at
            // 3.5 seconds, and never more than the twelve files that exist. ENDLIST is never
            // written, so the stream never ends.
            for (long i = 0; i < Math.min(12, 2 + (System.currentTimeMillis() - start.get()) / 1000); i++) {
                playlist.append("#EXTINF:1.0,\nlive").append(i).append(".ts\n");
            }
            server.send(exchange, 200, playlist.toString().getBytes());
        });
        // a key server that gives the library's own client a wrong key; ffmpeg gets the right one
        server.handle("key.bin", exchange -> server.send(exchange, 200, TestServer.fromFfmpeg(exchange)
                ? Files.readAllBytes(dir.resolve("key.bin")) : new byte[16]));
    }

    static byte[] concat(byte[] a, byte[] b) {
        // The result's length is a.length + b.length, with b's bytes placed right after a's.
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    @Test
    void ffmpegDownloadsWithTheConfiguredHeadersAndMovesTheProgressBar() {
        // The "$" in the file name and the header check both fall on ffmpeg, since
        // setUseFfmpeg(true) sends this item to it directly.
        VideoInfoItem item = new VideoInfoItem().setBaseUrl(server.url("guarded/clip$1.m3u8")).setUseFfmpeg(true).setPassTest(true).setFileExt("mp4");
        VideoInfo videoInfo = new VideoInfo().setVideoInfoItemList(List.of(item)).setDownloadConfig(new DownloadConfig()
                .setDownloadName("ffmpeg_vod").setHeaders(Map.of("User-Agent", "Test Agent/1.0", "Cookie", "session=1", "X-Token", "yes")));
        AtomicLong finished = new AtomicLong();
        // Stores the latest finished count rather than counting calls, so after the download it
        // holds the final value.
        DownloadContext context = DownloadHelper.createDownloadContext(videoInfo, new ProgressListener() {
            @Override
            public void onNotify(ProgressBar progressBar) {
                finished.set(progressBar.getFinishedCount().get());
            }
        });
        // getDownloader afterwards reports the downloader of the run that produced the file.
        File file = DownloadHelper.downloadWithRetry(context);
        assertInstanceOf(FfmpegDownloader.class, context.getDownloader());
        assertEquals("video,audio", Media.streams(file.toPath()));
        assertEquals(3.0, Media.duration(file.toPath()), 0.3);
        // Three one-second segments from the vod playlist give three finished units.
        assertEquals(3, finished.get(), "one per segment opened, none per bitrate line");
    }

    @Test
    void aSingleFileThroughFfmpegTellsItsListener() {
        VideoInfoItem item = new VideoInfoItem().setBaseUrl(server.url("single.mp4")).setUseFfmpeg(true);
        VideoInfo videoInfo = new VideoInfo().setVideoInfoItemList(List.of(item)).setDownloadConfig(new DownloadConfig().setDownloadName("ffmpeg_single"));
        AtomicLong calls = new AtomicLong();
        DownloadContext context = DownloadHelper.createDownloadContext(videoInfo, new ProgressListener() {
            @Override
            public void onNotify(ProgressBar progressBar) {
                // Counts every notification; a single file has no segments, so any status update
                // counts.
                calls.incrementAndGet();
            }
        });
        File file = DownloadHelper.downloadWithRetry(context);
        assertInstanceOf(FfmpegDownloader.class, context.getDownloader());
        assertEquals("video,audio", Media.streams(file.toPath()));
        assertTrue(calls.get() > 0, "each status line is a finished unit of a single file");
    }

    @Test
    void aFailedHlsOrDashDownloadIsRetriedThroughFfmpeg() {
        // The key handler gives the library a zero key for enc.m3u8, and the dash handler
        // zero-fills its segments, so each manifest can only succeed through the ffmpeg retry.
        for (String manifest : new String[]{"enc.m3u8", "dash/a.mpd"}) {
            VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url(manifest), "ffmpeg_fallback");
            DownloadContext context = DownloadHelper.createDownloadContext(videoInfo, null);
            File file = DownloadHelper.downloadWithRetry(context);
            assertInstanceOf(FfmpegDownloader.class, context.getDownloader(), manifest);
            // The retry marks the selected item itself for ffmpeg, so the flag is visible through
            // the caller's VideoInfo.
            assertTrue(videoInfo.getSelectedVideoInfoItem().isUseFfmpeg());
            // Both fixtures came from two seconds of input.
            assertEquals(2.0, Media.duration(file.toPath()), 0.3, manifest);
        }
    }

    @Test
    void aLivePlaylistIsRecordedInPiecesUntilCancelled() throws Exception {
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("live.m3u8"), "ffmpeg_live");
        // One-second pieces named by the pattern; piece 1 existing means piece 0 was finished and
        // closed.
        videoInfo.getSelectedVideoInfoItem().setSegmentSecond(1).setSegmentNamePattern("ffmpeg_live_(\\d+).mp4");
        DownloadContext context = DownloadHelper.createDownloadContext(videoInfo, null);
        CompletableFuture<File> result = CompletableFuture.supplyAsync(() -> DownloadHelper.downloadWithRetry(context));
        Path firstPiece = Folders.downloads().resolve("ffmpeg_live_1.mp4");
        // Polls every 50 ms for at most 200 rounds, about ten seconds, until the second piece
        // appears.
        for (int i = 0; i < 200 && !Files.exists(firstPiece); i++) {
            Thread.sleep(50);
        }
        assertInstanceOf(FfmpegLiveDownloader.class, context.getDownloader());
        assertFalse(result.isDone(), "a playlist without ENDLIST keeps ffmpeg waiting");
        context.getDownloader().cancel();
        // After the cancel the result must be the downloads folder holding the pieces; a retry
        // would give something else or time out.
        assertEquals(Folders.downloads().toFile(), result.get(10, TimeUnit.SECONDS), "the pieces' folder, not a retry");
        assertEquals("video,audio", Media.streams(Folders.downloads().resolve("ffmpeg_live_0.mp4")));
        // Piece 0 should be about one second long, matching setSegmentSecond(1).
        assertEquals(1.0, Media.duration(Folders.downloads().resolve("ffmpeg_live_0.mp4")), 0.3);
        assertTrue(Files.exists(firstPiece));
    }

    @Test
    void theResolutionWatchReportsTheNewSize() throws Exception {
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("switch.ts"), "resolution");
        List<String> changes = new CopyOnWriteArrayList<>();
        // Changes arrive through the callback, and CopyOnWriteArrayList allows them to be added
        // from another thread.
        FFmpegResolutionChecker checker = new FFmpegResolutionChecker(videoInfo, changes::add);
        checker.start();
        // There is no wait after start(), so these assertions need start() to return only after
        // the stream has been read.
        assertFalse(changes.isEmpty());
        // The first reported change is to 160x120, the second half of switch.ts.
        assertTrue(changes.get(0).startsWith("160,120"), changes.get(0));
    }
}
