/*
 * Finds an ffmpeg executable once, when the class loads, and builds the ffmpeg argument arrays and
 * concat list files used to merge downloaded pieces. initFfmpegPath tries the application's
 * install location first and falls back to the system lookups. The resulting path is kept in the
 * shared static ffmpegPath, which becomes the first element of every command from createMergeCmd
 * and createMergeAVCmd. The buildMergeFileCmd overloads write the text list that the "-f concat
 * -i" input of createMergeCmd reads.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.util.ReUtil;

import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.exceptions.SubProcessTimeOutException;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.common.utils.ProcessUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptHelper {
    static Logger log = LoggerFactory.getLogger(ScriptHelper.class);
    private static String ffmpegPath;

    static {
        // Runs the lookup once per class load. If every probe fails, the
        // UnsupportedOperationException from getFfMpegFromSystemPath escapes the static
        // initializer, so the class fails to initialize with ExceptionInInitializerError.
        initFfmpegPath();
    }



    public static void initFfmpegPath() {
        // Once a path is stored, later calls return at once, so the Windows quoting below is
        // applied only one time.
        if(ffmpegPath!=null){
            return;
        }
        ffmpegPath = getFfmpegPathFromInstalledPath();
        if (ffmpegPath == null) {
            ffmpegPath = getFfMpegFromSystemPath();
        }
        // The stored value keeps the quotes. For example, C:\app\ffmpeg becomes "C:\app\ffmpeg",
        // and that quoted string is the first array element of both merge commands.
        if(OSinfo.isWindows()){
            //windows下路径加双引号
            ffmpegPath = "\"%s\"".formatted(ffmpegPath);
        }
        log.info("ffmpeg 路径获取成功:{}",ffmpegPath);
    }

    /**
     * Returns the probed path, or null when chmod or the "-version" run throws. The exception is
     * only logged, and the null makes initFfmpegPath fall back to getFfMpegFromSystemPath.
     */
    public static String getFfmpegPathFromInstalledPath() {
        String ffmpegPath = System.getProperty("user.dir") + File.separator + "ffmpeg";
        try {
            if (!OSinfo.isWindows()) {
                ffmpegPath = "/Applications/kedou.app/Contents/app" + File.separator + "ffmpeg";
                ProcessUtil.exec("""
                        chmod +x \"%s\"""".formatted(ffmpegPath));
            }
            // The path is quoted so that a user.dir containing spaces stays one argument.
            ProcessUtil.exec("\"%s\" -version".formatted(ffmpegPath));
            return ffmpegPath;
        } catch (Exception e) {
            log.error("安装路径[{}]下找不到ffmpeg", ffmpegPath);
        }
        return null;
    }

    /**
     * Lookup order is PATH first, then the Homebrew location on macOS or a fixed path on Windows,
     * each probed with "-version". Any other outcome throws.
     */
    public static String getFfMpegFromSystemPath() {
        String ffmpegCommand = "ffmpeg -version";
        try {
            ProcessUtil.exec(ffmpegCommand);
            // Returns the bare name, so later merge commands depend on PATH resolving it in the
            // same way.
            return "ffmpeg";
        } catch (IOException | InterruptedException | SubProcessExecutionException | SubProcessTimeOutException e) {
            log.warn("can not find ffmpeg in system path:{}", e.getMessage());
            if (OSinfo.isMacOSX() || OSinfo.isMacOS()) {
                ffmpegCommand = "/opt/homebrew/bin/ffmpeg -version";
                try {
                    ProcessUtil.exec(ffmpegCommand);
                    return "/opt/homebrew/bin/ffmpeg";
                } catch (IOException | InterruptedException | SubProcessExecutionException | SubProcessTimeOutException e2) {
                    log.warn("mac can not find ffmpeg in system path:{}" , e2.getMessage());
                }
            } else if (OSinfo.isWindows()) {
                ffmpegCommand = "D:\\code\\tools\\ffmpeg-N-120224-g060fc4e3a5-win64-gpl-shared\\bin\\ffmpeg";
                try {
                    ProcessUtil.exec("\"%s\" -version".formatted(ffmpegCommand));
                    return ffmpegCommand;
                } catch (IOException | InterruptedException | SubProcessExecutionException | SubProcessTimeOutException e2) {
                    log.warn("windows can not find ffmpeg in system path:{}", e2.getMessage());
                }
            }
        }
        // Reached when every probe fails. On systems other than macOS and Windows, only the PATH
        // probe is tried before this.
        throw new UnsupportedOperationException("找不到ffmpeg");
    }

    /**
     * Builds a stream-copy concat (no re-encoding). "-safe 0" lets the list file hold the absolute
     * paths that buildMergeFileCmd writes. ffmpegPath must already be set, which the static
     * initializer does.
     */
    public static String[] createMergeCmd(String savePath, String mergeHelpFile) {
        return new String[]{ffmpegPath, "-f", "concat", "-safe", "0", "-i",
            mergeHelpFile, "-c", "copy", savePath};
    }

    /**
     * 构建文件合并的描述
     */
    public static String buildMergeFileCmd(List<File> fileList, String tempDir, String fileName) {
        try {
            // The list file is <tempDir>/<fileName>.txt. FileWriter truncates any earlier file
            // with that name.
            File fileTemp = new File(FileUtil.getAbsolutePath(tempDir, fileName) + ".txt");

            try (BufferedWriter out = new BufferedWriter(new FileWriter(fileTemp))) {
                for (File f : fileList) {
                    out.write("file '");
                    // a quote inside the quoted path is written as '\'' (close, escaped quote, reopen)
                    out.write(f.getAbsolutePath().replace("'", "'\\''"));
                    // Each entry ends with CRLF, and one line is written per file in the order of
                    // fileList.
                    out.write("'\r\n");
                }
            }
            return fileTemp.getAbsolutePath();
        } catch (Throwable e) {
            // Any failure, including IOException, reaches the caller unchanged but undeclared.
            throw sneakyThrow(e);
        }
    }

    /**
     * Finds the parts named <fileName>_<n>.part in tempDir itself, orders them by n and writes the
     * same list format as the other overload. Returns the path of the list file.
     */
    public static String buildMergeFileCmd(String tempDir, String fileName) {
        try {
            File f = new File(tempDir);
            // Regex metacharacters are escaped so the name can sit inside a regex. For example,
            // "a(1)+" becomes "a\(1\)\+" and still matches "a(1)+_3.part".
            fileName = FileUtil.replaceMatchChar("[\\[\\]\\(\\){}.*+?^$|]", "\\", fileName);
            String finalFileName = fileName;
            // listFiles returns null when tempDir is not a readable directory, and requireNonNull
            // turns that into a NullPointerException.
            List<File> fileList = Arrays.stream(Objects.requireNonNull(f.listFiles(file -> file.getName().matches(finalFileName + "_\\d+.part"))))
                    .sorted((f1, f2) -> {
                        String name1 = f1.getName();
                        String name2 = f2.getName();
                        return getIndexFromDownloadFileName(name1, finalFileName) - getIndexFromDownloadFileName(name2, finalFileName);
                    })
                    .collect(Collectors.toList());
            // Removes the escaping backslashes, so the list file is named after the unescaped
            // name, for example "a(1)+.txt".
            fileName = fileName.replace("\\", "");
            File fileTemp = new File(FileUtil.getAbsolutePath(tempDir, fileName) + ".txt");

            try (BufferedWriter out = new BufferedWriter(new FileWriter(fileTemp))) {
                for (File file : fileList) {
                    out.write("file '");
                    out.write(file.getAbsolutePath().replace("'", "'\\''"));
                    out.write("'\r\n");
                }
            }
            return fileTemp.getAbsolutePath();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * fileName must already be regex-escaped. For example, name "a_3.part" with fileName "a"
     * yields 3. A name that does not match gives a null group, and parseInt then throws
     * NumberFormatException.
     */
    public static int getIndexFromDownloadFileName(String name, String fileName) {
        return Integer.parseInt(ReUtil.getGroup1(fileName + "_(\\d+).part", name));
    }

    public static String[] createMergeAVCmd(String videoPathName, String audioPathName, String dstPathName) {
        // Muxes the first input as video and the second as audio without re-encoding. "-strict -2"
        // lets ffmpeg accept experimental codecs.
        return new String[]{ffmpegPath, "-i", videoPathName, "-i", audioPathName,
            "-c", "copy", "-strict", "-2", dstPathName};
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable object is thrown as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)" to end a
        // branch.
        throw (T) thrown;
    }

}
