/*
 * Tests DownloadHelperV2 with video and audio fetched separately and merged, and with its retry
 * loop. The fixtures are mp4/m4a files and HLS playlists, one endpoint that streams with no
 * length, and one that always answers 500 while counting ffmpeg and Range requests apart. The
 * videoInfo() helper gives each test a fresh destination folder. The statuses() listener records
 * the status sequence, so order and merge steps can be compared.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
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
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J13: video and audio downloaded apart and merged, through DownloadHelperV2, and its retries.
 */
class SeparateAvTest {
    static Path dir;
    static TestServer server;
    /**
     * Count requests to failing.mp4 by kind and are never reset, so each total covers every call
     * in the class.
     */
    static final AtomicInteger failingRanges = new AtomicInteger();
    static final AtomicInteger failingFfmpeg = new AtomicInteger();

    @BeforeAll
    static void setUp() throws Exception {
        dir = Folders.newDir("separate");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-map", "0:v", "-c:v", "libx264", "@video.mp4");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-map", "1:a", "-c:a", "aac", "@audio.m4a");
        // VOD HLS options shared by the separate video and audio playlists.
        String[] hls = {"-f", "hls", "-hls_time", "1", "-hls_playlist_type", "vod"};
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-map", "0:v", "-c:v", "libx264", "-g", "25", hls, "@video.m3u8");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-map", "1:a", "-c:a", "aac", hls, "@audio.m3u8");
        server = new TestServer(dir);
        // no length and no ranges: the body is streamed as it is
        server.handle("nolength.mp4", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            // A length of 0 makes the HTTP server send a chunked body, so no Content-Length
            // reaches the client.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(Files.readAllBytes(dir.resolve("video.mp4")));
            }
        });
        server.handle("failing.mp4", exchange -> {
            (TestServer.fromFfmpeg(exchange) ? failingFfmpeg : exchange.getRequestHeaders().containsKey("Range") ? failingRanges
                    : new AtomicInteger()).incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            server.send(exchange, 500, new byte[0]);
        });
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    static VideoInfo videoInfo(String name, String videoPath, String audioPath) {
        // A null audioPath leaves the audio URL null, so the item is video only.
        VideoInfoItem item = new VideoInfoItem().setBaseUrl(server.url(videoPath)).setAudioUrl(audioPath == null ? null : server.url(audioPath));
        // Each name gets its own new destination folder, so the expected output path can be built
        // from getDestDir().
        return new VideoInfo().setVid(name).setFileExt("mp4").setVideoHostEnum("file").setVideoInfoItemList(List.of(item))
                .setDownloadConfig(new DownloadConfig().setDownloadName(name).setDestDir(Folders.newDir(name).toString()));
    }

    @Test
    void bothOrdersOfFilesAndPlaylistsGiveOneMergedFileInDestDir() {
        for (String[] streams : new String[][]{{"video.mp4", "audio.m4a"}, {"video.m3u8", "audio.m3u8"}}) {
            for (boolean audioFirst : new boolean[]{false, true}) {
                // Builds names like "av_video_mp4_false" so each of the four runs writes its own
                // file.
                String name = "av_" + streams[0].replace('.', '_') + "_" + audioFirst;
                List<DownloadStatusEnum> heard = new CopyOnWriteArrayList<>();
                VideoInfo videoInfo = videoInfo(name, streams[0], streams[1]);
                // Two tries at most; the last argument picks whether audio is downloaded first.
                File file = DownloadHelperV2.downloadWithRetryV2(DownloadHelperV2.createDownloadContext(videoInfo, statuses(heard)), 2, audioFirst);
                assertEquals(Path.of(videoInfo.getDestDir(), name + "_merge.mp4").toFile(), file);
                assertEquals("video,audio", Media.streams(file.toPath()));
                // The status sequence follows the chosen order and ends with the merge.
                assertEquals(audioFirst ? List.of(DownloadStatusEnum.AUDIO_DOWNLOADING, DownloadStatusEnum.VIDEO_DOWNLOADING, DownloadStatusEnum.AV_MERGE)
                        : List.of(DownloadStatusEnum.VIDEO_DOWNLOADING, DownloadStatusEnum.AUDIO_DOWNLOADING, DownloadStatusEnum.AV_MERGE), heard);
                // The retries leave the caller's download name as it was.
                assertEquals(name, videoInfo.getDownloadName(), "each attempt works on a copy");
            }
        }
    }

    /**
     * A listener that keeps each status it is told, once for each change.
     */
    static ProgressListener statuses(List<DownloadStatusEnum> heard) {
        return new ProgressListener() {
            @Override
            public void onNotify(ProgressBar progressBar) {
                DownloadStatusEnum status = progressBar.getDownloadStatusEnum();
                // Adds a status only when it differs from the last one added, so repeated progress
                // updates under one status count once.
                if (status != null && (heard.isEmpty() || heard.get(heard.size() - 1) != status)) {
                    heard.add(status);
                }
            }
        };
    }

    @Test
    void aServerWithoutLengthIsRetriedOnOneConnectionAndTheVideoMovedToDestDir() throws Exception {
        VideoInfo videoInfo = videoInfo("nolength", "nolength.mp4", null);
        List<DownloadStatusEnum> heard = new CopyOnWriteArrayList<>();
        DownloadContext context = DownloadHelperV2.createDownloadContext(videoInfo, statuses(heard));
        File file = DownloadHelperV2.downloadWithRetryV2(context, 2, false);
        // A video-only item never reaches the merge step, so only one status is heard.
        assertEquals(List.of(DownloadStatusEnum.VIDEO_DOWNLOADING), heard);
        assertInstanceOf(NoRangeDownloader.class, context.getDownloader());
        // The retry on one connection sets concurrency to 1 in the caller's config.
        assertEquals(1, videoInfo.getDownloadConfig().getDownloadConcurrent());
        assertEquals(Path.of(videoInfo.getDestDir(), "nolength.mp4").toFile(), file);
        assertArrayEquals(Files.readAllBytes(dir.resolve("video.mp4")), Files.readAllBytes(file.toPath()));
    }

    @Test
    void failuresAreRetriedUntilUsedUpButALiveItemIsNot() {
        VideoInfo vod = videoInfo("failing", "failing.mp4", null);
        // Three tries, all failing, end in an IOException.
        assertThrows(IOException.class, () -> DownloadHelperV2.downloadWithRetryV2(DownloadHelperV2.createDownloadContext(vod, null), 3, false));
        // Each try sends two Range requests to learn the length, so three tries make 6.
        assertEquals(6, failingRanges.get(), "three tries of two length requests");
        VideoInfo live = videoInfo("failing_live", "failing.mp4", null);
        live.getSelectedVideoInfoItem().setLive(true);
        // The same failing URL marked live must not be retried.
        assertThrows(Exception.class, () -> DownloadHelperV2.downloadWithRetryV2(DownloadHelperV2.createDownloadContext(live, null), 3, false));
        // A single ffmpeg request shows the live item ran once, with no retries.
        assertEquals(1, failingFfmpeg.get(), "one ffmpeg run");
    }

    @Test
    void aVideoWithoutAHostIsDownloaded() throws Exception {
        // Clears the host set by videoInfo(), so the download runs with a null host.
        VideoInfo videoInfo = videoInfo("nohost", "video.mp4", null).setVideoHostEnum(null);
        File file = DownloadHelperV2.downloadWithRetryV2(DownloadHelperV2.createDownloadContext(videoInfo, null), 1, false);
        assertArrayEquals(Files.readAllBytes(dir.resolve("video.mp4")), Files.readAllBytes(file.toPath()));
    }

    @Test
    void ytDlpIsChosenForYoutubeVideosWhenPreferred() {
        // IMG goes to NoRangeDownloader, while QDEFAULT goes to YtDlpDownloader.
        for (VideoQualityEnum quality : new VideoQualityEnum[]{VideoQualityEnum.QDEFAULT, VideoQualityEnum.IMG}) {
            VideoInfo videoInfo = videoInfo("youtube_" + quality, "video.mp4", null).setVideoHostEnum(VideoHostEnum.youtube.name());
            videoInfo.getSelectedVideoInfoItem().setVideoQualityEnum(quality);
            videoInfo.getDownloadConfig().setYoutubePreferUseYtDlp(true);
            DownloadContext context = DownloadHelperV2.createDownloadContext(videoInfo, null);
            File file = DownloadHelperV2.downloadWithRetryV2(context, 1, false);
            assertEquals(quality == VideoQualityEnum.IMG ? NoRangeDownloader.class : YtDlpDownloader.class, context.getDownloader().getClass());
            // Compares stream lists only, since the two downloaders need not give the same bytes.
            assertEquals(Media.streams(dir.resolve("video.mp4")), Media.streams(file.toPath()));
        }
    }
}
