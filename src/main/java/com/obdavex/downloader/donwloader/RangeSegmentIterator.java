/*
 * Hands out one SingleDownloader per byte range, first over the video stream's ranges, then over
 * the audio stream's when the owning RangeDownloader reports a positive audio length. The current
 * range state lives in currentSegment and is shared by both methods. hasNext must be called before
 * each next, because only hasNext moves iteration from video to audio.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.net.RequestParam;

import java.util.Iterator;

/**
 * 生成分段下载任务的迭代器，先视频后音频
 */
class RangeSegmentIterator implements Iterator<SingleDownloader> {
    RangeLengthOffset currentSegment;
    final RangeDownloader downloader;

    RangeSegmentIterator(RangeDownloader downloader) {
        this.downloader = downloader;
        // Iteration starts on the video stream, and the segment is given the length minus one: a
        // videoLength of 1000 passes 999.
        currentSegment = new RangeLengthOffset(true, downloader.videoLength - 1L);
    }

    @Override
    public boolean hasNext() {
        if (currentSegment.hasNext()) {
            return true;
        }
        // The switch can happen only while still on video and only if audio has bytes, so an audio
        // length of 0 ends iteration after the video ranges.
        if (shouldStartAudio()) {
            currentSegment = new RangeLengthOffset(false, downloader.audioLength - 1L);
            // The check runs again so that an audio segment with no ranges still yields false.
            return hasNext();
        }
        return false;
    }

    private boolean shouldStartAudio() {
        return downloader.audioLength > 0L && currentSegment.isVideo();
    }

    @Override
    public SingleDownloader next() {
        String downloadUrl;
        if (currentSegment.isVideo()) {
            downloadUrl = downloader.videoInfoItem.getBaseUrl();
        } else {
            downloadUrl = downloader.videoInfoItem.getAudioUrl();
        }
        RequestParam requestParam = downloader.buildPublicRequestParam();
        requestParam.setUrl(downloadUrl);
        requestParam.addHeader("Range", currentSegment.getRangeStr());
        SingleDownloader singleDownloader = new SingleDownloader(downloader.downloadConfig.getTempDir(),
                downloader.buildFileName(downloader.downloadConfig.getDownloadName(), currentSegment.isVideo(), currentSegment.getIndex()),
                requestParam, downloader.progressBar, downloader.videoInfoItem, downloader.downloadContext);
        // The index advances only after the file name is built, so each part file carries the
        // index of the range it fetches.
        currentSegment.incIndex();
        return singleDownloader;
    }
}
