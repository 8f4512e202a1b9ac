/*
 * Runs DownloadHelper against ordinary files served by a local TestServer. It covers a ranged
 * download over several connections, a download over one connection, text items saved as Markdown,
 * cancelling a download and estimating its size. setUp writes one seeded random file of 3 MiB plus
 * 12345 bytes into a fresh folder and serves that folder. Every test shares this server and its
 * rangeRequests counter, so each test counts range requests as the difference from a value read
 * before its own download. The cancel test raises the server's chunk delay and must reset it,
 * because the other tests use the same server.
 */
package com.obdavex.downloader;

import com.obdavex.common.enums.DownloadEventEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.donwloader.DownloadHelper;
import com.obdavex.downloader.donwloader.NoRangeDownloader;
import com.obdavex.downloader.donwloader.RangeDownloader;
import com.obdavex.downloader.donwloader.RangeLengthOffset;
import com.obdavex.downloader.observer.DownloadListener;
import com.obdavex.downloader.progress.ProgressBar;
import com.obdavex.downloader.progress.ProgressListener;
import com.obdavex.downloader.support.Folders;
import com.obdavex.downloader.support.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * J2: a plain file, ranged and whole; J3: text and markdown; J15: cancelling a ranged download.
 */
class PlainDownloadTest {
    static Path dir;
    static TestServer server;
    static byte[] data;

    @BeforeAll
    static void setUp() throws Exception {
        dir = Folders.newDir("plain");
        // The size is not a whole number of MiB. Split per MiB it gives four ranges, the last one
        // 12345 bytes long, and the size test expects the total rounded up to 4 MiB.
        data = new byte[3 * 1024 * 1024 + 12345];
        // The fixed seed 7 gives the same content on every run, so byte comparisons repeat
        // exactly.
        new Random(7).nextBytes(data);
        Files.write(dir.resolve("data.bin"), data);
        server = new TestServer(dir);
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    @Test
    void rangedDownloadIsByteIdenticalAndReportsProgress() throws Exception {
        AtomicInteger notified = new AtomicInteger();
        int before = server.rangeRequests.get();
        // The title is kept as given, brackets and space included, and the extension comes from
        // the URL, so the file is 'ranged [1].bin' in the downloads folder.
        File file = DownloadHelper.download(server.url("data.bin"), "ranged [1]", new ProgressListener() {
            @Override
            public void onNotify(ProgressBar progressBar) {
                notified.incrementAndGet();
            }
        });
        assertEquals(Folders.downloads().resolve("ranged [1].bin").toFile(), file);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The body spans four 1 MiB pieces, so at least four range requests must have been made;
        // '>=' rather than '==' tolerates extra requests.
        assertTrue(server.rangeRequests.get() - before >= 4, "one request per MiB");
        assertTrue(notified.get() >= 4);
    }

    @Test
    void oneConnectionFetchesTheWholeFileAndObserversHearTheEvents() throws Exception {
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("data.bin"), "whole");
        // A concurrency of 1 makes the helper pick NoRangeDownloader, and the range counter must
        // stay unchanged across the download.
        videoInfo.getDownloadConfig().setDownloadConcurrent(1);
        List<String> progress = new CopyOnWriteArrayList<>();
        DownloadContext context = DownloadHelper.createDownloadContext(videoInfo, new ProgressListener() {
            @Override
            public void onNotify(ProgressBar progressBar) {
                progress.add(progressBar.getDisplayText() + " " + progressBar.getPercentage());
            }
        });
        List<DownloadEventEnum> events = new CopyOnWriteArrayList<>();
        context.getDownloadObserver().register((DownloadListener) (event, ctx) -> events.add(event));
        int before = server.rangeRequests.get();
        File file = DownloadHelper.downloadWithRetry(context);
        assertInstanceOf(NoRangeDownloader.class, context.getDownloader());
        assertEquals(before, server.rangeRequests.get());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The observer must hear exactly ALL_ING and then ALL_END, in that order.
        assertEquals(List.of(DownloadEventEnum.ALL_ING, DownloadEventEnum.ALL_END), events);
        // The progress listener is called once, with the finished bar: one of one piece and a
        // percentage of 1.0.
        assertEquals(List.of("1/1 1.0"), progress);
    }

    @Test
    void rangesCoverAOneByteBodyButNoneOfAnEmptyOne() {
        // The second argument acts as the last byte index. A value of 0 yields the single range
        // bytes=0-0 and then stops, while -1, an empty body, yields no range at all.
        RangeLengthOffset oneByte = new RangeLengthOffset(true, 0);
        assertTrue(oneByte.hasNext());
        assertEquals("bytes=0-0", oneByte.getRangeStr());
        assertFalse(oneByte.hasNext());
        assertFalse(new RangeLengthOffset(true, -1).hasNext());
    }

    @Test
    void textIsSavedAsMarkdownInsideDestDirOnly() throws Exception {
        File file = DownloadHelper.download(textItem("notes", "# Notes\nbody"));
        assertEquals(Folders.downloads().resolve("notes.md").toFile(), file);
        assertEquals("# Notes\nbody", Files.readString(file.toPath()));
        // The title '../escaped' would name a file outside the downloads folder. The download must
        // throw IOException and write nothing at the place it points to under Folders.ROOT.
        assertThrows(IOException.class, () -> DownloadHelper.download(textItem("../escaped", "x")));
        assertFalse(Files.exists(Folders.ROOT.resolve("escaped.md")));
    }

    @Test
    void textWithoutContentFetchesItsUrlWhole() throws Exception {
        Files.writeString(dir.resolve("readme.md"), "remote text");
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("readme.md"), "remote");
        // A MARKDOWN item without text content makes the download fetch the URL's body whole and
        // save it under the title with the .md extension.
        videoInfo.getSelectedVideoInfoItem().setVideoQualityEnum(VideoQualityEnum.MARKDOWN);
        File file = DownloadHelper.download(videoInfo);
        assertEquals("remote text", Files.readString(file.toPath()));
        assertEquals("remote.md", file.getName());
    }

    @Test
    void cancelStopsARunningRangedDownload() throws Exception {
        // A 100 ms delay per chunk keeps the ranged download running long enough to cancel it
        // midway. The finally block restores 0 for the other tests that share the server.
        server.chunkDelayMillis = 100;
        try {
            VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("data.bin"), "cancelled");
            DownloadContext context = DownloadHelper.createDownloadContext(videoInfo, null);
            CompletableFuture<File> result = CompletableFuture.supplyAsync(() -> DownloadHelper.downloadWithRetry(context));
            // Polls until the progress bar exists and has counted some bytes, so cancel hits a
            // running download rather than one not yet started.
            while (context.getProgressBar() == null || context.getProgressBar().getDownloadedSize() == 0) {
                Thread.sleep(20);
            }
            long start = System.nanoTime();
            context.getDownloader().cancel();
            // The assertion lets cancel wait for the workers to stop, but not for the slowed
            // transfer to finish.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(4), "cancel waits for the stop only");
            // The async task must fail with an InterruptedException as its cause, and no partial
            // cancelled.bin may be left in the downloads folder.
            ExecutionException thrown = assertThrows(ExecutionException.class, () -> result.get(10, TimeUnit.SECONDS));
            assertInstanceOf(InterruptedException.class, thrown.getCause());
            assertFalse(Files.exists(Folders.downloads().resolve("cancelled.bin")));
        } finally {
            server.chunkDelayMillis = 0;
        }
    }

    /**
     * Builds a one-item VideoInfo whose item is TEXT with inline content and no URL, titled as
     * given.
     */
    private static VideoInfo textItem(String title, String text) {
        VideoInfoItem item = new VideoInfoItem().setVideoQualityEnum(VideoQualityEnum.TEXT).setTextContent(text);
        return new VideoInfo().setTitle(title).setVideoInfoItemList(List.of(item));
    }

    @Test
    void sizeIsEstimatedInWholeMebibytes() {
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(server.url("data.bin"), "size");
        long size = DownloadHelper.getSize(DownloadHelper.createDownloadContext(videoInfo, null));
        // data.bin is 3 MiB plus 12345 bytes, and the estimate rounds up to whole mebibytes: 4 ×
        // 1024 × 1024.
        assertEquals(4L * 1024 * 1024, size);
    }
}
