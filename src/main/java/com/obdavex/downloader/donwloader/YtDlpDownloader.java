/*
 * Downloads a video by running yt-dlp as an external process through the OutterDownloader base.
 * buildDownloadArgList assembles the command from config and item data. addProcessListener
 * registers line listeners that turn yt-dlp's percent and speed output into progress-bar updates
 * against a fixed total of 100. doAfter finds the file yt-dlp wrote, whose extension is known only
 * afterwards, and moves it to the destination. Any temporary cookie file named in the config is
 * removed once doDownload returns or throws.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.stream.observer.NoLimitMatchListener;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.common.utils.YtDlpHelper;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 使用 yt-dlp 下载视频。
 * <p>
 * 该下载器把 yt-dlp 的进度输出转换为整体进度和速度。
 */
public class YtDlpDownloader extends OutterDownloader {

    /**
     * Captures the number before the first percent sign in a line, so 45.3% yields 45.3.
     */
    private static final Pattern progressPattern = Pattern.compile("(\\d+(?:\\.\\d+)?)%");
    /**
     * Matches text such as at 1.5MiB/s in any case; group 1 is the number and group 2 the unit.
     */
    private static final Pattern speedPattern = Pattern.compile("at\\s+([\\d.]+)\\s*(B|KB|MB|GB|KiB|MiB|GiB)/s",
            Pattern.CASE_INSENSITIVE);

    /**
     * Starts at -1 so the first parsed percentage always passes the check in the progress
     * listener.
     */
    private double lastPercent = -1;
    /**
     * When the last speed line came, so each line adds the bytes of the time since then.
     */
    private long lastSpeedMillis;

    public YtDlpDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }

    @Override
    protected int getTotalFragment() {
        // A fixed total of 100 matches the percentage scale that the progress listener sets on the
        // bar.
        return 100;
    }

    @Override
    protected List<File> doDownload() {
        try {
            return super.doDownload();
        } finally {
            // Placed in finally so the cookie file is removed even when the download throws.
            deleteCookieFile();
        }
    }

    /**
     * 下载结束后删除 yt-dlp cookie 临时文件，并清空配置中的路径。
     */
    private void deleteCookieFile() {
        String cookiePath = downloadConfig.getYtDlpCookiePath();
        if (StrUtil.isBlank(cookiePath)) {
            return;
        }
        try {
            File cookieFile = new File(cookiePath);
            // When File.delete fails, hutool's FileUtil.del makes a second attempt.
            if (cookieFile.exists() && !cookieFile.delete()) {
                FileUtil.del(cookieFile);
            }
            // Logged whenever the path is non-blank, also when no file existed.
            logger.debug("[{}] 已删除 yt-dlp cookie 临时文件: {}", downloadConfig.getDownloadName(), cookiePath);
        } catch (Exception e) {
            logger.warn("[{}] 删除 yt-dlp cookie 失败: {}", downloadConfig.getDownloadName(), cookiePath, e);
        } finally {
            // Clearing the path makes any later addCookieArgs on this config skip the file and
            // fall back to a Cookie header.
            downloadConfig.setYtDlpCookiePath(null);
        }
    }

    @Override
    protected List<String> buildDownloadArgList() {
        // Order: fixed output options, format, cookies, ffmpeg location, rate limit, the item's
        // extra arguments, then the end-of-options marker and the URL.
        List<String> cmd = new ArrayList<>();
        cmd.add(YtDlpHelper.getYtDlpPath());
        // Puts each progress update on its own line, which the line-based listeners in
        // addProcessListener need.
        cmd.add("--newline");
        cmd.add("--progress");
        cmd.add("--no-mtime");
        cmd.add("-o");
        cmd.add(buildOutputTemplate());
        String format = selectFormat();
        if (StrUtil.isNotBlank(format)) {
            cmd.add("-f");
            cmd.add(format);
        }

        addCookieArgs(cmd);

        String ffmpegPath = FfmpegUtil.getFfmpegPath();
        if (StrUtil.isNotBlank(ffmpegPath)) {
            // The existence check appends .exe on Windows, and only the containing directory is
            // passed to yt-dlp.
            File ffmpegFile = new File(ffmpegPath + (OSinfo.isWindows() ? ".exe" : ""));
            if (ffmpegFile.exists() && ffmpegFile.getParent() != null) {
                cmd.add("--ffmpeg-location");
                cmd.add(ffmpegFile.getParent());
            }
        }
        Integer rateLimit = downloadConfig.getRateLimit();
        // Integer.MAX_VALUE is treated like no limit; any other positive value is passed to -r
        // unchanged.
        if (rateLimit != null && rateLimit > 0 && rateLimit < Integer.MAX_VALUE) {
            cmd.add("-r");
            cmd.add(String.valueOf(rateLimit));
        }
        if (StrUtil.isNotBlank(videoInfo.getYtdlpParam())) {
            // Quotes are not interpreted: the string is split on spaces, the pieces are trimmed
            // and blanks are dropped, so every space-separated word becomes its own argument.
            List<String> args = StrUtil.splitTrim(videoInfo.getYtdlpParam(), ' ');
            for (String arg : args) {
                if (StrUtil.isNotBlank(arg)) {
                    cmd.add(arg);
                }
            }
        }
        // Ends option parsing, so a URL starting with a dash is not read as an option.
        cmd.add("--");
        cmd.add(resolveUrl());
        return cmd;
    }

    /**
     * 把 cookie 文件或明确的 Cookie 请求头转换为 yt-dlp 参数。
     */
    private void addCookieArgs(List<String> cmd) {
        String cookiePath = downloadConfig.getYtDlpCookiePath();
        // A non-empty cookie file wins; a missing or empty one only gets a warning before the code
        // falls back to the Cookie header.
        if (StrUtil.isNotBlank(cookiePath)) {
            File cookieFile = new File(cookiePath);
            if (cookieFile.exists() && cookieFile.length() > 0) {
                cmd.add("--cookies");
                cmd.add(cookieFile.getAbsolutePath());
                logger.info("[{}] yt-dlp 使用 cookie 文件: {}", downloadConfig.getDownloadName(), cookieFile.getAbsolutePath());
                return;
            }
            logger.warn("[{}] yt-dlp cookie 文件不存在或为空: {}", downloadConfig.getDownloadName(), cookiePath);
        }

        String cookieHeader = findCookieHeader();
        if (StrUtil.isNotBlank(cookieHeader)) {
            cmd.add("--add-header");
            cmd.add("Cookie: " + cookieHeader);
            logger.info("[{}] yt-dlp 使用 Cookie 请求头", downloadConfig.getDownloadName());
        }
    }

    /**
     * 检索请求头中的 Cookie，不区分大小写，并避免空值导致的空指针。
     */
    private String findCookieHeader() {
        Map<String, String> headers = downloadConfig.getHeaders();
        if (headers == null || headers.isEmpty()) {
            return null;
        }
        Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // The key is matched trimmed and case-insensitively, and the first entry with a
            // non-blank value, in the map's iteration order, is returned trimmed.
            if (entry.getKey() != null && "cookie".equalsIgnoreCase(entry.getKey().trim())
                    && StrUtil.isNotBlank(entry.getValue())) {
                return entry.getValue().trim();
            }
        }
        return null;
    }

    @Override
    protected String buildDownloadCmd() {
        // Formats the same argument list through ProcessUtil for logging.
        return ProcessUtil.formatArgsForLog(buildDownloadArgList());
    }

    private String buildOutputTemplate() {
        // yt-dlp replaces %(ext)s with the real extension, so the final name is known only after
        // the run, and findDownloadedFile searches for it.
        return new File(videoInfo.getDestDir(), videoInfo.getDownloadName() + ".%(ext)s").getAbsolutePath();
    }

    private String resolveUrl() {
        // The page URL is preferred, and the item's base URL is the fallback when it is blank.
        if (StrUtil.isNotBlank(videoInfo.getUrl())) {
            return videoInfo.getUrl();
        }
        return videoInfoItem.getBaseUrl();
    }

    private String selectFormat() {
        String formatId = videoInfoItem.getFormatId();
        if (StrUtil.isBlank(formatId)) {
            return null;
        }
        // A format containing a plus sign already combines streams and is used as is, and so is
        // any format for an MP3 item.
        if (formatId.contains("+")) {
            return formatId;
        }
        if (videoInfoItem.getVideoQualityEnum() == VideoQualityEnum.MP3) {
            return formatId;
        }
        // With a separate audio URL other than none, format 137 becomes 137+bestaudio/137/best:
        // merge it with the best audio, otherwise use the format alone, otherwise use yt-dlp's
        // best.
        if (StrUtil.isNotBlank(videoInfoItem.getAudioUrl()) && !"none".equalsIgnoreCase(videoInfoItem.getAudioUrl())) {
            return formatId + "+bestaudio/" + formatId + "/best";
        }
        return formatId;
    }

    @Override
    protected void addProcessListener() {
        // Reset here so the first speed line measures from when listening started.
        lastSpeedMillis = System.currentTimeMillis();
        streamExchange.getExchangeObserver().register(new NoLimitMatchListener(line -> {
            String percent = ReUtil.getGroup1(progressPattern, line);
            if (StrUtil.isBlank(percent)) {
                return;
            }
            double curPercent = Double.parseDouble(percent);
            // 忽略小幅倒退，但接受超过 15% 的明显回退。
            if (curPercent + 0.01 >= lastPercent || curPercent + 15 < lastPercent) {
                // Example with 50 last: 49.995 is accepted because it is within 0.01, 45 is
                // ignored, and 30 is accepted as a drop of more than 15.
                progressBar.setPercentage(curPercent);
                lastPercent = curPercent;
            }
        }, progressPattern));
        streamExchange.getExchangeObserver().register(new NoLimitMatchListener(line -> {
            String speed = ReUtil.get(speedPattern, line, 1);
            String unit = ReUtil.get(speedPattern, line, 2);
            if (speed == null || unit == null) {
                return;
            }
            progressBar.setSpeed(speed + unit + "/s");
            // Each speed line adds the bytes of that speed over the time since the last line.
            // Example: "1.5MiB" half a second after the last line adds 786432.
            long now = System.currentTimeMillis();
            long bytes = parseSizeBytes(speed, unit) * (now - lastSpeedMillis) / 1000;
            lastSpeedMillis = now;
            // Zero when no time has passed since the last line, and then nothing is added.
            if (bytes > 0) {
                progressBar.appendDownloadSize(bytes);
            }
        }, speedPattern));
    }

    private long parseSizeBytes(String speed, String unit) {
        double value = Double.parseDouble(speed);
        // KB and KiB both use 1024, so 2.5KiB or 2.5KB gives 2560; an unknown unit counts as plain
        // bytes.
        switch (unit.toUpperCase()) {
            case "GB":
            case "GIB":
                return (long) (value * 1024 * 1024 * 1024);
            case "MB":
            case "MIB":
                return (long) (value * 1024 * 1024);
            case "KB":
            case "KIB":
                return (long) (value * 1024);
            case "B":
            default:
                return (long) value;
        }
    }

    @Override
    protected File doAfter(List<File> fileList) {
        File destFile = new File(videoInfo.getDestFullFileName());
        File downloadedFile = findDownloadedFile();
        if (downloadedFile == null) {
            return destFile;
        }
        // Nothing moves when yt-dlp already wrote to the destination path; otherwise the move
        // overwrites any existing destination.
        if (!downloadedFile.getAbsolutePath().equals(destFile.getAbsolutePath())) {
            FileUtil.move(downloadedFile, destFile, true);
        }
        // Set to 100 here, whatever percentage was parsed last.
        progressBar.setPercentage(100);
        // Falls back to the source file if the move left no destination file.
        return destFile.exists() ? destFile : downloadedFile;
    }

    private File findDownloadedFile() {
        File destFile = new File(videoInfo.getDestFullFileName());
        // A non-empty file at the destination path counts as the result without searching.
        if (destFile.exists() && destFile.length() > 0) {
            return destFile;
        }
        File destDir = new File(videoInfo.getDestDir());
        // Without a destination directory there is nothing to search, so the expected path is
        // returned.
        if (!destDir.isDirectory()) {
            return destFile;
        }
        String name = videoInfo.getDownloadName();
        // Candidates are regular files whose names start with the download name; yt-dlp's .part
        // and .ytdl work files are skipped.
        File[] files = destDir.listFiles((dir, fileName) -> fileName.startsWith(name)
                && !fileName.endsWith(".part") && !fileName.endsWith(".ytdl")
                && new File(dir, fileName).isFile());
        if (files == null || files.length == 0) {
            return destFile;
        }
        // Sorted newest first, so the most recently written match wins when several share the
        // prefix.
        Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        return files[0];
    }
}
