/*
 * Command-line entry point that hands a URL and a file name to DownloadHelper.download. It prints
 * each progress notice it receives, then the absolute path of the returned file.
 */
package com.obdavex.downloader.example;

import com.obdavex.downloader.donwloader.DownloadHelper;
import com.obdavex.downloader.progress.ProgressBar;
import com.obdavex.downloader.progress.ProgressListener;

import java.io.File;

/**
 * Downloads the URL given on the command line, printing the progress it is told and the saved
 * file's path. Usage: DownloadExample URL [NAME]
 */
public class DownloadExample {
    public static void main(String[] args) {
        // With no name given, a millisecond timestamp keeps the default name different from one
        // run to the next, such as "example_1700000000000".
        String name = args.length > 1 ? args[1] : "example_" + System.currentTimeMillis();
        // args[0] is required; calling with no arguments throws ArrayIndexOutOfBoundsException
        // here.
        File file = DownloadHelper.download(args[0], name, new ProgressListener() {
            @Override
            public void onNotify(ProgressBar progressBar) {
                // Called for each progress update, which prints the bar's display text as one
                // line.
                System.out.println("progress " + progressBar.getDisplayText());
            }
        });
        System.out.println("saved " + file.getAbsolutePath());
    }
}
