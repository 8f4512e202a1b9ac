/*
 * Gives the yt-dlp command to run, a bare name resolved through PATH unless ytdlp.path is set.
 */
package com.obdavex.common.utils;

/**
 * yt-dlp is taken from PATH unless the system property ytdlp.path names another.
 */
public class YtDlpHelper {
    public static String getYtDlpPath() {
        return System.getProperty("ytdlp.path", "yt-dlp");
    }
}
