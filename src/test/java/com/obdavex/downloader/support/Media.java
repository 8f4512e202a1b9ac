/*
 * Builds ffmpeg command lines from mixed string and array arguments and runs them through
 * ProcessUtil.runCmd. It reads files back with ffprobe, trimming the CSV output into short strings
 * or numbers that tests can compare. testInputs supplies synthetic video and audio input arguments
 * to pass into ffmpeg.
 */
package com.obdavex.downloader.support;

import com.obdavex.common.utils.ProcessUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes media with ffmpeg and reads it back with ffprobe.
 */
public class Media {
    /**
     * ffmpeg's test pattern and a sine tone, both seconds long, as lavfi inputs.
     */
    public static String[] testInputs(int seconds, String size) {
        // Input 0 is the video pattern and input 1 the tone, so size takes ffmpeg's "WxH" form,
        // such as "320x240".
        return new String[]{"-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds};
    }

    /**
     * Runs ffmpeg with the arguments, which are strings or arrays of them; "@name" stands for
     * workDir/name.
     */
    public static void ffmpeg(Path workDir, Object... args) {
        // "-y" lets a test overwrite an output left from an earlier run, and "-loglevel error"
        // keeps only failures in the output.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-hide_banner", "-loglevel", "error"));
        for (Object arg : args) {
            // An argument that is neither a String nor a String[] fails here with a
            // ClassCastException.
            cmd.addAll(arg instanceof String[] ? Arrays.asList((String[]) arg) : List.of((String) arg));
        }
        for (int i = 0; i < cmd.size(); i++) {
            // Every token is rewritten, including those from arrays, so "@out.mp4" becomes
            // workDir/out.mp4 wherever it appears.
            if (cmd.get(i).startsWith("@")) {
                cmd.set(i, workDir.resolve(cmd.get(i).substring(1)).toString());
            }
        }
        ProcessUtil.runCmd(cmd.toArray(new String[0]));
    }

    /**
     * The codec types of the file's streams in order, such as "video,audio".
     */
    public static String streams(Path file) {
        // "csv=p=0" prints one bare codec type per line, so "video\naudio\n" trims and joins to
        // "video,audio".
        return ProcessUtil.runCmd("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0",
                file.toString()).trim().replace("\n", ",");
    }

    /**
     * "width,height" of the first video stream.
     */
    public static String videoSize(Path file) {
        // A 320x240 video stream gives "320,240".
        return ProcessUtil.runCmd("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height",
                "-of", "csv=p=0", file.toString()).trim();
    }

    public static double duration(Path file) {
        // The container duration in seconds, as ffprobe prints it; output that is not a number
        // throws NumberFormatException.
        return Double.parseDouble(ProcessUtil.runCmd("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.toString()).trim());
    }
}
