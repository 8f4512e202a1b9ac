/*
 * Callback contract that receives an event enum and a download context; implementers must handle
 * completion.
 */
package com.obdavex.downloader.observer;

import com.obdavex.common.enums.DownloadEventEnum;
import com.obdavex.downloader.context.DownloadContext;

public interface DownloadListener {
    void onComplete(DownloadEventEnum downloadEventEnum, DownloadContext downloadContext);

    /**
     * The default body is empty, so an implementation can skip error handling and override only
     * onComplete.
     */
    default void onError(DownloadEventEnum downloadEventEnum, DownloadContext downloadContext, Throwable throwable) {
    }
}
