/*
 * Contract for filling an already created download context from a video, one implementation per
 * stream format.
 */
package com.obdavex.downloader.context;

import com.obdavex.common.model.VideoInfo;

public interface ContextBuilder {
    /**
     * create downloadContext
     * @param videoInfo videoInfo
     */
    void build(DownloadContext downloadContext,VideoInfo videoInfo) throws Exception;
}
