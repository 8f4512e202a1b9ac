/*
 * Static HTTP helpers built on one redirect-following connect method. The page, byte and file
 * methods all read the whole body into memory through readBody, while getContentLength reads only
 * headers. Every request passes checkStatus first, so a status of 400 or above fails with
 * IOException unless a 403 is allowed. Every connection opened here is disconnected in a finally
 * block, and Lombok's SneakyThrows lets checked exceptions leave methods that don't declare them.
 */
package com.obdavex.common.net;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ReUtil;
import com.obdavex.common.exceptions.CanNotfindLengthException;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP over HttpURLConnection: redirects are followed by hand, so the final address is known.
 */
public class NetService {
    /**
     * After ten followed redirects, the eleventh reply is returned as it is, even if it is another
     * redirect.
     */
    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Connects and follows redirects; the final address is written back into requestParam. The reply
     * status is not checked.
     */
    @SneakyThrows
    public static HttpURLConnection connect(RequestParam requestParam) {
        for (int i = 0; ; i++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(requestParam.getUrl()).openConnection();
            // Automatic redirects are off so that each hop's Location can be read and the URL in
            // requestParam updated.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setRequestMethod(requestParam.getRequestMethod());
            // Headers are sent again on every hop, including any Referer added on an earlier hop.
            requestParam.getHeaders().forEach(conn::setRequestProperty);
            int status = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            // A non-3xx reply, a 3xx reply without Location, or reaching the hop limit ends the
            // loop, and the connection is returned still open to the caller.
            if (status / 100 != 3 || location == null || i >= MAX_REDIRECTS) {
                return conn;
            }
            conn.disconnect();
            String previous = requestParam.getUrl();
            requestParam.setUrl(new URL(new URL(previous), location).toString());
            if (requestParam.isReDirectAddReferer()) {
                // addHeader replaces any earlier Referer, so it always names the address just
                // left.
                requestParam.addHeader("Referer", previous);
            }
        }
    }

    public static String getPage(String url) throws IOException {
        return getPage(url, null);
    }

    public static String getPage(String url, Map<String, String> headers) throws IOException {
        return getPage(RequestParam.newInstance(url).setHeaders(headers));
    }

    /**
     * The body as UTF-8 text; an error status fails, except 403 where the request allows it.
     */
    public static String getPage(RequestParam requestParam) throws IOException {
        // Decodes the body as UTF-8, whatever charset the reply declares.
        return new String(readBody(requestParam), StandardCharsets.UTF_8);
    }

    public static byte[] downloadBytes(String url, Map<String, String> headers) {
        return readBody(RequestParam.newInstance(url).setHeaders(headers));
    }

    public static File downloadFile(String url, String outPath) {
        return downloadFile(RequestParam.newInstance(url), outPath);
    }

    @SneakyThrows
    public static File downloadFile(RequestParam requestParam, String outPath) {
        File file = new File(outPath);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The whole body is read before anything is written; if reading fails, an empty file
            // is left at outPath.
            out.write(readBody(requestParam));
        }
        return file;
    }

    /**
     * Never null: an empty string when the reply names no type.
     */
    public static String getContentType(HttpURLConnection conn) {
        String contentType = conn.getContentType();
        return contentType == null ? "" : contentType;
    }

    /**
     * The whole length of the resource: from Content-Range when the reply is partial, else from
     * Content-Length.
     */
    @SneakyThrows
    public static long getContentLength(RequestParam requestParam) {
        HttpURLConnection conn = connect(requestParam);
        try {
            checkStatus(conn, requestParam);
            String contentRange = conn.getHeaderField("Content-Range");
            // Takes the digits after the slash, so "bytes 0-0/5242880" gives 5242880; a "*" total
            // falls through to Content-Length.
            String total = contentRange == null ? null : ReUtil.getGroup1("/(\\d+)", contentRange);
            if (total != null) {
                return Long.parseLong(total);
            }
            long length = conn.getContentLengthLong();
            // HttpURLConnection reports -1 when Content-Length is missing or can't be parsed.
            if (length < 0) {
                throw new CanNotfindLengthException("no length for " + requestParam.getUrl());
            }
            return length;
        } finally {
            conn.disconnect();
        }
    }

    @SneakyThrows
    private static byte[] readBody(RequestParam requestParam) {
        HttpURLConnection conn = connect(requestParam);
        try {
            checkStatus(conn, requestParam);
            // A status of 400 or above can only reach here as an allowed 403; its body comes from
            // the error stream, which may be null.
            InputStream input = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // A missing stream gives an empty array, never null.
            return input == null ? new byte[0] : IoUtil.readBytes(input);
        } finally {
            conn.disconnect();
        }
    }

    private static void checkStatus(HttpURLConnection conn, RequestParam requestParam) throws IOException {
        int status = conn.getResponseCode();
        // Redirect and success codes pass, and 403 passes only when the request allows it.
        if (status >= 400 && !(status == 403 && requestParam.isAllow403())) {
            throw new IOException("HTTP " + status + " for " + requestParam.getUrl());
        }
    }
}
