/*
 * Runs downloads through the external tools the downloader can hand work to: N_m3u8DL-RE for HLS,
 * and yt-dlp for videos tagged youtube or nicovideo. It also checks how the tools' printed
 * progress lines move the ProgressBar. setUp points the nm3u8dl.path property at the executable
 * under stubs, builds an HLS playlist and an MP4 with ffmpeg, and serves them. The server also has
 * a 'private' path that answers only when the request carries the cookie pass=1. recordInto logs
 * each progress notification as display text plus speed.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.stream.StreamExchange;
import com.obdavex.common.utils.ProcessUtil;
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
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J11: HLS through N_m3u8DL-RE (its stand-in in stubs/); J12: downloads through yt-dlp.
 */
class ExternalToolsTest {
    static Path dir;
    static TestServer server;

    @BeforeAll
    static void setUp() throws Exception {
        // The property is set before any download, and the executable is resolved under stubs
        // relative to the working directory.
        System.setProperty("nm3u8dl.path", Path.of("stubs", "N_m3u8DL-RE").toAbsolutePath().toString());
        dir = Folders.newDir("tools");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-c:v", "libx264", "-g", "25", "-c:a", "aac", "-f", "hls",
                "-hls_time", "1", "-hls_playlist_type", "vod", "@vod.m3u8");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-c:v", "libx264", "-c:a", "aac", "@clip.mp4");
        server = new TestServer(dir);
        // served only with the cookie the caller gave
        server.handle("private", exchange -> {
            // String.valueOf turns a missing header into the text 'null', so a request without
            // cookies gets a 403 instead of a NullPointerException.
            boolean allowed = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains("pass=1");
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            server.send(exchange, allowed ? 200 : 403, allowed ? Files.readAllBytes(dir.resolve("clip.mp4")) : new byte[0]);
        });
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    static ProgressListener recordInto(List<String> seen) {
        return new ProgressListener() {
            @Override
            public void onNotify(ProgressBar progressBar) {
                seen.add(progressBar.getDisplayText() + " " + progressBar.getSpeed());
            }
        };
    }

    @Test
    void hlsGoesThroughNm3u8dlWhenConfigured() {
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("vod.m3u8"), "nm3u8dl");
        // With this flag set, the helper picks NM3u8DLDownloader for the playlist, as checked
        // below.
        videoInfo.getDownloadConfig().setM3u8UseNM3u8DL(true);
        List<String> seen = new CopyOnWriteArrayList<>();
        DownloadContext context = DownloadHelper.createDownloadContext(videoInfo, recordInto(seen));
        File file = DownloadHelper.downloadWithRetry(context);
        assertInstanceOf(NM3u8DLDownloader.class, context.getDownloader());
        assertEquals(Folders.downloads().resolve("nm3u8dl.mp4").toFile(), file);
        assertEquals("video,audio", Media.streams(file.toPath()));
        // At least one notification must show 100.0% followed by a speed in MB/s, such as '100.0%
        // 2.5MB/s'.
        assertTrue(seen.stream().anyMatch(line -> line.matches("100\\.0% [\\d.]+MB/s")), seen.toString());
    }

    @Test
    void youtubeWithYtDlpPreferredPassesTheCookieFileAndDeletesIt() throws Exception {
        Path cookies = Files.writeString(Folders.ROOT.resolve("cookies.txt"),
                "# Netscape HTTP Cookie File\n127.0.0.1\tFALSE\t/\tFALSE\t0\tpass\t1\n");
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("clip.mp4"), "ytdlp_cookie_file");
        // The probe runs on the public clip; then the URL is switched to the private one and the
        // host set to youtube. The download therefore only succeeds if yt-dlp sends the cookie
        // from the file.
        videoInfo.setUrl(server.url("private/clip.mp4")).setVideoHostEnum(VideoHostEnum.youtube.name());
        videoInfo.getDownloadConfig().setYoutubePreferUseYtDlp(true).setYtDlpCookiePath(cookies.toString());
        List<String> seen = new CopyOnWriteArrayList<>();
        DownloadContext context = DownloadHelper.createDownloadContext(videoInfo, recordInto(seen));
        File file = DownloadHelper.downloadWithRetry(context);
        assertInstanceOf(YtDlpDownloader.class, context.getDownloader());
        assertArrayEquals(Files.readAllBytes(dir.resolve("clip.mp4")), Files.readAllBytes(file.toPath()));
        assertEquals("ytdlp_cookie_file.mp4", file.getName());
        // The cookie file must have been removed once the download ends.
        assertFalse(Files.exists(cookies));
        assertTrue(seen.stream().anyMatch(line -> line.startsWith("100.0%")), seen.toString());
    }

    @Test
    void nicovideoGoesThroughYtDlpWithTheCookieHeader() throws Exception {
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("clip.mp4"), "ytdlp_cookie_header");
        videoInfo.setUrl(server.url("private/clip.mp4")).setVideoHostEnum(VideoHostEnum.nicovideo.name());
        // No cookie file is used here; the cookie goes in as a request header, and without it the
        // private path answers 403.
        videoInfo.getDownloadConfig().setHeaders(Map.of("Cookie", "pass=1"));
        File file = DownloadHelper.download(videoInfo);
        assertArrayEquals(Files.readAllBytes(dir.resolve("clip.mp4")), Files.readAllBytes(file.toPath()));
    }

    @Test
    void progressLinesMoveTheBarIgnoringSmallStepsBack() throws Exception {
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("vod.m3u8"), "progress");
        DownloadContext context = DownloadHelper.createDownloadContext(videoInfo, null);
        // NM3u8DL lines: 5.0MB of 20.0MB is 25%, and the explicit 40.00% sets 40. Then 35.00% is a
        // small step back and is ignored, while 10.00% is a large drop and is taken.
        assertEquals(List.of(25.0, 40.0, 40.0, 10.0), percentages(new NM3u8DLDownloader(context),
                "Vid 5.0MB / 20.0MB", "Vid 1.0MB / 2.5MB 40.00% 3.5MBps", "Vid 35.00%", "Vid 10.00%"));
        // yt-dlp lines: 45.3 first; then 40.0 is ignored as a small step back, and 20.0 is taken.
        assertEquals(List.of(45.3, 45.3, 20.0), percentages(new YtDlpDownloader(context),
                "[download]  45.3% of 1.00MiB at  2.50MiB/s ETA 00:00", "[download]  40.0% of 1.00MiB", "[download]  20.0% of 1.00MiB"));
    }

    /**
     * Runs a process that prints the lines and returns the bar's percentage after each.
     */
    static List<Double> percentages(OutterDownloader downloader, String... lines) throws Exception {
        // A bar with a total of 100 is set directly on the package-visible field, so its
        // percentage can be read after each line.
        downloader.progressBar = new ProgressBar(100);
        List<Double> result = new CopyOnWriteArrayList<>();
        for (String line : lines) {
            // Each line comes from a separate echo process, whose output the listener added next
            // parses into the bar.
            downloader.streamExchange = new StreamExchange(ProcessUtil.execDirect(List.of("echo", line)), "progress");
            downloader.addProcessListener();
            downloader.streamExchange.start();
            downloader.streamExchange.close();
            result.add(downloader.progressBar.getPercentage());
        }
        // At least one line carries a speed, so the bar must hold one afterwards.
        assertNotNull(downloader.progressBar.getSpeed());
        return result;
    }
}
