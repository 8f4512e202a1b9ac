/*
 * Derives parts of URLs and finds download file names. getBaseUrl and getHostUrl cut a URL down to
 * its folder or its origin, and processUrlRelativePath normalises dot segments. A file name comes
 * from a Content-Disposition header first, else from the last path segment of the URL.
 */
package com.obdavex.common.utils;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class MyUrlUtil {

    /**
     * The URL up to the last "/" of its path: "http://h/a/b.mpd?x=1" gives "http://h/a/".
     */
    public static String getBaseUrl(String url) {
        // The query is cut first so a "/" inside it can't be taken as the end of the path; with no
        // "/" at all, lastIndexOf gives -1 and the result is "".
        String path = StrUtil.subBefore(url, "?", false);
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /**
     * Scheme, host and port with no trailing "/": "http://h:8080/a/b" gives "http://h:8080".
     */
    public static String getHostUrl(String url) {
        URL parsed = URLUtil.url(url);
        // getAuthority keeps the port when one is given and any user info too; a URL that does not
        // parse makes URLUtil.url throw.
        return parsed.getProtocol() + "://" + parsed.getAuthority();
    }

    /**
     * Removes "." and ".." path segments; a URL that does not parse is returned as it is.
     */
    public static String processUrlRelativePath(String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URI(url).normalize().toString();
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * The file name a Content-Disposition header gives, or null.
     */
    public static String extractFileNameFromHeaders(Map<String, List<String>> headerFields) {
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            // Header names are matched without regard to case, and a null value list is skipped.
            if (!"Content-Disposition".equalsIgnoreCase(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            for (String value : entry.getValue()) {
                // The RFC 5987 form such as filename*=UTF-8''na%C3%AFve.mp4 is percent-decoded and
                // wins over a plain filename in the same value.
                String encoded = ReUtil.getGroup1("filename\\*=[^']*''([^;]+)", value);
                if (encoded != null) {
                    return URLUtil.decode(encoded.trim(), StandardCharsets.UTF_8);
                }
                // The plain form, quoted or not, stops at the next quote or semicolon, so
                // filename="a.mp4"; size=1 gives a.mp4.
                String name = ReUtil.getGroup1("filename=\"?([^\";]+)\"?", value);
                if (name != null) {
                    return name.trim();
                }
            }
        }
        return null;
    }

    /**
     * The last path segment when it looks like a file name (it has an extension), else null.
     */
    public static String extractFileNameFromUrl(String url) {
        String name = parseFileNameFromUrl(url);
        // A name with no dot, such as "download" or "watch", gives null so the caller falls back
        // to another source.
        return name != null && name.contains(".") ? name : null;
    }

    /**
     * The last non-empty path segment, decoded, or null.
     */
    public static String parseFileNameFromUrl(String url) {
        try {
            String path = new URL(url).getPath();
            String name = StrUtil.subAfter(StrUtil.removeSuffix(path, "/"), "/", true);
            return StrUtil.isBlank(name) ? null : URLUtil.decode(name, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
