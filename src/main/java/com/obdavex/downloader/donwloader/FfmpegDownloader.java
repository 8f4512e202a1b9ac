/*
 * Runs ffmpeg as an outside process that copies a stream from a URL into the destination file
 * without re-encoding, then may join a separately downloaded audio track onto it.
 * buildDownloadArgList builds the argument vector. addProcessListener hooks two regex listeners
 * onto the process output, feeding the fragment and speed consumers, and parseBitrate reads the
 * current rate back from that output. Progress is measured against getTotalFragment, which is the
 * playlist entry count when the context holds one and 1 otherwise. addHeaderArgs is static and
 * package-visible so the live downloader can reuse it.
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
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class FfmpegDownloader extends OutterDownloader {


    /**
     * Captures the number in ffmpeg status text such as "bitrate=1500.5kbits/s"; the speed
     * listener and parseBitrate share it, so both read the same figure.
     */
    private final Pattern bitratePattern = Pattern.compile("bitrate\\s*=\\s*([\\d\\.]+)kbits\\/s");


    public FfmpegDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }

    @Override
    protected int getTotalFragment() {
        if (downloadContext.getM3u8File() != null) {
            return downloadContext.getM3u8File().getExtInfoList().size();
        }
        return 1;
    }

    /**
     * The command as an argument list, so no shell reads the URL, the headers or the file name.
     */
    @Override
    protected List<String> buildDownloadArgList() {
        List<String> cmd = new ArrayList<>();
        String ffmpegPath = FfmpegUtil.getFfmpegPath();
        String baseUrl = MyUrlUtil.processUrlRelativePath(videoInfoItem.getBaseUrl());
        Map<String, String> headers = downloadConfig.getHeaders();
        cmd.add(ffmpegPath);
        if (baseUrl.startsWith("rtmp")) {
            cmd.addAll(List.of("-rtmp_live", "live"));
        }

        // Headers are sent only for HTTP sources. When a probe of the URL classifies it as video,
        // the headers the probe returns replace the configured ones; otherwise the configured map
        // is used as it is.
        if (baseUrl.startsWith("http") && !headers.isEmpty()) {
            UrlInfo urlInfo = DownloadHelper.parseUrlInfo(baseUrl, headers);
            if (urlInfo != null) {
                if (FileTypeEnum.video.equals(urlInfo.getFileTypeEnum())) {
                    headers = urlInfo.getHeaders();
                }
            }
            addHeaderArgs(cmd, headers);
        }

        // The header options are placed before -i so that they apply to this input; "-c copy"
        // copies the streams without re-encoding them.
        cmd.addAll(List.of("-i", baseUrl));
        cmd.addAll(List.of("-c", "copy"));
        cmd.add(videoInfo.getDestFullFileName());
        if (baseUrl.startsWith("rtmp")) {
            cmd.addAll(List.of("-f", "flv"));
        } else {
            cmd.addAll(List.of("-f", String.valueOf(videoInfoItem.getFileExt())));
        }
        return cmd;
    }

    /**
     * Passes the User-Agent as -user_agent and the other non-blank headers as one -headers value,
     * a CRLF-joined list.
     */
    static void addHeaderArgs(List<String> cmd, Map<String, String> headers) {
        StringJoiner headerSj = new StringJoiner("\r\n");
        headers.forEach((k, v) -> {
            if (StrUtil.isBlank(v)) {
                return;
            }
            // The key match is exact and case-sensitive, so a "user-agent" key goes into -headers
            // instead. Example: {User-Agent: A, Referer: r, Cookie: ""} gives -user_agent A
            // -headers "Referer: r".
            if (k.equals("User-Agent")) {
                cmd.addAll(List.of("-user_agent", v));
            } else {
                headerSj.add(String.format("%s: %s", k, v));
            }
        });

        String headerContent = headerSj.toString();
        if (StrUtil.isNotBlank(headerContent)) {
            cmd.addAll(List.of("-headers", headerContent));
        }
    }

    /**
     * This calls buildDownloadArgList again, so the URL probe runs a second time just to produce
     * the log text.
     */
    @Override
    protected String buildDownloadCmd() {
        // Used only for log output; the argument list is what runs.
        return ProcessUtil.formatArgsForLog(buildDownloadArgList());
    }

    @Override
    protected void addProcessListener() {
        // Lines such as "Opening '...' for reading" mark each input ffmpeg opens and go to the
        // fragment consumer; bitrate status lines go to the speed consumer.
        streamExchange.getExchangeObserver().register(new NoLimitMatchListener(new FfmpegFragmentConsumer(this), Pattern.compile("[O|o]pening\\s+'.*'\\s+for\\s+reading")));
        streamExchange.getExchangeObserver().register(new NoLimitMatchListener(new FfmpegSpeedConsumer(this), bitratePattern));
    }

    final long parseBitrate() {
        String content = streamExchange.getPrintContent();
        if (StrUtil.isNotBlank(content)) {
            logger.debug(content);
            // Takes the first match in the printed content, which is in kbit/s, multiplies it by
            // 1024 and truncates it, so "1500.5" gives 1536512.
            String bitrate = ReUtil.getGroup1(bitratePattern, content);
            if (bitrate == null) {
                return 0;
            }
            return (long) (Double.parseDouble(bitrate) * 1024);
        }
        return 0;
    }

    @Override
    @SneakyThrows
    protected File doAfter(List<File> fileList) {
        String destFileName = videoInfo.getDestFullFileName();
        File videoFile = new File(destFileName);

        // When an audio file comes back, it is merged with the video into
        // "<downloadName>_merge.<ext>" in the destination directory and that file is returned;
        // otherwise the ffmpeg output is returned as it is.
        File audFile = downloadAudio();
        if (audFile != null) {
            String destMergeFileName = FileUtil.getAbsolutePath(videoInfo.getDestDir(), videoInfo.getDownloadName() + "_merge." + videoInfo.getFileExt());
            avMerge(videoFile.getAbsolutePath(), audFile.getAbsolutePath(), destMergeFileName);
            return new File(destMergeFileName);
        } else {
            return videoFile;
        }
    }


}
