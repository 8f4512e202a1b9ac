/*
 * Forwards each completion or error event to every registered listener in registration order,
 * while itself acting as one DownloadListener.
 */
package com.obdavex.downloader.observer;

import com.obdavex.common.enums.DownloadEventEnum;
import com.obdavex.downloader.context.DownloadContext;

import java.util.ArrayList;
import java.util.List;

public class DownloadObserver implements DownloadListener {
    /**
     * A plain ArrayList keeps duplicates, so a listener registered twice is notified twice.
     */
    List<DownloadListener> listeners = new ArrayList<>();

    public void register(DownloadListener downloadListener) {
        listeners.add(downloadListener);
    }

    @Override
    public void onComplete(DownloadEventEnum downloadEventEnum, DownloadContext downloadContext) {
        // If one listener throws, the exception propagates and the listeners after it are skipped.
        for (DownloadListener item : listeners) {
            item.onComplete(downloadEventEnum, downloadContext);
        }
    }

    @Override
    public void onError(DownloadEventEnum downloadEventEnum, DownloadContext downloadContext, Throwable t) {
        for (DownloadListener item : listeners) {
            item.onError(downloadEventEnum, downloadContext, t);
        }
    }

}
