/*
 * Records a live fmp4 stream pushed over a WebSocket into a temp file, then remuxes that file into
 * the destination mp4 with ffmpeg. doDownload opens one connection per pass, and StreamListener
 * callbacks on HttpClient threads run the hello/quality/play exchange, append binary frames to the
 * shared output stream and count down that pass's latch when the session ends. The loop reconnects
 * after each ended session until cancel sets the stop flag or a callback records an error. Remux
 * runs only after the loop exits and the stream is closed, so ffmpeg reads a finished file.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.common.utils.UserAgentUtil;
import com.obdavex.downloader.context.DownloadContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fmp4s WebSocket livestream downloader.
 *
 * <p>Rewrites {@code fmp4s://} to {@code wss://}, negotiates the stream protocol, records the
 * binary fmp4 frames into a temp file and remuxes it with ffmpeg using {@code -ignore_editlist 1}.</p>
 */
public class Fmp4sWssLiveDownloader extends BaseDownloader {

    private static final Logger log = LoggerFactory.getLogger(Fmp4sWssLiveDownloader.class);

    /**
     * These fields are volatile because the listener callbacks read and write them from other
     * threads; sessionDone is replaced for each connection, so cancel and the callbacks reach the
     * current one.
     */
    private volatile WebSocket socket;
    private volatile boolean handshakeDone;
    private volatile Exception error;
    private volatile CountDownLatch sessionDone;
    private OutputStream out;
    private Path tmpFile;

    public Fmp4sWssLiveDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }

    @Override
    public long calFileSize() {
        return 0;
    }

    @Override
    protected List<File> doDownload() throws Exception {
        String url = videoInfoItem.getBaseUrl();
        if (url.startsWith("fmp4s://")) {
            url = "wss://" + url.substring("fmp4s://".length());
        }
        Files.createDirectories(Path.of(videoInfo.getTempDir()));
        tmpFile = Path.of(videoInfo.getTempDir(), videoInfo.getDownloadName() + ".tmp.mp4");
        out = new BufferedOutputStream(Files.newOutputStream(tmpFile));

        String userAgent = downloadConfig.getHeaders()
                .getOrDefault("User-Agent", UserAgentUtil.edgeUserAgent);
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();

        // A clean close or socket error only ends one pass, so the stream is reconnected and
        // appended to the same temp file; only a stop or a recorded error leaves the loop.
        while (!stopStatus.get() && error == null) {
            // Reset per connection so the new session's frames are dropped until its quality reply
            // arrives.
            handshakeDone = false;
            sessionDone = new CountDownLatch(1);
            try {
                socket = client.newWebSocketBuilder()
                        .header("User-Agent", userAgent)
                        .connectTimeout(Duration.ofSeconds(10))
                        .buildAsync(URI.create(url), new StreamListener())
                        .get(15, TimeUnit.SECONDS);

                // Polls once a second so a stop or error set elsewhere is noticed even if the
                // latch is never counted down.
                while (!stopStatus.get() && error == null
                        && !sessionDone.await(1, TimeUnit.SECONDS)) {
                }
            } catch (Exception e) {
                // Connect failures, including the 15 second timeout, are retried after a one
                // second pause unless cancelled.
                if (stopStatus.get()) {
                    break;
                }
                log.warn("VR websocket disconnected, retrying: {}", e.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    // The temp file is closed before the interrupt leaves the loop.
                    out.close();
                    throw interrupted;
                }
            } finally {
                // Runs after every pass, so a session ended by stop or error is closed before
                // reconnecting or leaving.
                closeSocket();
            }
        }
        try {
            out.close();
        } catch (Exception ignore) {
        }
        // 会话中记录的错误在重混流之前抛出
        if (error != null) {
            throw error;
        }
        remux();
        return null;
    }

    /** Remux the recorded temp fmp4 into mp4 with {@code -ignore_editlist 1}. */
    private void remux() throws Exception {
        // A missing or zero-byte recording fails here instead of running ffmpeg on nothing.
        if (tmpFile == null || !Files.exists(tmpFile) || Files.size(tmpFile) == 0) {
            throw new IllegalStateException("VR websocket recording is empty");
        }
        File dest = new File(videoInfo.getDestFullFileName());
        // Stream copy without re-encoding; -y overwrites an existing destination file.
        String[] cmd = {FfmpegUtil.getFfmpegPath(), "-y", "-ignore_editlist", "1",
                "-i", tmpFile.toAbsolutePath().toString(), "-c", "copy", dest.getAbsolutePath()};
        // 等待 ffmpeg 重混流写完文件
        ProcessUtil.runCmd(cmd);
        // Reached only when runCmd returns without throwing.
        Files.deleteIfExists(tmpFile);
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.sendClose(WebSocket.NORMAL_CLOSURE, "stop");
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void cancel() {
        stopStatus.set(true);
        closeSocket();
        // Counting down lets the waiting loop return at once rather than after its next one second
        // poll.
        if (sessionDone != null) {
            sessionDone.countDown();
        }
    }

    @Override
    protected File doAfter(List<File> fileList) {
        return new File(videoInfo.getDestFullFileName());
    }

    private class StreamListener implements WebSocket.Listener {

        @Override
        public void onOpen(WebSocket webSocket) {
            // Opens the exchange; the server's stream/qual reply is answered in onText.
            webSocket.sendText("{\"url\":\"stream/hello\",\"version\":\"0.0.1\"}", true);
            // The JDK WebSocket delivers messages only as they are requested, so every callback
            // asks for the next one or receiving stalls.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            try {
                JSONObject json = JSONUtil.parseObj(data.toString());
                // On the quality message, requests playback and enables recording of binary
                // frames.
                if ("stream/qual".equals(json.getStr("url"))) {
                    webSocket.sendText("{\"quality\":\"test\",\"url\":\"stream/play\",\"version\":\"0.0.1\"}", true);
                    handshakeDone = true;
                } else if ("ping".equals(json.getStr("message"))) {
                    // A recorded error ends the outer loop with no reconnect and is thrown after
                    // it.
                    error = new IllegalStateException("VR websocket server is not ready");
                    sessionDone.countDown();
                }
            } catch (Exception ignore) {
            }
            // Unparseable text falls through here too, so the next message is still requested.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            if (handshakeDone && !stopStatus.get()) {
                // Copies only the bytes between the buffer's position and limit.
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                try {
                    out.write(bytes);
                    if (progressBar != null) {
                        progressBar.appendDownloadSize(bytes.length);
                        // Each frame counts as one finished unit and adds its byte length to the
                        // size.
                        progressBar.incFinishCount();
                    }
                } catch (Exception e) {
                    // A write failure stops the download; this error is thrown once the loop
                    // exits.
                    error = e;
                    sessionDone.countDown();
                }
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            log.debug("VR websocket closed: {} {}", statusCode, reason);
            // Ending the session lets doDownload reconnect unless a stop or error is set.
            sessionDone.countDown();
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable t) {
            if (!stopStatus.get()) {
                log.warn("VR websocket error, will retry: {}", t.getMessage());
            }
            sessionDone.countDown();
        }
    }
}
