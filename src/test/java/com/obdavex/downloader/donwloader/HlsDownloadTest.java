/*
 * Generates HLS fixtures with ffmpeg (plain TS, encrypted, fmp4, master playlists with separate
 * audio, single-file byte ranges, and edited copies with other key URIs or a missing segment) and
 * serves them from one TestServer. Most tests go through DownloadHelper and check the output's
 * streams, size and duration. Others build SingleDownloader or M3u8Downloader directly to see
 * decryption, invalid-segment marking and the raw exception without retries. Because setUp writes
 * every file and starts the server, it must run before any test.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.exceptions.DecryptFailException;
import com.obdavex.common.model.M3u8XKey;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.MyStrUtil;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.progress.ProgressBar;
import com.obdavex.downloader.support.Folders;
import com.obdavex.downloader.support.Media;
import com.obdavex.downloader.support.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J4: HLS playlists made by ffmpeg, downloaded through DownloadHelper.download.
 */
class HlsDownloadTest {
    static Path dir;
    static TestServer server;
    /**
     * The AES key shared by key.bin, the data: and hex URIs below, and the right-key check.
     */
    static byte[] key = "0123456789abcdef".getBytes();

    @BeforeAll
    static void setUp() throws Exception {
        dir = Folders.newDir("hls");
        // Shared options; the vod playlist type makes each playlist end with ENDLIST.
        String[] hls = {"-c:v", "libx264", "-g", "25", "-f", "hls", "-hls_time", "1", "-hls_playlist_type", "vod"};
        // Video and audio in three one-second segments named ts0.ts to ts2.ts, which the
        // rate-limit and range tests read back.
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-c:a", "aac", hls, "@ts.m3u8");
        Files.write(dir.resolve("key.bin"), key);
        // Key info lines: the key URI written into the playlist, the local key path and the IV;
        // the right-key test reuses this IV.
        Files.writeString(dir.resolve("keyinfo"), "key.bin\n" + dir.resolve("key.bin") + "\n00112233445566778899aabbccddeeff\n");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-map", "0:v", hls, "-hls_key_info_file", "@keyinfo",
                "-hls_segment_filename", "@enc%d.ts", "@enc.m3u8");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-map", "0:v", hls, "-hls_segment_type", "fmp4",
                "-hls_fmp4_init_filename", "init.mp4", "-hls_segment_filename", "@f%d.m4s", "@fmp4.m3u8");
        // Replaces the key URI with a base64 data: URI, so the key comes from the playlist text
        // itself and not from a request.
        Files.writeString(dir.resolve("enc-data.m3u8"), Files.readString(dir.resolve("enc.m3u8"))
                .replace("URI=\"key.bin\"", "URI=\"data:;base64," + Base64.getEncoder().encodeToString(key) + "\""));
        // Two video-only variants for master.m3u8, each with its own segment names so they do not
        // overwrite each other.
        for (String size : new String[]{"160x120", "320x240"}) {
            Media.ffmpeg(dir, Media.testInputs(3, size), "-map", "0:v", hls, "-hls_segment_filename", "@v" + size + "_%d.ts",
                    "@v" + size + ".m3u8");
        }
        // An audio-only rendition taken from input 1, referenced by both masters' EXT-X-MEDIA
        // line.
        Media.ffmpeg(dir, Media.testInputs(3, "160x120"), "-map", "1:a", "-c:a", "aac", "-f", "hls", "-hls_time", "1",
                "-hls_playlist_type", "vod", "-hls_segment_filename", "@a%d.ts", "@audio.m3u8");
        Files.writeString(dir.resolve("master.m3u8"), "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"en\",DEFAULT=YES,URI=\"audio.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=160x120,AUDIO=\"a\"\nv160x120.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=320x240,AUDIO=\"a\"\nv320x240.m3u8\n");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-map", "0:v", hls, "-hls_segment_type", "fmp4",
                "-hls_fmp4_init_filename", "fv-init.mp4", "-hls_segment_filename", "@fv%d.m4s", "@fvideo.m3u8");
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-map", "1:a", "-c:a", "aac", "-f", "hls", "-hls_time", "1",
                "-hls_playlist_type", "vod", "-hls_segment_type", "fmp4", "-hls_fmp4_init_filename", "fa-init.mp4",
                "-hls_segment_filename", "@fa%d.m4s", "@faudio.m3u8");
        Files.writeString(dir.resolve("fmaster.m3u8"), "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"en\",DEFAULT=YES,URI=\"faudio.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=320x240,AUDIO=\"a\"\nfvideo.m3u8\n");
        // single_file puts every segment in single.ts and addresses them by byte range; the range
        // test expects the download to equal that file.
        Media.ffmpeg(dir, Media.testInputs(3, "320x240"), "-c:a", "aac", hls, "-hls_flags", "single_file", "@single.m3u8");
        String enc = Files.readString(dir.resolve("enc.m3u8"));
        // The key given inline as 0x-prefixed hex in place of a URI.
        Files.writeString(dir.resolve("enc-hex.m3u8"), enc.replace("URI=\"key.bin\"", "URI=\"0x" + HexFormat.of().formatHex(key) + "\""));
        Files.write(dir.resolve("zero.bin"), new byte[16]);
        // Points the playlist at sixteen zero bytes, so every segment decrypts with the wrong key.
        Files.writeString(dir.resolve("enc-wrong.m3u8"), enc.replace("URI=\"key.bin\"", "URI=\"zero.bin\""));
        // Only the first segment name is replaced, so the other segments exist and one request
        // fails.
        Files.writeString(dir.resolve("gap.m3u8"), Files.readString(dir.resolve("ts.m3u8")).replace("ts0.ts", "missing.ts"));
        // Bytes that are not media, served under an image name.
        Files.write(dir.resolve("tiny.jpg"), "not a video segment".getBytes());
        Files.writeString(dir.resolve("strict-master.m3u8"), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=320x240\nstrict.m3u8\n");
        server = new TestServer(dir);
        // a variant playlist refused to requests that carry the configured header
        server.handle("strict.m3u8", exchange -> server.send(exchange, exchange.getRequestHeaders().containsKey("X-Token") ? 403 : 200,
                Files.readAllBytes(dir.resolve("v320x240.m3u8"))));
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    @Test
    void mediaPlaylistSegmentsAreMergedIntoOnePlayableFileAtTheRateLimit() throws Exception {
        // Adds up the bytes of the three segments so the rate limit can be set to half of it.
        long size = 0;
        for (int i = 0; i < 3; i++) {
            size += Files.size(dir.resolve("ts" + i + ".ts"));
        }
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("ts.m3u8"), "hls ts's+1");
        // Total over limit is 2, so the segments take about two seconds at that rate; the later
        // check only asks for 0.8 seconds because of the first burst.
        videoInfo.getDownloadConfig().setRateLimit((int) size / 2);
        long start = System.nanoTime();
        DownloadContext context = DownloadHelper.createDownloadContext(videoInfo, null);
        File file = DownloadHelper.downloadWithRetry(context);
        // Checks that the library's own M3u8Downloader produced the file and no fallback took
        // over.
        assertInstanceOf(M3u8Downloader.class, context.getDownloader(), "merged by the library, not by the ffmpeg retry");
        assertTrue(System.nanoTime() - start > 800_000_000L, "two seconds of data at the limit, less the first burst");
        assertEquals("video,audio", Media.streams(file.toPath()));
        assertEquals(3.0, Media.duration(file.toPath()), 0.3);
    }

    @Test
    void encryptedAndFmp4PlaylistsAreDecryptedAndJoined() {
        // Key fetched by URI, key from a data: URI, key as hex, and unencrypted fmp4 with an init
        // map.
        for (String playlist : new String[]{"enc", "enc-data", "enc-hex", "fmp4"}) {
            File file = DownloadHelper.download(server.url(playlist + ".m3u8"), "hls_" + playlist);
            // Only "video" is expected because these fixtures map input 0's video alone.
            assertEquals("video", Media.streams(file.toPath()), playlist);
            assertEquals(3.0, Media.duration(file.toPath()), 0.3, playlist);
        }
    }

    @Test
    void masterPlaylistsTakeTheBestVariantAndMergeItsAudioUnderTheCallersName() {
        for (String master : new String[]{"master", "fmaster"}) {
            VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url(master + ".m3u8"), "hls_" + master);
            File file = DownloadHelper.download(videoInfo);
            // The merged file is the caller's name plus "_merge.mp4" in the downloads folder, and
            // the next line checks the name itself was not changed.
            assertEquals(Folders.downloads().resolve("hls_" + master + "_merge.mp4").toFile(), file);
            assertEquals("hls_" + master, videoInfo.getDownloadName());
            assertEquals("video,audio", Media.streams(file.toPath()), master);
            assertEquals("320,240", Media.videoSize(file.toPath()), master);
            assertEquals(3.0, Media.duration(file.toPath()), 0.3, master);
        }
    }

    @Test
    void rangeUrlAndByteRangePlaylistsGiveTheirOneFile() throws Exception {
        byte[] whole = Files.readAllBytes(dir.resolve("ts0.ts"));
        // Splits ts0.ts into three spans; with 1000 bytes, third is 333 and the spans are 0-332,
        // 333-665 and 666-999.
        int third = whole.length / 3;
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n");
        for (int i = 0; i < 3; i++) {
            // The last span ends at the final byte, so the remainder of an uneven split is not
            // lost.
            int end = i == 2 ? whole.length - 1 : (i + 1) * third - 1;
            playlist.append("#EXTINF:1.0,\nts0.ts?range=").append(i * third).append('-').append(end).append('\n');
        }
        Files.writeString(dir.resolve("ranges.m3u8"), playlist + "#EXT-X-ENDLIST\n");
        // The joined download must equal ts0.ts byte for byte.
        assertArrayEquals(whole, Files.readAllBytes(DownloadHelper.download(server.url("ranges.m3u8"), "hls_ranges").toPath()));
        File file = DownloadHelper.download(server.url("single.m3u8"), "hls_single");
        assertArrayEquals(Files.readAllBytes(dir.resolve("single.ts")), Files.readAllBytes(file.toPath()));
    }

    @Test
    void aWrongKeyEndsInDecryptFailException() throws Exception {
        Path tempDir = Files.createDirectories(Folders.ROOT.resolve("wrong-key"));
        // Zero key and zero IV, so decryption fails.
        M3u8XKey wrongKey = new M3u8XKey().setMethod("AES-128").setKeyByte(new byte[16]).setIvByte(new byte[16]);
        SingleDownloader downloader = new SingleDownloader(tempDir.toString(), "seg", RequestParam.newInstance(server.url("enc0.ts")),
                null, wrongKey, null, new ProgressBar(1), null, null);
        assertThrows(DecryptFailException.class, downloader::download);
        M3u8XKey rightKey = new M3u8XKey().setMethod("AES-128").setKeyByte(key)
                .setIvByte(MyStrUtil.hexStringToByteArray("00112233445566778899aabbccddeeff"));
        File decrypted = new SingleDownloader(tempDir.toString(), "seg2", RequestParam.newInstance(server.url("enc0.ts")),
                null, rightKey, null, new ProgressBar(1), null, null).download();
        assertEquals((byte) 0x47, Files.readAllBytes(decrypted.toPath())[0], "a TS sync byte after decryption");
        DownloadContext context = DownloadHelper.createDownloadContext(DownloadHelper.createVideoInfoByUrl(server.url("enc-wrong.m3u8"), "hls_wrong"), null);
        // With one try, the DecryptFailException from that try must reach the caller rather than a
        // null result.
        assertThrows(DecryptFailException.class, () -> DownloadHelper.downloadWithRetry(context, 1), "the last try's failure, not null");
    }

    @Test
    void aSegmentServedAsAnImageIsMarkedInvalid() throws Exception {
        Path tempDir = Files.createDirectories(Folders.ROOT.resolve("image-segment"));
        // The item is typed as video so the downloaded bytes are checked as a video segment.
        File segment = new SingleDownloader(tempDir.toString(), "img", RequestParam.newInstance(server.url("tiny.jpg")), null, null, null,
                new ProgressBar(1), new VideoInfoItem().setFileTypeEnum(FileTypeEnum.video), null).download();
        byte[] content = Files.readAllBytes(segment.toPath());
        // The first four bytes are overwritten with -1 as a mark, and the next line shows the
        // length is unchanged.
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, Arrays.copyOf(content, 4));
        assertEquals("not a video segment".length(), content.length);
    }

    @Test
    void oneFailedSegmentCountsOnceAgainstTheTolerance() {
        // Slows every response; the finally block resets it so the class's other tests run at full
        // speed.
        server.chunkDelayMillis = 150;
        try {
            DownloadContext context = DownloadHelper.createDownloadContext(DownloadHelper.createVideoInfoByUrl(server.url("gap.m3u8"), "hls_gap"), null);
            context.setLeaveWhenDownloadFailCount(2);
            // Calling M3u8Downloader directly skips the retry layer, so the ExecutionException and
            // its FileNotFoundException cause for missing.ts surface as they are.
            ExecutionException thrown = assertThrows(ExecutionException.class, new M3u8Downloader(context)::download);
            assertInstanceOf(FileNotFoundException.class, thrown.getCause());
        } finally {
            server.chunkDelayMillis = 0;
        }
    }

    @Test
    void aVariantRefusedWithTheConfiguredHeadersIsFetchedWithout() {
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("strict-master.m3u8"), "hls_strict");
        // The header that the strict.m3u8 handler refuses.
        videoInfo.getDownloadConfig().setHeaders(Map.of("X-Token", "1"));
        File file = DownloadHelper.download(videoInfo);
        // The master URL stays recorded after the variant is fetched without the header.
        assertEquals(server.url("strict-master.m3u8"), videoInfo.getM3u8MasterUrl(), "what the ffmpeg retry would start from");
        assertEquals("320,240", Media.videoSize(file.toPath()));
        assertEquals(3.0, Media.duration(file.toPath()), 0.3);
    }
}
