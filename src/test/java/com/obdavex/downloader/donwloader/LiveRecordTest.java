/*
 * Records live sources and checks the bytes that come out. The sources are a playlist that grows
 * by one fmp4 segment per poll until ENDLIST, one that never grows, an FLV file streamed as a live
 * feed, and a WebSocket fmp4s stream from an external process. Each test builds its context
 * through context(), runs long downloads on another thread through start(), and stops them with
 * cancel(). The expected bytes are rebuilt from the same fixture files the server sends.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.DownloadConfig;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.downloader.context.ContextFactory;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.support.Folders;
import com.obdavex.downloader.support.Media;
import com.obdavex.downloader.support.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J8: a live HLS playlist recorded natively; J9: a live FLV stream; J10: an fmp4s WebSocket
 * stream (server: the stand-in in stubs/).
 */
class LiveRecordTest {
    static Path dir;
    static TestServer server;
    /**
     * Counts requests to grow.m3u8 across the class; the growing-playlist test expects exactly
     * four polls.
     */
    static final AtomicInteger polls = new AtomicInteger();

    @BeforeAll
    static void setUp() throws Exception {
        dir = Folders.newDir("live");
        Media.ffmpeg(dir, Media.testInputs(4, "320x240"), "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-f", "hls",
                "-hls_time", "1", "-hls_playlist_type", "vod", "-hls_segment_type", "fmp4",
                "-hls_fmp4_init_filename", "init.mp4", "-hls_segment_filename", "@s%d.m4s", "@all.m3u8");
        Media.ffmpeg(dir, Media.testInputs(6, "640x480"), "-c:v", "libx264", "-b:v", "1M", "-c:a", "aac", "@stream.flv");
        server = new TestServer(dir);
        // each poll lists one segment more; the fourth also ends the list
        server.handle("grow.m3u8", exchange -> server.send(exchange, 200, playlist(Math.min(polls.incrementAndGet(), 4), true)));
        // Always one segment and no ENDLIST, so the recording only stops when cancelled.
        server.handle("stuck.m3u8", exchange -> server.send(exchange, 200, playlist(1, false)));
    }

    static byte[] playlist(int segments, boolean endWhenFull) {
        // The EXT-X-MAP line names init.mp4, which a recorder must write once before the segments.
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        for (int i = 0; i < segments; i++) {
            text.append("#EXTINF:1.0,\ns").append(i).append(".m4s\n");
        }
        // ENDLIST is added only for the growing playlist and only once it lists all four segments.
        return (text + (endWhenFull && segments == 4 ? "#EXT-X-ENDLIST\n" : "")).getBytes(StandardCharsets.UTF_8);
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    static DownloadContext context(String url, String name) {
        VideoInfoItem item = new VideoInfoItem().setBaseUrl(url).setLive(true).setFileExt("mp4");
        // Each recording gets its own temp folder under ROOT/temp, named after the download.
        DownloadConfig config = new DownloadConfig().setDownloadName(name).setDestDir(FileUtil.getDownloadPath())
                .setTempDir(Folders.ROOT.resolve("temp").resolve(name).toString());
        // Creates the parent temp folder before the context is built on it.
        Folders.ROOT.resolve("temp").toFile().mkdirs();
        return ContextFactory.createDownloadContextV2(new VideoInfo().setVideoInfoItemList(List.of(item)).setDownloadConfig(config));
    }

    /**
     * The expected recording is init.mp4 once, then segments s0 up to count-1 in order.
     */
    static byte[] segments(int count) throws Exception {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(Files.readAllBytes(dir.resolve("init.mp4")));
        for (int i = 0; i < count; i++) {
            expected.write(Files.readAllBytes(dir.resolve("s" + i + ".m4s")));
        }
        return expected.toByteArray();
    }

    @Test
    void aGrowingPlaylistIsAppendedOnceEachUntilEndList() throws Exception {
        // Returns only when the playlist ends, so this call blocks through all four polls.
        File file = new M3u8LiveDownloader(context(server.url("grow.m3u8"), "live_hls")).download();
        assertEquals(4, polls.get());
        assertArrayEquals(segments(4), Files.readAllBytes(file.toPath()), "the init map once, each segment once");
        assertEquals("video,audio", Media.streams(file.toPath()));
    }

    @Test
    void aStalledPlaylistStopsOnCancel() throws Exception {
        M3u8LiveDownloader downloader = new M3u8LiveDownloader(context(server.url("stuck.m3u8"), "live_stuck"));
        CompletableFuture<File> result = start(downloader);
        Path out = Folders.downloads().resolve("live_stuck.mp4");
        // Waits until the output holds at least the init map and the first segment, which is all
        // stuck.m3u8 ever lists.
        while (!Files.exists(out) || Files.size(out) < segments(1).length) {
            Thread.sleep(50);
        }
        downloader.cancel();
        // The recording must end within two seconds of the cancel and hold exactly that one
        // segment.
        assertArrayEquals(segments(1), Files.readAllBytes(result.get(2, TimeUnit.SECONDS).toPath()));
    }

    @Test
    void anFlvStreamIsWrittenToATimestampedFile() throws Exception {
        File destDir = new FlvDownloader(context(server.url("stream.flv"), "live_flv")).download();
        // The file name gets a numeric suffix, so the test finds it by pattern in the returned
        // folder.
        File[] written = destDir.listFiles((d, name) -> name.matches("live_flv_\\d+\\.flv"));
        assertEquals(1, written.length);
        assertArrayEquals(Files.readAllBytes(dir.resolve("stream.flv")), Files.readAllBytes(written[0].toPath()));
        FlvDownloader cancelledFirst = new FlvDownloader(context(server.url("stream.flv"), "live_flv_cancelled"));
        cancelledFirst.cancel();
        // A cancel before download() makes download() return null without writing anything.
        assertNull(cancelledFirst.download(), "a downloader cancelled before it starts does nothing");
    }

    @Test
    void segmentSecondStartsANewFlvFile() throws Exception {
        // Slows the stream so the recording is still running when it is cancelled after 2.6
        // seconds.
        server.chunkDelayMillis = 400;
        try {
            DownloadContext context = context(server.url("stream.flv"), "live_flv_pieces");
            context.getVideoInfo().getSelectedVideoInfoItem().setSegmentSecond(1);
            FlvDownloader downloader = new FlvDownloader(context);
            CompletableFuture<File> result = start(downloader);
            Thread.sleep(2600);
            downloader.cancel();
            ExecutionException thrown = assertThrows(ExecutionException.class, () -> result.get(5, TimeUnit.SECONDS));
            // The ExecutionException wraps start()'s RuntimeException, which wraps the
            // InterruptedException from the cancel.
            assertInstanceOf(InterruptedException.class, thrown.getCause().getCause());
            // One-second pieces over about 2.6 seconds must give at least two files.
            assertTrue(Folders.downloads().toFile().listFiles((d, name) -> name.matches("live_flv_pieces_\\d+\\.flv")).length >= 2);
        } finally {
            server.chunkDelayMillis = 0;
        }
    }

    @Test
    void anFmp4sStreamIsRecordedAfterTheHandshakeAndRemuxedOnCancel() throws Exception {
        Process stub = startStub();
        try {
            Fmp4sWssLiveDownloader downloader = new Fmp4sWssLiveDownloader(context(wsUrl(stub), "live_fmp4s"));
            CompletableFuture<File> result = start(downloader);
            // progressBar is null until the download sets it up; waits up to 300 × 50 ms, fifteen
            // seconds, for 40000 bytes.
            for (int i = 0; i < 300 && (downloader.progressBar == null || downloader.progressBar.getDownloadedSize() < 40000); i++) {
                Thread.sleep(50);
            }
            downloader.cancel();
            // The cancel leads to a remux, so the result is a playable file with both streams.
            File file = result.get(20, TimeUnit.SECONDS);
            assertEquals("video,audio", Media.streams(file.toPath()));
            assertTrue(Media.duration(file.toPath()) > 1.0);
        } finally {
            stub.destroy();
        }
    }

    @Test
    void aServerWithoutAStreamEndsTheRecordingWithAnError() throws Exception {
        // The option makes the stub run without a stream to send.
        Process stub = startStub("--not-ready");
        try {
            Fmp4sWssLiveDownloader downloader = new Fmp4sWssLiveDownloader(context(wsUrl(stub), "live_not_ready"));
            assertThrows(IllegalStateException.class, downloader::download);
        } finally {
            stub.destroy();
        }
    }

    /**
     * Runs download() on the common pool, wrapping checked exceptions in RuntimeException, which
     * is why callers unwrap two levels.
     */
    static CompletableFuture<File> start(BaseDownloader downloader) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return downloader.download();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static Process startStub(String... options) throws Exception {
        // The stub path is resolved against the working directory the tests run from.
        List<String> command = new java.util.ArrayList<>(List.of(Path.of("stubs", "fmp4s-live-server").toAbsolutePath().toString()));
        command.addAll(List.of(options));
        // stderr goes to the test output, and stdout stays readable for the port line.
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    static String wsUrl(Process stub) throws Exception {
        // The stub's first output line is "listening <port>"; cutting the prefix leaves the port
        // for the URL.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        return "ws://127.0.0.1:" + line.substring("listening ".length()) + "/live";
    }
}
