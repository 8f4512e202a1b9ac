/*
 * Drives the external N_m3u8DL-RE tool and turns its console output into progress.
 * buildDownloadArgList builds the command from the configured video info. The base class launches
 * the tool with that list because it is never null here. The listeners registered in
 * addProcessListener read each output line for a percentage or a "done / total" size, and for a
 * speed, and push them to progressBar. lastPercent carries the last accepted value from one line
 * to the next. After the tool exits, doAfter finds the file it wrote and, when a separate audio
 * file comes back, merges the two.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.stream.observer.NoLimitMatchListener;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.common.utils.NM3u8DLUtil;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * N_m3u8DL-RE 外部下载器实现。
 */
public class NM3u8DLDownloader extends OutterDownloader {

    /**
     * Gate for the progress listener: it only fires on lines that contain a '%' or a size followed
     * by '/'.
     */
    private static final Pattern progressPattern = Pattern.compile("%|[\\d.]+\\s*(B|KB|MB|GB|KiB|MiB|GiB)\\s*/", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts only 0 to 100 with optional decimals. The lookbehind stops the tail of a longer
     * number from matching, so "123%" yields nothing instead of 23.
     */
    private static final Pattern percentPattern = Pattern.compile("(?<![\\d.])(100(?:\\.\\d+)?|\\d{1,2}(?:\\.\\d+)?)%");
    /**
     * Groups 1 and 2 are the finished amount and its unit, groups 3 and 4 the total, as in "12.5MB
     * / 100MB".
     */
    private static final Pattern sizeProgressPattern = Pattern.compile("([\\d.]+)\\s*(B|KB|MB|GB|KiB|MiB|GiB)\\s*/\\s*([\\d.]+)\\s*(B|KB|MB|GB|KiB|MiB|GiB)", Pattern.CASE_INSENSITIVE);
    /**
     * The number and unit must be adjacent, as in "3.2MBps", which later displays as "3.2MB/s".
     */
    private static final Pattern speedPattern = Pattern.compile("([\\d.]+)(B|KB|MB|GB|KiB|MiB|GiB)ps", Pattern.CASE_INSENSITIVE);

    /**
     * Starts at -1 so the first parsed value, which is never negative, always passes the rollback
     * filter.
     */
    private double lastPercent = -1D;

    public NM3u8DLDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }

    @Override
    protected int getTotalFragment() {
        // Progress is reported as a percentage, so the total is fixed at 100 units.
        return 100;
    }

    @Override
    protected List<String> buildDownloadArgList() {
        List<String> items = new ArrayList<>();
        String input = MyUrlUtil.processUrlRelativePath(resolveInputUrl());
        Map<String, String> headers = downloadConfig.getHeaders();

        items.add(NM3u8DLUtil.getNM3u8DLPath());
        items.add(input);
        items.add("--save-dir");
        items.add(videoInfo.getDestDir());
        items.add("--save-name");
        items.add(videoInfo.getDownloadName());
        items.add("--tmp-dir");
        items.add(downloadConfig.getTempDir());
        items.add("--auto-select");
        items.add("--del-after-done");
        items.add("--ffmpeg-binary-path");
        // On Windows the ffmpeg path gets ".exe" appended. Elsewhere it is passed unchanged.
        items.add(FfmpegUtil.getFfmpegPath() + (OSinfo.isWindows() ? ".exe" : ""));

        Integer threadCount = downloadConfig.getDownloadConcurrent();
        if (threadCount != null && threadCount > 0) {
            items.add("--thread-count");
            items.add(String.valueOf(threadCount));
        }

        Integer speedLimitKb = downloadConfig.getRateLimit();
        // The limit is passed through unchanged and only when it is positive and below
        // Integer.MAX_VALUE. Null, zero or the maximum value adds no flag.
        if (speedLimitKb != null && speedLimitKb > 0 && speedLimitKb < Integer.MAX_VALUE) {
            items.add("--max-speed");
            items.add(String.valueOf(speedLimitKb));
        }

        // Headers are sent only for http inputs. A local index.m3u8 path gets none. When the URL
        // parses as a video, its headers replace the configured ones. Entries with blank values
        // are skipped, and each remaining entry becomes "-H" followed by "Key: Value".
        if (input.startsWith("http") && headers != null && !headers.isEmpty()) {
            UrlInfo urlInfo = DownloadHelper.parseUrlInfo(input, headers);
            if (urlInfo != null && FileTypeEnum.video.equals(urlInfo.getFileTypeEnum())) {
                headers = urlInfo.getHeaders();
            }

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (StrUtil.isBlank(entry.getValue())) {
                    continue;
                }
                items.add("-H");
                items.add(entry.getKey() + ": " + entry.getValue());
            }
        }

        return items;
    }

    @Override
    protected String buildDownloadCmd() {
        // Gives a string form of the same argument list. Calling it rebuilds the list, which
        // rewrites the local playlist when one is used.
        return ProcessUtil.formatArgsForLog(buildDownloadArgList());
    }

    /**
     * Prefers the remote base URL. Without one, it writes the stored m3u8 text to index.m3u8 in
     * the temp dir on every call and returns that path. With neither, it throws.
     */
    private String resolveInputUrl() {
        if (StrUtil.isNotBlank(videoInfoItem.getBaseUrl())) {
            return videoInfoItem.getBaseUrl();
        }
        if (StrUtil.isNotBlank(videoInfoItem.getM3u8Content())) {
            String localM3u8Url = FileUtil.getAbsolutePath(downloadConfig.getTempDir(), "index.m3u8");
            cn.hutool.core.io.FileUtil.writeUtf8String(videoInfoItem.getM3u8Content(), localM3u8Url);
            return localM3u8Url;
        }
        throw new IllegalArgumentException("m3u8 url is empty");
    }

    @Override
    protected void addProcessListener() {
        streamExchange.getExchangeObserver().register(new NoLimitMatchListener(line -> {
            // A percentage on the line takes priority. The size ratio is only tried when no
            // percentage is found.
            Double progress = parsePercent(line);
            if (progress == null) {
                progress = parseSizePercent(line);
            }
            if (progress == null) {
                return;
            }
            // 过滤小幅回退的进度，避免 UI 来回抖动；大幅回退则视为新进度。
            if (progress + 0.01D < lastPercent && progress + 15D >= lastPercent) {
                return;
            }
            // The bar is capped at 100, but the raw value is kept as lastPercent for the next
            // comparison.
            progressBar.setPercentage(Math.min(100D, progress));
            lastPercent = progress;
        }, progressPattern));

        // 解析下载速度
        streamExchange.getExchangeObserver().register(new NoLimitMatchListener(line -> {
            // Only the first speed match on the line is used. A line without both groups leaves
            // the speed unchanged.
            String speed = ReUtil.get(speedPattern, line, 1);
            String unit = ReUtil.get(speedPattern, line, 2);
            if (speed == null || unit == null) {
                return;
            }
            progressBar.setSpeed(speed + unit + "/s");
        }, speedPattern));
    }

    /**
     * The last percentage on the line wins, so "10% ... 45.5%" yields 45.5. A blank line or one
     * with no match returns null.
     */
    private static Double parsePercent(String line) {
        if (StrUtil.isBlank(line)) {
            return null;
        }
        Matcher matcher = percentPattern.matcher(line);
        Double lastValue = null;
        while (matcher.find()) {
            lastValue = Double.parseDouble(matcher.group(1));
        }
        return lastValue;
    }

    /**
     * The last valid pair on the line wins. Pairs whose total is zero are skipped, which avoids
     * dividing by zero. Example: "512KB / 2MB" gives 524288 / 2097152 * 100 = 25.
     */
    private static Double parseSizePercent(String line) {
        if (StrUtil.isBlank(line)) {
            return null;
        }
        Matcher matcher = sizeProgressPattern.matcher(line);
        Double lastValue = null;
        while (matcher.find()) {
            double finished = toBytes(matcher.group(1), matcher.group(2));
            double total = toBytes(matcher.group(3), matcher.group(4));
            if (total <= 0 || finished < 0) {
                continue;
            }
            lastValue = Math.min(100D, finished / total * 100D);
        }
        return lastValue;
    }

    /**
     * KB and KiB alike are powers of 1024. Upper-casing makes the unit match case-insensitive, and
     * a plain "B" falls through to the default, which returns the number as is.
     */
    private static double toBytes(String value, String unit) {
        double number = Double.parseDouble(value);
        switch (unit.toUpperCase()) {
            case "GB":
            case "GIB":
                return number * 1024D * 1024D * 1024D;
            case "MB":
            case "MIB":
                return number * 1024D * 1024D;
            case "KB":
            case "KIB":
                return number * 1024D;
            default:
                return number;
        }
    }

    private long toByteCount(String value, String unit) {
        double number = Double.parseDouble(value);
        switch (unit.toUpperCase()) {
            case "GB":
            case "GIB":
                return (long) (number * 1024D * 1024D * 1024D);
            case "MB":
            case "MIB":
                return (long) (number * 1024D * 1024D);
            case "KB":
            case "KIB":
                return (long) (number * 1024D);
            default:
                return (long) number;
        }
    }

    @Override
    @SneakyThrows
    protected File doAfter(List<File> fileList) {
        File outputFile = findOutputFile();
        File audioFile = downloadAudio();
        if (audioFile != null) {
            String destFile = FileUtil.getAbsolutePath(videoInfo.getDestDir(), videoInfo.getDownloadName() + "_merge." + videoInfo.getFileExt());
            avMerge(outputFile.getAbsolutePath(), audioFile.getAbsolutePath(), destFile);
            progressBar.setPercentage(100D);
            return new File(destFile);
        }
        progressBar.setPercentage(100D);
        return outputFile;
    }

    /**
     * Tries the expected path first. Otherwise it takes the newest file in the destination dir
     * whose name starts with the download name and moves it, overwriting, onto the expected path.
     * With no candidate, or no listable dir, it returns the expected path even though that file
     * does not exist.
     */
    private File findOutputFile() {
        File expectFile = new File(videoInfo.getDestFullFileName());
        if (expectFile.exists()) {
            return expectFile;
        }

        File destDir = new File(videoInfo.getDestDir());
        String downloadName = videoInfo.getDownloadName();
        File[] matchedFiles = destDir.listFiles(file -> file.isFile() && file.getName().startsWith(downloadName));
        if (matchedFiles == null || matchedFiles.length == 0) {
            return expectFile;
        }
        Arrays.sort(matchedFiles, (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
        File outputFile = matchedFiles[0];
        if (!outputFile.getAbsolutePath().equals(expectFile.getAbsolutePath())) {
            cn.hutool.core.io.FileUtil.move(outputFile, expectFile, true);
        }
        // If the move did not produce the expected file, the original match is returned instead.
        return expectFile.exists() ? expectFile : outputFile;
    }

}
