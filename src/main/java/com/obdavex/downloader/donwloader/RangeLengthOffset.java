package com.obdavex.downloader.donwloader;

import com.obdavex.common.utils.DownloadUtil;

public class RangeLengthOffset {
    /**
     * Walks one stream in inclusive byte ranges. length is the last byte index, not a byte count.
     */
    private long start = 0;
    /**
     * -1 makes the first range start at 0.
     */
    private long end = -1;
    private final long length;
    private int index = 0;
    private boolean video = true;

    //1MB
    public static final long BATCH_SIZE = 1024 * 1024;

    public RangeLengthOffset(boolean isVideo, long length) {
        this.length = length;
        this.video = isVideo;
    }
    /**
     * 按长度生成下一个 range 字符串。
     * <p>
     * Range 字符串的生成遵循规则：
     * 1. 起始偏移量（start）为上一次结束偏移量（end）加一。
     * 2. 结束偏移量（end）为起始偏移量（start）加上固定片段大小（BATCH_SIZE），且不超过 length。
     * 3. 返回的范围字符串由 DownloadUtil.buildRangeStr 生成。
     * </p>
     *
     * @return 表示当前范围的字符串。
     */
    public String getRangeStr() {
        // Both ends are inclusive and end = start + BATCH_SIZE - 1, so a full range holds
        // BATCH_SIZE bytes: 0-1048575, then 1048576-2097151, with the last range clipped to length.
        start = end + 1;
        end = Math.min(length, start + RangeLengthOffset.BATCH_SIZE - 1);
        return DownloadUtil.buildRangeStr(start, end);
    }

    public int incIndex(){
        // Returns the index before incrementing.
        return index++;
    }

    /**
     * 是否还有更多的范围可以生成。
     * <p>
     * 该方法通过检查下载是否完成来决定是否还有更多的范围可以生成。
     * 如果下载完成，则没有更多的范围可以生成。
     * </p>
     *
     * @return true 表示还有更多范围可以生成，false 表示下载完成，不再有范围需要生成。
     */
    public boolean hasNext() {
        // With length -1, from an empty stream, no range is produced.
        return end < length;
    }

    public boolean isVideo() {
        return video;
    }

    public int getIndex() {
        return index;
    }
}
