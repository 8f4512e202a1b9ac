/*
 * Records a live M3U8 stream into a single file. It repeatedly fetches the playlist, optionally
 * rewrites its text, parses it, and appends each segment and init map it has not yet written, in
 * playlist order. doDownload loops on fetchAndDownloadOnce until it returns false. That happens on
 * an empty playlist, no segments, the end-list marker, a non-200 response, an exception or
 * cancellation. downloadedUrls and bos are shared across passes, and bos is set only while
 * doDownload's loop runs.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.common.model.M3u8File;
import com.obdavex.common.model.M3u8Info;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.M3u8Util;
import com.obdavex.downloader.context.DownloadContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.brotli.dec.BrotliInputStream;

public class M3u8LiveDownloader extends BaseDownloader {

    /**
     * Wait after a pass that wrote nothing new; STOP_POLL_MS sets how quickly that wait notices a
     * stop.
     */
    private static final long IDLE_SLEEP_MS = 10000L;
    private static final long STOP_POLL_MS = 200L;

    private final String m3u8Url;
    /**
     * Segment and init-map URLs already written; never cleared, so a URL repeated across playlist
     * refreshes is appended once.
     */
    private final Set<String> downloadedUrls = new LinkedHashSet<>();
    /**
     * Volatile because cancel may clear it from another thread while the loop reads it.
     */
    private volatile boolean running;
    private BufferedOutputStream bos;

    public M3u8LiveDownloader(DownloadContext downloadContext) {
        super(downloadContext);
        this.m3u8Url = videoInfoItem.getBaseUrl();
    }

    @Override
    public long calFileSize() {
        // A live stream has no known total length, so zero is reported.
        return 0;
    }

    @Override
    protected List<File> doDownload() throws Exception {
        Files.createDirectories(Path.of(videoInfo.getTempDir()));
        Files.createDirectories(Path.of(videoInfo.getDestDir()));

        File outputFile = new File(videoInfo.getDestFullFileName());
        if (!outputFile.exists() && !outputFile.createNewFile()) {
            throw new IllegalStateException("Failed to create output file: " + outputFile.getAbsolutePath());
        }

        running = true;
        logger.info("M3U8 live downloader started, url={}", m3u8Url);
        // Append mode, so an existing file at this path is extended rather than truncated.
        try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile, true);
                BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream)) {
            bos = outputStream;
            // Each call handles one playlist fetch; the empty body is intentional, since all work
            // happens in the condition.
            while (isActive() && fetchAndDownloadOnce()) {
            }
            outputStream.flush();
        } finally {
            // Cleared in finally so isActive reports false once the stream is closed.
            running = false;
            bos = null;
        }
        logger.info("M3U8 live downloader finished, url={}", m3u8Url);
        // Data is written straight to the destination, and doAfter returns that file instead.
        return null;
    }

    private boolean fetchAndDownloadOnce() {
        try {
            String m3u8Content = fetchPlaylist();
            if (StrUtil.isBlank(m3u8Content)) {
                logger.warn("Empty M3U8 playlist, stop live download");
                return false;
            }

            // Optional hook that rewrites the raw playlist text before parsing.
            if (videoInfo.getM3u8ContentTransfer() != null) {
                m3u8Content = videoInfo.getM3u8ContentTransfer().apply(m3u8Content);
            }

            M3u8File m3u8File = M3u8Util.parseM3u8File(m3u8Url, m3u8Content);
            if (m3u8File == null || CollUtil.isEmpty(m3u8File.getExtInfoList())) {
                logger.info("M3U8 playlist has no segments, stream ended");
                return false;
            }

            boolean didDownload = false;
            for (M3u8Info m3u8Info : m3u8File.getExtInfoList()) {
                if (!isActive()) {
                    return false;
                }
                // The init map is written before the first segment that references it; a failed
                // map write ends the download.
                if (!writeInitMapIfNeeded(m3u8Info)) {
                    return false;
                }

                String segmentUrl = m3u8Info.getUrl();
                // add returns false for a URL seen in an earlier pass, so refreshed playlists only
                // contribute new segments.
                if (StrUtil.isBlank(segmentUrl) || !downloadedUrls.add(segmentUrl)) {
                    continue;
                }

                logger.debug("download segment: {}", segmentUrl);
                if (!writeUrl(segmentUrl)) {
                    return false;
                }
                didDownload = true;
                progressBar.incFinishCount();
            }

            // Checked after writing, so segments listed alongside the end marker are still saved.
            if (m3u8File.isHasEnd()) {
                logger.info("M3U8 playlist reached EXT-X-ENDLIST");
                return false;
            }
            // A pass with no new segments waits up to ten seconds before refetching. A pass that
            // wrote something refetches immediately.
            if (!didDownload) {
                sleepWhileActive(IDLE_SLEEP_MS);
            }
            return isActive();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            logger.error("Error during live playlist fetch: {}", e.getMessage(), e);
            return false;
        }
    }

    private String fetchPlaylist() throws Exception {
        RequestParam requestParam = buildPublicRequestParam();
        requestParam.setUrl(m3u8Url);
        requestParam.setAllow403(true);
        return NetService.getPage(requestParam);
    }

    private boolean writeInitMapIfNeeded(M3u8Info m3u8Info) throws Exception {
        if (m3u8Info.getXMap() == null || StrUtil.isBlank(m3u8Info.getXMap().getUri())) {
            return true;
        }
        String mapUri = m3u8Info.getXMap().getUri();
        // The map is shared by many segments, so it is written only the first time its URI
        // appears.
        if (!downloadedUrls.add(mapUri)) {
            return true;
        }
        logger.debug("download init map: {}", mapUri);
        return writeUrl(mapUri);
    }

    private boolean writeUrl(String url) throws Exception {
        RequestParam requestParam = buildPublicRequestParam();
        requestParam.setUrl(url);

        HttpURLConnection conn = null;
        InputStream inn = null;
        try {
            conn = NetService.connect(requestParam);
            int status = conn.getResponseCode();
            // Any status other than 200, including 206, stops the whole live download rather than
            // skipping this segment.
            if (status != 200) {
                logger.warn("HTTP {} for {}, stop live download", status, url);
                return false;
            }

            inn = wrapStream(conn);
            byte[] buffer = new byte[10240];
            int downloadedFileSize = 0;
            int lenRead;
            while ((lenRead = inn.read(buffer)) > 0) {
                // Checked per buffer, so a cancel can leave a segment partly written to the file.
                if (!isActive()) {
                    return false;
                }
                bos.write(buffer, 0, lenRead);
                downloadedFileSize += lenRead;
                appendDownloadSize(lenRead);
                limitRate(lenRead);
                // For live items, progress advances about once per MiB in addition to the
                // per-segment increment. For example, a 3.5 MiB segment adds roughly three extra
                // counts. Bytes past the threshold are dropped at reset.
                if (videoInfoItem.isLive() && downloadedFileSize > 1024 * 1024) {
                    progressBar.incFinishCount();
                    downloadedFileSize = 0;
                }
            }
            // Flushed per segment so the file holds every completed segment even if a later one
            // fails.
            bos.flush();
            return true;
        } finally {
            if (inn != null) {
                inn.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private InputStream wrapStream(HttpURLConnection conn) throws Exception {
        String contentEncoding = conn.getContentEncoding();
        InputStream inn = conn.getInputStream();
        if (contentEncoding == null) {
            return inn;
        }
        // Matches exact lowercase values only; any other encoding returns the raw stream.
        if ("zstd".equals(contentEncoding)) {
            return new ZstdCompressorInputStream(inn);
        } else if ("gzip".equals(contentEncoding)) {
            return new GZIPInputStream(inn);
        } else if ("br".equals(contentEncoding)) {
            return new BrotliInputStream(inn);
        }
        return inn;
    }

    private boolean isActive() {
        // Combines this class's flag, the base downloader's running state and the shared cancel
        // flag.
        return running && isRunning() && !cancelStatus.get();
    }

    private void sleepWhileActive(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        // The wait can overshoot the deadline by up to one STOP_POLL_MS step.
        while (isActive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(STOP_POLL_MS);
        }
    }

    protected void appendDownloadSize(int downloadSize) {
        progressBar.appendDownloadSize(downloadSize);
    }

    @Override
    public void cancel() {
        // Cleared first so the download loop stops even before the base cancel completes.
        running = false;
        super.cancel();
    }

    @Override
    protected File doAfter(List<File> fileList) {
        return new File(videoInfo.getDestFullFileName());
    }
}
