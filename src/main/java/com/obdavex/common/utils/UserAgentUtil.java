/*
 * Holds one fixed desktop browser User-Agent header value as a shared constant.
 */
package com.obdavex.common.utils;

public class UserAgentUtil {
    public static final String edgeUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 Edg/120.0.0.0";
}
