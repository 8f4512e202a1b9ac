/*
 * Records a live stream with ffmpeg, either into one file or into time-cut segments, and reports
 * progress as a single fragment. buildDownloadArgList builds the argument vector and reuses
 * FfmpegDownloader.addHeaderArgs for the request headers. addProcessListener wires the fragment
 * and speed consumers to ffmpeg's output. When a segment name pattern is set, doAfter returns the
 * destination directory holding the pieces.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.stream.observer.NoLimitMatchListener;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FfmpegLiveDownloader extends OutterDownloader {


    private final Pattern bitratePattern = Pattern.compile("bitrate\\s*=\\s*([\\d\\.]+)kbits\\/s");


    public FfmpegLiveDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }

    @Override
    protected int getTotalFragment() {
        return 1;
    }

    /**
     * The command as an argument list, so no shell reads the URL, the headers or the file names.
     */
    @Override
    protected List<String> buildDownloadArgList() {
        List<String> cmd = new ArrayList<>();
        String ffmpegPath = FfmpegUtil.getFfmpegPath();
        String baseUrl = MyUrlUtil.processUrlRelativePath(videoInfoItem.getBaseUrl());

        Map<String, String> headers = downloadConfig.getHeaders();
        cmd.add(ffmpegPath);
        // -y makes ffmpeg overwrite an existing output file instead of asking on the console.
        cmd.add("-y");
        if (baseUrl.startsWith("http") && !headers.isEmpty()) {
            // Items already marked as passing the test skip the URL probe and keep the configured
            // headers.
            if(!videoInfoItem.isPassTest()) {
                UrlInfo urlInfo = DownloadHelper.parseUrlInfo(baseUrl, headers);

                if (urlInfo != null) {
                    if (FileTypeEnum.video.equals(urlInfo.getFileTypeEnum())) {
                        headers = urlInfo.getHeaders();
                    }
                }
            }
            FfmpegDownloader.addHeaderArgs(cmd, headers);
        }

        cmd.addAll(List.of("-i", baseUrl));
        if(baseUrl.startsWith("rtmp")){
            // Only rtmp sources get the reconnect options, with a maximum reconnect delay of 2
            // seconds.
            cmd.addAll(List.of("-reconnect", "1", "-reconnect_at_eof", "1", "-reconnect_streamed", "1", "-reconnect_delay_max", "2"));
        }
        // aac_adtstoasc rewrites ADTS-framed AAC so it can be stream-copied into containers that
        // need the other framing, such as MP4.
        cmd.addAll(List.of("-bsf:a", "aac_adtstoasc"));
        cmd.addAll(List.of("-c", "copy"));
        // When segment seconds are set, the segment muxer cuts the output into pieces of about
        // that many seconds each.
        if(videoInfoItem.getSegmentSecond()!=null){
            cmd.addAll(List.of("-f", "segment", "-segment_time", String.valueOf(videoInfoItem.getSegmentSecond())));
        }
        if(videoInfoItem.getSegmentNamePattern()!=null){
            // This is a literal replace, not a regex: the text "(\d+)" in the pattern becomes
            // ffmpeg's "%d" counter. So "rec_(\d+).ts" is written as rec_0.ts, rec_1.ts and so on
            // inside destDir.
            String segmentName = videoInfoItem.getSegmentNamePattern().replace("(\\d+)", "%d");
            cmd.add(videoInfo.getDestDir()+ File.separator +segmentName);
        }else {
            cmd.add(videoInfo.getDestFullFileName());
        }

        return cmd;
    }

    @Override
    protected String buildDownloadCmd() {
        // Used only for log output; the argument list is what runs.
        return ProcessUtil.formatArgsForLog(buildDownloadArgList());
    }

    @Override
    protected void addProcessListener() {
        streamExchange.getExchangeObserver().register(new NoLimitMatchListener(new FfmpegLiveFragmentConsumer(this), Pattern.compile("[O|o]pening\\s+'.*'\\s+for\\s+reading")));
        streamExchange.getExchangeObserver().register(new NoLimitMatchListener(new FfmpegLiveSpeedConsumer(this), bitratePattern));
    }

    /**
     * Pieces named by the segment pattern lie in destDir, which stands for the recording as
     * FlvDownloader's does.
     */
    @Override
    protected File doAfter(List<File> fileList) {
        return videoInfoItem.getSegmentNamePattern() != null ? new File(videoInfo.getDestDir()) : super.doAfter(fileList);
    }

    /**
     * Reads the first bitrate figure in the printed output, multiplies it by 1024 and truncates
     * it; blank output or no match gives 0. For example, "800kbits/s" gives 819200.
     */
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


}
