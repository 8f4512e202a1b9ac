/*
 * Gives the ffprobe command that FfmpegUtil runs, a bare name resolved through PATH by default.
 */
package com.obdavex.common.utils;

/**
 * ffprobe is taken from PATH unless the system property ffprobe.path names another.
 */
public class FfprobeUtil {
    public static String getFFprobePath() {
        return System.getProperty("ffprobe.path", "ffprobe");
    }
}
