/*
 * Turns a video length, and optionally an audio length, into a sequence of SingleDownloaders, one
 * per Range chunk. Each one carries the matching URL, a Range header and a part file name built
 * from the download name, the stream type and the chunk index. The video chunks come first. Once
 * they are used up, hasNext switches to an audio offset, but only when audioLength is positive.
 * next relies on hasNext having been called first, because each call to next takes the following
 * range.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.DownloadConfig;
import com.obdavex.common.net.RequestParam;

import java.util.Iterator;

/**
 * `Range` 分片下载迭代器，同一轮中会先下载视频，再切换到音频。
 */
public class RangeSplitDownloaderIterator implements Iterator<SingleDownloader> {
    RangeLengthOffset offset;
    FragmentDownloader fragmentDownloader;
    DownloadConfig downloadConfig;
    String videoUrl;
    String audioUrl;

    private final long videoLength;

    private final long audioLength;

    public RangeSplitDownloaderIterator(FragmentDownloader fragmentDownloader, String videoUrl, long videoLength, String audioUrl, long audioLength) {
        this.fragmentDownloader = fragmentDownloader;
        this.downloadConfig = fragmentDownloader.downloadConfig;
        this.videoUrl = videoUrl;
        this.audioUrl = audioUrl;
        this.videoLength = videoLength;
        this.audioLength = audioLength;
        // The offset takes the last byte index (length - 1), because range ends are inclusive.
        // Example: 2621440 bytes gives 0-1048575, 1048576-2097151 and 2097152-2621439, then
        // hasNext stops at end 2621439.
        this.offset = new RangeLengthOffset(true, videoLength - 1);
    }

    @Override
    public boolean hasNext() {
        if (offset.hasNext()) {
            return true;
        }
        // The switch happens at most once, because the new offset is not a video offset.
        if (shouldSwitchToAudio()) {
            offset = new RangeLengthOffset(false, audioLength - 1);
            return hasNext();
        }
        return false;
    }

    private boolean shouldSwitchToAudio() {
        return audioLength > 0 && offset.isVideo();
    }

    @Override
    public SingleDownloader next() {
        String url = null;
        if (offset.isVideo()) {
            url = videoUrl;
        } else {
            url = audioUrl;
        }
        RequestParam requestParam = fragmentDownloader.buildPublicRequestParam();
        requestParam.setUrl(url);
        // getRangeStr advances the offset, so each call to next consumes exactly one chunk.
        requestParam.addHeader("Range", offset.getRangeStr());

        // The index is read before incIndex runs, so part files of each stream are numbered from
        // 0.
        String singleFileName = fragmentDownloader.buildFileName(
                downloadConfig.getDownloadName(), offset.isVideo(), offset.getIndex());

        SingleDownloader singleDownloader = new SingleDownloader(
                downloadConfig.getTempDir(), singleFileName, requestParam, fragmentDownloader.progressBar, fragmentDownloader.videoInfoItem, fragmentDownloader.downloadContext);
        offset.incIndex();
        return singleDownloader;
    }
}
