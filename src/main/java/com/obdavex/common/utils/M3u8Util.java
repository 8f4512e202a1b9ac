/*
 * Parses HLS text into models: parseM3u8File turns a media playlist into an M3u8File of segments,
 * and parserMasterM3u8Content maps a master playlist's variant and rendition URLs to their
 * attributes. Both walk the lines once, keep the last tag seen, and apply it to the next URI line.
 * Attribute lists go through parseAttributes, and every URI goes through resolveUrl, which calls
 * DownloadUtil.buildAbsoluteUrl. The range checks mark playlists whose segments are byte spans of
 * one file.
 */
package com.obdavex.common.utils;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import com.obdavex.common.model.M3u8File;
import com.obdavex.common.model.M3u8Info;
import com.obdavex.common.model.M3u8XKey;
import com.obdavex.common.model.M3u8XMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads HLS playlists.
 */
public class M3u8Util {
    /**
     * A byte range carried in a segment URL, such as "?range=0-1023"; the server answers with those
     * bytes of the file.
     */
    public static final String rangeUrlPattern = "[?&]range=\\d+-\\d+";

    /**
     * The name is upper-case letters, digits and dashes; the value is either a whole quoted
     * string, so commas inside it stay (NAME="en, main"), or text up to the next comma.
     */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    public static M3u8File parseM3u8File(String content) {
        return parseM3u8File(null, content);
    }

    /**
     * Reads a media playlist, resolving segment, key and map URIs against its URL. A key or map
     * holds for the segments after it until the next one (a key with METHOD=NONE clears it). Text
     * that is no media playlist gives an empty segment list.
     */
    public static M3u8File parseM3u8File(String m3u8Url, String content) {
        M3u8File m3u8File = new M3u8File();
        // Without any #EXTINF there are no segments to read, so a master playlist or non-HLS text
        // returns the empty M3u8File at once.
        if (StrUtil.isBlank(content) || !content.contains("#EXTINF")) {
            return m3u8File;
        }
        // Tag state carried between lines: the current key and map apply to every later segment
        // until replaced, and duration is set by #EXTINF and consumed by the next URI line.
        M3u8XKey xKey = null;
        M3u8XMap xMap = null;
        Double duration = null;
        int mapIndex = 0;
        for (String line : StrUtil.splitTrim(content, '\n')) {
            if (line.startsWith("#EXTINF:")) {
                // substring(8) skips "#EXTINF:" and the duration is the text before the first
                // comma, so "#EXTINF:9.5,title" gives 9.5; a non-numeric duration throws
                // NumberFormatException.
                duration = Double.parseDouble(StrUtil.subBefore(line.substring(8), ",", false).trim());
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> attributes = parseAttributes(line);
                // METHOD=NONE sets the key to null so later segments carry no key; the IV stays as
                // written, such as "0x01".
                xKey = "NONE".equals(attributes.get("METHOD")) ? null : new M3u8XKey()
                        .setMethod(attributes.get("METHOD"))
                        .setUri(resolveUrl(m3u8Url, attributes.get("URI")))
                        .setIv(attributes.get("IV"));
            } else if (line.startsWith("#EXT-X-MAP:")) {
                // mapIndex numbers the maps in playlist order, 0 for the first and 1 for the next,
                // so each segment's map says which init section it belongs to.
                xMap = new M3u8XMap().setUri(resolveUrl(m3u8Url, parseAttributes(line).get("URI"))).setIndex(mapIndex++);
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                m3u8File.setHasEnd(true);
            } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                m3u8File.setPlayListType(line.substring(21).trim());
            } else if (!line.startsWith("#") && duration != null) {
                m3u8File.getExtInfoList().add(new M3u8Info().setUrl(resolveUrl(m3u8Url, line))
                        .setDuration(duration).setXKey(xKey).setXMap(xMap));
                duration = null;
            }
        }
        // Range type holds when the text has #EXT-X-BYTERANGE, or when the first segment URL
        // carries "range=a-b", such as "v.ts?range=0-99".
        m3u8File.setRangeType(checkIsRangeType(content)
                || (!m3u8File.getExtInfoList().isEmpty() && checkIsRangeUrl(m3u8File.getExtInfoList().get(0).getUrl())));
        return m3u8File;
    }

    /**
     * Reads a master playlist: each variant URL maps to its #EXT-X-STREAM-INF attributes, and each
     * #EXT-X-MEDIA URI to its attributes (TYPE among them, URI made absolute). Empty for a media
     * playlist.
     */
    public static Map<String, Map<String, String>> parserMasterM3u8Content(String m3u8Url, String content) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        if (StrUtil.isBlank(content)) {
            return result;
        }
        Map<String, String> variant = null;
        for (String line : StrUtil.splitTrim(content, '\n')) {
            // The attributes are held until the next URI line, which is the variant's playlist
            // URL.
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                variant = parseAttributes(line);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = parseAttributes(line);
                // Renditions with no URI play from the variant itself and are left out; the
                // absolute URI replaces the relative one in the map and also becomes the key.
                if (media.get("URI") != null) {
                    media.put("URI", resolveUrl(m3u8Url, media.get("URI")));
                    result.put(media.get("URI"), media);
                }
            } else if (!line.startsWith("#") && variant != null) {
                // The variant URL is resolved before being used as the key, and clearing variant
                // stops a later stray line from reusing the same attributes.
                result.put(resolveUrl(m3u8Url, line), variant);
                variant = null;
            }
        }
        return result;
    }

    /**
     * "1280x720" gives 921600; a missing or unreadable value gives 0.
     */
    public static long calResolutionValue(String resolution) {
        // A null resolution becomes "" so the split gives no parts; isNumeric rejects signs and
        // decimals, so "1280x720.5" and "-1x720" give 0.
        String[] parts = StrUtil.splitToArray(StrUtil.nullToEmpty(resolution), 'x');
        if (parts.length != 2 || !StrUtil.isNumeric(parts[0]) || !StrUtil.isNumeric(parts[1])) {
            return 0;
        }
        return Long.parseLong(parts[0]) * Long.parseLong(parts[1]);
    }

    /**
     * A playlist whose segments are #EXT-X-BYTERANGE parts of one file.
     */
    public static boolean checkIsRangeType(String content) {
        return content != null && content.contains("#EXT-X-BYTERANGE");
    }

    public static boolean checkIsRangeUrl(String url) {
        return url != null && ReUtil.contains(rangeUrlPattern, url);
    }

    private static Map<String, String> parseAttributes(String line) {
        Map<String, String> attributes = new LinkedHashMap<>();
        // Attributes are read from the text after the first colon, so the tag name is never taken
        // for a key.
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(StrUtil.subAfter(line, ":", false));
        while (matcher.find()) {
            // unWrap drops the surrounding quotes only when both are present, so URI="init.mp4"
            // gives init.mp4 and BANDWIDTH=1000 gives 1000.
            attributes.put(matcher.group(1), StrUtil.unWrap(matcher.group(2), '"'));
        }
        return attributes;
    }

    /**
     * Resolves uri against the playlist URL; one with a scheme (http, data) or a 0x key is kept.
     */
    private static String resolveUrl(String m3u8Url, String uri) {
        // The scheme test matches a leading "name:", such as "http:" or "data:", so absolute URIs
        // stay as they are; a null playlist URL leaves every URI unresolved.
        if (uri == null || m3u8Url == null || uri.startsWith("0x") || ReUtil.contains("^[a-zA-Z][a-zA-Z0-9+.-]*:", uri)) {
            return uri;
        }
        return DownloadUtil.buildAbsoluteUrl(m3u8Url, uri);
    }
}
