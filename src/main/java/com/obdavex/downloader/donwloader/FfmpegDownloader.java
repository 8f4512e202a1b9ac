package com.obdavex.downloader.donwloader;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.stream.observer.NoLimitMatchListener;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class FfmpegDownloader extends OutterDownloader {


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

    @Override
    protected String buildDownloadCmd() {
        try {
            StringBuilder cmd = new StringBuilder();
            String ffmpegPath = FfmpegUtil.getFfmpegPath();
            String baseUrl = MyUrlUtil.processUrlRelativePath(videoInfoItem.getBaseUrl());
            Map<String, String> headers = downloadConfig.getHeaders();
            cmd.append(ffmpegPath);
            if (baseUrl.startsWith("rtmp")) {
                cmd.append(" -rtmp_live live ");
            }

            if (baseUrl.startsWith("http") && !headers.isEmpty()) {
                UrlInfo urlInfo = DownloadHelper.parseUrlInfo(baseUrl, headers);
                if (urlInfo != null) {
                    if (FileTypeEnum.video.equals(urlInfo.getFileTypeEnum())) {
                        headers = urlInfo.getHeaders();
                    }
                }
                StringJoiner headerSj = new StringJoiner("$'\\r\\n'");
                headers.forEach((k, v) -> {
                    if (StrUtil.isBlank(v)) {
                        return;
                    }
                    if (k.equals("User-Agent")) {
                        cmd.append(" -user_agent \"%s\" ".formatted(v));
                    } else {
                        v = v.replace("\"", "\\\"");
                        k = k.replace("\"", "\\\"");
                        String headerLine = String.format("\"%s: %s\"", k, v);
                        headerSj.add(headerLine);
                    }
                });

                String headerContent = headerSj.toString();
                if (StrUtil.isNotBlank(headerContent)) {
                    cmd.append(String.format(" -headers %s", headerContent));
                }
            }

            cmd.append(String.format(" -i \"%s\"", baseUrl));
            cmd.append(" -c copy ");
            cmd.append(String.format(" \"%s\"", videoInfo.getDestFullFileName()));
            if (baseUrl.startsWith("rtmp")) {
                cmd.append(" -f flv ");
            } else {
                cmd.append(" -f ").append(videoInfoItem.getFileExt());
            }
            return cmd.toString();
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    @Override
    protected void addProcessListener() {
        streamExchange.getExchangeObserver().register(new NoLimitMatchListener(new FfmpegFragmentConsumer(this), Pattern.compile("[O|o]pening\\s+'.*'\\s+for\\s+reading")));
        streamExchange.getExchangeObserver().register(new NoLimitMatchListener(new FfmpegSpeedConsumer(this), bitratePattern));
    }

    final long parseBitrate() {
        String content = streamExchange.getPrintContent();
        if (StrUtil.isNotBlank(content)) {
            logger.debug(content);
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
