/*
 * Downloads a video, and optionally a separate audio stream, as fixed 1 MiB Range pieces, then
 * reassembles them. getTotalFragment asks the server for each stream's length and keeps the
 * lengths in fields. doAfter reads those fields, so it depends on that call having run first.
 * Merging finds the part files for each stream by a name pattern and joins them. When there is
 * audio, it then muxes the two into the destination file.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.io.FileUtil;

import com.obdavex.common.utils.KeyUtil;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分片下载具体实现
 */
public class RangeDownloader extends FragmentDownloader {
    private static final Logger log = LoggerFactory.getLogger(RangeDownloader.class);

    /**
     * The size of one range.
     */
    private final static long CHUNK_SIZE = RangeLengthOffset.BATCH_SIZE;

    long videoLength;
    long audioLength;

    public RangeDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }


    @Override
    protected int getTotalFragment() {
        // Queries the remote lengths on every call and stores them in videoLength and audioLength.
        // Audio counts only when an audio URL is set.
        //请求接口，获取长度
        long fragmentCount = 0;
        // A null audio URL leaves audioLength at its previous value, which starts at 0.
        videoLength = getRangeLength(videoInfoItem.getBaseUrl());
        fragmentCount += toFragmentCount(videoLength);
        if (videoInfoItem.getAudioUrl() != null) {
            audioLength = getRangeLength(videoInfoItem.getAudioUrl());
            fragmentCount += toFragmentCount(audioLength);
        }
        return (int) fragmentCount;
    }
    @Override
    public long calFileSize() {
        // Rounds up to whole chunks, so the estimate can exceed the real size by up to one chunk
        // per stream.
        return getTotalFragment() * CHUNK_SIZE;
    }


    private int toFragmentCount(long length) {
        // Ceiling division. Example: 2621440 bytes gives 2 full chunks plus 1 for the remaining
        // 524288, so 3.
        return (int) (length / CHUNK_SIZE + (length % CHUNK_SIZE > 0 ? 1 : 0));
    }

    /**
     * 通过迭代器实现 split 的迭代器
     */
    @Override
    protected Iterator<SingleDownloader> splitToSingleDownloader() {
        return new RangeSegmentIterator(this);
    }

    @Override
    protected File doAfter(List<File> fileList) {
        // Audio is merged only when audioLength is positive, which requires getTotalFragment to
        // have stored it.
        return rangeMergeSegment(downloadConfig.getDownloadName(), audioLength > 0);
    }

    /**
     * 构建文件匹配规则
     *
     * @param baseName 基准文件
     * @param isVideo  是否是视频
     * @return {@link Pattern }
     */
    protected Pattern getMatchPattern(String baseName, boolean isVideo) {
        String videoStr = isVideo ? "vid" : "aud";
        // The name is quoted so it matches literally, whatever it holds. Group 1 captures the part
        // index.
        baseName = Pattern.quote(baseName);
        // Group 1 captures the part index, with "_" as the separator given to
        // KeyUtil.constructKey.
        return Pattern.compile(KeyUtil.constructKey("_", baseName, videoStr, "(\\d+)\\.part"));
    }
    /**
     * With audio, the muxed result is written straight to the destination path. Without audio, the
     * merged video file is moved there, overwriting any existing file.
     */
    protected File rangeMergeSegment(String baseName, boolean hasAudio) {
        //合并视频
        log.debug("开始合并视频文件[{}]", baseName);
        Pattern pattern = getMatchPattern(baseName, true);
        File videoFile = mergeFile(pattern, true);
        log.debug("结束合并视频文件[{}]", baseName);

        if (hasAudio) {
            //合并音频
            log.debug("开始合并音频文件[{}]", baseName);
            pattern = getMatchPattern(baseName, false);
            File audioFile = mergeFile(pattern, false);
            log.debug("结束合并音频文件[{}]", baseName);

            log.debug("开始合并音视频文件[{}]", baseName);
            avMerge(videoFile.getAbsolutePath(), audioFile.getAbsolutePath(), videoInfo.getDestFullFileName());
            log.debug("结束合并音视频文件[{}]", baseName);
            videoFile = new File(videoInfo.getDestFullFileName());
        }
        File targetFile = new File(videoInfo.getDestFullFileName());
        FileUtil.move(videoFile, targetFile, true);
        return targetFile;
    }
}
