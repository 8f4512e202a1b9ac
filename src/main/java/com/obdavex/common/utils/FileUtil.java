/*
 * Resolves and creates the working and download folders, and builds, checks, deletes and
 * concatenates files. Folder getters create the folder on every call, so callers can write into
 * the returned path at once. mergeFiles streams the listed files into one destination in list
 * order.
 */
package com.obdavex.common.utils;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;

/**
 * File helpers and the default folders. The folders can be set with the system properties
 * obdavex.tempDir and obdavex.downloadDir, and are created when asked for.
 */
public class FileUtil {

    public static String getProjectTempDir() {
        // With no property set this is "obdavex" under java.io.tmpdir, such as "/tmp/obdavex",
        // made absolute before creation.
        return sureDirCreated(System.getProperty("obdavex.tempDir",
                getAbsolutePath(System.getProperty("java.io.tmpdir"), "obdavex")));
    }

    public static String getDownloadPath() {
        return sureDirCreated(System.getProperty("obdavex.downloadDir",
                getAbsolutePath(System.getProperty("user.home"), "Downloads")));
    }

    public static String sureDirCreated(String dir) {
        // The mkdirs result is ignored, so an existing folder and a failed creation both just
        // return dir unchanged.
        new File(dir).mkdirs();
        return dir;
    }

    public static String getAbsolutePath(String dir, String name) {
        return new File(dir, name).getAbsolutePath();
    }

    public static boolean checkPathExist(String dir, String name) {
        return new File(dir, name).exists();
    }

    public static void deleteFile(String path) {
        cn.hutool.core.io.FileUtil.del(path);
    }

    public static void deleteFile(String dir, String name) {
        deleteFile(getAbsolutePath(dir, name));
    }

    /**
     * Puts prefix before every character that matches charRegex.
     */
    public static String replaceMatchChar(String charRegex, String prefix, String text) {
        // The regex is wrapped in a group and "$1" puts the matched character back after the
        // prefix; quoteReplacement keeps a "$" or "\" in prefix literal. Example: charRegex "[
        // &]", prefix "^", text "a b&c" gives "a^ b^&c".
        return text.replaceAll("(" + charRegex + ")", Matcher.quoteReplacement(prefix) + "$1");
    }

    public static void mergeFiles(String destPath, List<File> files) {
        mergeFiles(new File(destPath), files);
    }

    /**
     * Writes the files one after another into dest, replacing it.
     */
    @SneakyThrows
    public static void mergeFiles(File dest, List<File> files) {
        // FileOutputStream truncates dest first, and the files' bytes follow in list order;
        // try-with-resources closes the stream when a copy fails, leaving the bytes written so
        // far.
        try (OutputStream out = new FileOutputStream(dest)) {
            for (File file : files) {
                Files.copy(file.toPath(), out);
            }
        }
    }
}
