package com.obdavex.common.enums;

/**
 * Events a DownloadObserver passes to its listeners.
 */
public enum DownloadEventEnum {
    /**
     * 下载开始
     */
    ALL_ING,
    /**
     * 下载结束
     */
    ALL_END
}
