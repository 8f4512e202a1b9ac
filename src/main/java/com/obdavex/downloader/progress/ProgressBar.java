/*
 * Holds a download's progress: finished parts out of a total, downloaded bytes, an optional
 * explicit percentage, a status and a speed text. The status, percentage and speed setters and
 * incFinishCount push the whole bar to the single ProgressListener on the caller's thread.
 * appendDownloadSize updates the byte count without notifying. The two counters are AtomicLongs so
 * concurrent part downloads can update them. setTotalCount starts a new round by zeroing both
 * counters and dropping the percentage.
 */
package com.obdavex.downloader.progress;

import com.obdavex.common.enums.DownloadStatusEnum;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 进度条
 */
public class ProgressBar {
    /**
     * 总数量
     */
    private long totalCount;

    /**
     * 已完成数量
     */
    private AtomicLong finishedCount;

    /**
     * 已下载大小
     */
    private AtomicLong downloadedSize;
    /**
     * 监听器
     */
    private ProgressListener progressListener;
    /**
     * 显示的百分比，设置后优先于数量计算
     */
    private Double percentage;
    /**
     * 当前状态
     */
    private DownloadStatusEnum downloadStatusEnum;
    /**
     * 显示速度
     */
    private String speed;

    public ProgressBar(long totalCount) {
        this.totalCount = totalCount;
        this.finishedCount = new AtomicLong(0L);
        this.downloadedSize = new AtomicLong(0L);
    }

    /**
     * Zeroes the existing counters in place rather than replacing them, so an AtomicLong installed
     * through setFinishedCount or setDownloadedSize stays in use. Clearing percentage returns
     * getPercentage and getDisplayText to the count-based result.
     */
    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
        this.finishedCount.set(0L);
        this.downloadedSize.set(0L);
        percentage = null;
    }

    public void setDownloadStatusEnum(DownloadStatusEnum downloadStatusEnum) {
        this.downloadStatusEnum = downloadStatusEnum;
        onNotify();
    }

    /**
     * With no listener set, updates are only stored and nobody is told.
     */
    private void onNotify() {
        if (progressListener != null) {
            progressListener.onNotify(this);
        }
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
        onNotify();
    }

    public void setSpeed(String speed) {
        this.speed = speed;
        onNotify();
    }

    /**
     * No notification is sent here: listeners see the new byte total only on the next status,
     * speed, percentage or finish-count change.
     */
    public void appendDownloadSize(long size) {
        downloadedSize.addAndGet(size);
    }

    public void incFinishCount() {
        finishedCount.incrementAndGet();
        onNotify();
    }

    public long getDownloadedSize() {
        return downloadedSize.get();
    }

    /**
     * An explicit percentage is returned unchanged. Otherwise the result is the fraction
     * finished/total, so 3 of 4 gives 0.75. A negative total also falls into the 0.0 case.
     */
    public double getPercentage() {
        if (percentage != null) {
            return percentage;
        }
        // A total of 0 gives 0.0, which also avoids dividing by zero.
        if (totalCount < 1L) {
            return 0.0;
        }
        if (finishedCount.get() == totalCount) {
            return 1.0;
        }
        return finishedCount.get() / (double) (totalCount);
    }

    /**
     * An explicit percentage shows as its value followed by a percent sign, so 42.5 gives "42.5%".
     * Otherwise the counts are shown, such as "3/4".
     */
    public String getDisplayText() {
        if (percentage != null) {
            return percentage + "%";
        }
        return String.format("%d/%d", finishedCount.get(), totalCount);
    }

    public long getTotalCount() {
        return totalCount;
    }

    /**
     * This returns the live counter, so callers can change it without the listener being notified.
     */
    public AtomicLong getFinishedCount() {
        return finishedCount;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public DownloadStatusEnum getDownloadStatusEnum() {
        return downloadStatusEnum;
    }

    public String getSpeed() {
        return speed;
    }

    /**
     * This replaces the counter object, and later setTotalCount calls zero the new instance.
     */
    public void setFinishedCount(AtomicLong finishedCount) {
        this.finishedCount = finishedCount;
    }

    public void setDownloadedSize(AtomicLong downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Compares the derived getPercentage, not the raw field, so a bar set to an explicit 0.5
     * matches one at 1 of 2 when the other fields agree. AtomicLong does not override equals, so
     * finishedCount matches only when both bars hold the same instance. downloadedSize is compared
     * by value.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ProgressBar)) {
            return false;
        }
        ProgressBar other = (ProgressBar) o;
        // canEqual lets a subclass refuse equality with a plain ProgressBar in either direction.
        if (!other.canEqual(this)) {
            return false;
        }
        if (getTotalCount() != other.getTotalCount()) {
            return false;
        }
        if (Double.compare(getPercentage(), other.getPercentage()) != 0) {
            return false;
        }
        AtomicLong thisFinishedCount = getFinishedCount();
        AtomicLong otherFinishedCount = other.getFinishedCount();
        if (thisFinishedCount == null ? otherFinishedCount != null : !thisFinishedCount.equals(otherFinishedCount)) {
            return false;
        }
        if (getDownloadedSize() != other.getDownloadedSize()) {
            return false;
        }
        ProgressListener thisListener = getProgressListener();
        ProgressListener otherListener = other.getProgressListener();
        if (thisListener == null ? otherListener != null : !thisListener.equals(otherListener)) {
            return false;
        }
        DownloadStatusEnum thisStatus = getDownloadStatusEnum();
        DownloadStatusEnum otherStatus = other.getDownloadStatusEnum();
        if (thisStatus == null ? otherStatus != null : !thisStatus.equals(otherStatus)) {
            return false;
        }
        String thisSpeed = getSpeed();
        String otherSpeed = other.getSpeed();
        if (thisSpeed == null ? otherSpeed != null : !thisSpeed.equals(otherSpeed)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ProgressBar;
    }

    /**
     * Combines the same values that equals checks, using a multiplier of 59 and 43 for null, and
     * folds each long by XOR of its high and low halves. Because the counters change, the hash
     * changes as progress advances.
     */
    @Override
    public int hashCode() {
        int result = 1;
        long total = getTotalCount();
        result = result * 59 + (int) (total >>> 32 ^ total);
        long percentageBits = Double.doubleToLongBits(getPercentage());
        result = result * 59 + (int) (percentageBits >>> 32 ^ percentageBits);
        AtomicLong finished = getFinishedCount();
        result = result * 59 + (finished == null ? 43 : finished.hashCode());
        long downloaded = getDownloadedSize();
        result = result * 59 + (int) (downloaded >>> 32 ^ downloaded);
        ProgressListener listener = getProgressListener();
        result = result * 59 + (listener == null ? 43 : listener.hashCode());
        DownloadStatusEnum status = getDownloadStatusEnum();
        result = result * 59 + (status == null ? 43 : status.hashCode());
        String currentSpeed = getSpeed();
        return result * 59 + (currentSpeed == null ? 43 : currentSpeed.hashCode());
    }

    @Override
    public String toString() {
        // The output includes the listener's own toString and the derived percentage rather than
        // the raw field.
        return "ProgressBar(totalCount=" + getTotalCount() + ", finishedCount=" + getFinishedCount()
                + ", downloadedSize=" + getDownloadedSize() + ", progressListener=" + getProgressListener()
                + ", percentage=" + getPercentage() + ", downloadStatusEnum=" + getDownloadStatusEnum() + ", speed="
                + getSpeed() + ")";
    }
}
