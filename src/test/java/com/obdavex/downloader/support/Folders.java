/*
 * Sets up one temporary root folder for the whole test run and points the "obdavex.tempDir" and
 * "obdavex.downloadDir" system properties at its "temp" and "download" subfolders. Tests then ask
 * it for that download folder or for per-test media folders under "media".
 */
package com.obdavex.downloader.support;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Points the library's default temp and download folders at a fresh folder of the test run.
 */
public class Folders {
    public static final Path ROOT;

    static {
        try {
            ROOT = Files.createTempDirectory("obdavex-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // These properties are set only when the class is first loaded, so anything that reads
        // them earlier in the JVM does not see them.
        System.setProperty("obdavex.tempDir", ROOT.resolve("temp").toString());
        System.setProperty("obdavex.downloadDir", ROOT.resolve("download").toString());
    }

    public static Path downloads() {
        return ROOT.resolve("download");
    }

    /**
     * A new empty folder for one test's media.
     */
    public static Path newDir(String name) {
        try {
            // Asking twice for the same name returns the same folder with whatever it already
            // holds, because createDirectories does not fail on an existing folder.
            return Files.createDirectories(ROOT.resolve("media").resolve(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
