/*
 * Saves an item's text content as a Markdown file in the destination directory of the inherited
 * videoInfo, named after its display title. It reports a size of 0 and hands back that one file as
 * the result.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.io.IoUtil;

import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class TextDownloader extends BaseDownloader {

    public TextDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }

    @Override
    public long calFileSize() {
        return 0;
    }

    @Override
    protected List<File> doDownload() {
        try {
            String textPath = videoInfo.getDestDir() + File.separator + videoInfo.getDisplayTitle() + ".md";
            // Both paths are made canonical, so a title with ".." or separators, such as "../x",
            // resolves outside destDir and is rejected with an IOException.
            File destDir = new File(String.valueOf(videoInfo.getDestDir())).getCanonicalFile();
            if (!new File(textPath).getCanonicalFile().toPath().startsWith(destDir.toPath())) {
                throw new IOException("text file path is outside the destination folder: " + textPath);
            }
            // Writes UTF-8, replaces any existing file, and closes the stream because of the true
            // argument.
            IoUtil.writeUtf8(new FileOutputStream(textPath), true, videoInfoItem.getTextContent());
            return Arrays.asList(new File(textPath));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected File doAfter(List<File> files) {
        // doDownload always returns exactly one file, so the first element is the result.
        return files.get(0);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
