/*
 * Builds two request pieces as plain strings: an inclusive byte Range header value, and an
 * absolute URL from a base URL and a reference such as a playlist segment path.
 */
package com.obdavex.common.utils;

import lombok.SneakyThrows;

import java.net.URL;

public class DownloadUtil {
    /**
     * An inclusive HTTP Range value: (0, 10) gives "bytes=0-10".
     */
    public static String buildRangeStr(long start, long end) {
        return "bytes=" + start + "-" + end;
    }

    /**
     * Resolves a relative URL against a base one, as a browser does.
     */
    @SneakyThrows
    public static String buildAbsoluteUrl(String baseUrl, String url) {
        return new URL(new URL(baseUrl), url).toString();
    }
}
