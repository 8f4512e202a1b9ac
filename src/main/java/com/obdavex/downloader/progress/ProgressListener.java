/*
 * Callback that receives the whole ProgressBar each time it notifies.
 */
package com.obdavex.downloader.progress;

public abstract class ProgressListener {
    public abstract void onNotify(ProgressBar progressBar);
}
