/*
 * Runs an HTTP server on an ephemeral loopback port that serves files under a root folder.
 * serveFile maps the request path to a file and applies a byte range when one is asked for. send
 * then writes the body in 64 KiB chunks, with an optional delay before each chunk to imitate a
 * slow link. Tests can hook custom handlers onto paths, count how many Range-header requests
 * arrived, and tell ffmpeg's requests apart by User-Agent.
 */
package com.obdavex.downloader.support;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the files of a folder on 127.0.0.1, honouring a Range header and a "range=a-b" query;
 * paths can be given handlers of their own.
 */
public class TestServer implements AutoCloseable {
    /**
     * The end is optional, so "bytes=100-" means from byte 100 to the end of the file.
     */
    private static final Pattern RANGE = Pattern.compile("(\\d+)-(\\d+)?");
    private final HttpServer server;
    private final Path root;
    /**
     * Milliseconds to wait before each 64 KiB chunk of a file.
     */
    public volatile long chunkDelayMillis;
    /**
     * Counts only requests with a Range header, not ones using the "range=" query.
     */
    public final AtomicInteger rangeRequests = new AtomicInteger();

    public TestServer(Path root) throws IOException {
        this.root = root;
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a slow, delayed response run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serveFile);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void handle(String path, HttpHandler handler) {
        // HttpServer routes a request to the context with the longest matching prefix, so this
        // handler takes precedence over the file handler at "/".
        server.createContext("/" + path, handler);
    }

    public static String contentType(String name) {
        // A name with no dot gives index -1, so the whole name is looked up and usually falls back
        // to octet-stream.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        return Map.of("mp4", "video/mp4", "m3u8", "application/vnd.apple.mpegurl", "mpd", "application/dash+xml",
                "jpg", "image/jpeg", "mp3", "audio/mpeg", "m4a", "audio/mp4", "flv", "video/x-flv", "ts", "video/mp2t",
                "m4s", "video/iso.segment").getOrDefault(ext, "application/octet-stream");
    }

    /**
     * Whether the request comes from ffmpeg (its User-Agent starts with "Lavf"), not from the
     * library's own client.
     */
    public static boolean fromFfmpeg(HttpExchange exchange) {
        // String.valueOf turns a missing header into "null", which avoids a NullPointerException
        // and returns false.
        return String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Lavf");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        String query = exchange.getRequestURI().getQuery();
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        int status = 200;
        // When both a Range header and a query are given, the header is the one parsed.
        if (range != null || (query != null && query.startsWith("range="))) {
            Matcher matcher = RANGE.matcher(range != null ? range : query);
            matcher.find();
            int start = Integer.parseInt(matcher.group(1));
            // The end is clamped to the last byte: for a 1000-byte file, "bytes=900-1999" gives
            // end 999, a 100-byte slice and "bytes 900-999/1000".
            int end = matcher.group(2) == null ? body.length - 1 : Math.min(Integer.parseInt(matcher.group(2)), body.length - 1);
            // A query range returns the same slice but with status 200 and no Content-Range
            // header.
            if (range != null) {
                status = 206;
                rangeRequests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            }
            body = Arrays.copyOfRange(body, start, end + 1);
        }
        send(exchange, status, body);
    }

    /**
     * Sends the body in 64 KiB chunks, waiting chunkDelayMillis before each.
     */
    public void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // HttpServer reads a length of 0 as chunked encoding, so an empty body is announced with
        // -1, meaning no body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += 65536) {
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
                out.write(body, offset, Math.min(65536, body.length - offset));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the response is left cut short.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        }
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
