/*
 * Locates the ffmpeg program and reads a media file's first video codec by running ffprobe through
 * ProcessUtil.runCmd. The single codec name is wrapped in a StreamMeta, and that StreamMeta is
 * held by a MediaMeta as its first video stream.
 */
package com.obdavex.common.utils;

import lombok.Data;

/**
 * ffmpeg is taken from PATH unless the system property ffmpeg.path names another.
 */
public class FfmpegUtil {
    public static String getFfmpegPath() {
        return System.getProperty("ffmpeg.path", "ffmpeg");
    }

    /**
     * Asks ffprobe for the codec of the file's first video stream.
     */
    public static MediaMeta extractMediaMeta(String path) throws Exception {
        // "-of csv=p=0" prints only the value with no section label, and trim drops the trailing
        // newline, so the string is the bare codec name; a non-zero exit arrives as
        // SubProcessExecutionException from runCmd.
        String codec = ProcessUtil.runCmd(FfprobeUtil.getFFprobePath(), "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=codec_name", "-of", "csv=p=0", path).trim();
        StreamMeta streamMeta = new StreamMeta();
        streamMeta.setPackageFormat(codec);
        MediaMeta mediaMeta = new MediaMeta();
        mediaMeta.setFirstVideoStream(streamMeta);
        return mediaMeta;
    }

    @Data
    public static class MediaMeta {
        private StreamMeta firstVideoStream;
    }

    @Data
    public static class StreamMeta {
        /**
         * The codec name, such as h264 or png.
         */
        private String packageFormat;
    }
}
