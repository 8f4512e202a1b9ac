/*
 * Turns each parsed M3U8 playlist entry into a SingleDownloader, in playlist order. Before
 * building the downloader it makes sure the entry's init map is fetched to a local file and its
 * encryption key and IV are loaded. The previous map or key is reused while consecutive entries
 * share an equal one. The index counts entries and names both fragment and init files after the
 * entry's position.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.M3u8Info;
import com.obdavex.common.model.M3u8XKey;
import com.obdavex.common.model.M3u8XMap;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.FileUtil;

import java.io.File;
import java.util.Iterator;

class M3u8SegmentIterator implements Iterator<SingleDownloader> {
    final Iterator<M3u8Info> infoIterator;
    /**
     * Key of the previous entry, already holding its IV and key bytes; null when that entry had
     * none.
     */
    M3u8XKey currentXKey;
    final M3u8Downloader m3u8Downloader;
    /**
     * Position of the next entry, starting at 0 and used in the file names.
     */
    int index;
    M3u8XMap currentXMap;

    M3u8SegmentIterator(M3u8Downloader m3u8Downloader, Iterator<M3u8Info> iterator) {
        this.m3u8Downloader = m3u8Downloader;
        this.infoIterator = iterator;
        this.index = 0;
    }

    @Override
    public boolean hasNext() {
        return this.infoIterator.hasNext();
    }

    @Override
    public SingleDownloader next() {
        M3u8Info info = this.infoIterator.next();
        if (info.getXMap() == null) {
            currentXMap = null;
        } else {
            // Only a map that differs from the cached one is fetched, so a run of entries sharing
            // one map downloads it once.
            if (currentXMap == null || !currentXMap.equals(info.getXMap())) {
                //读取init文件并保存
                M3u8XMap thisXMap = info.getXMap();
                String xMapUrl = thisXMap.getUri();
                // The init file is named by the download name and the index of the entry that first
                // uses it.
                String outpath = FileUtil.getAbsolutePath(this.m3u8Downloader.downloadConfig.getTempDir(),
                        this.m3u8Downloader.downloadConfig.getDownloadName() + "_xmap_" + this.index);

                File xMapFile;
                File file = new File(outpath);
                // A file of at least 10 bytes left from an earlier run is reused instead of being
                // downloaded again.
                if (file.exists() && file.length() >= 10) {
                    xMapFile = file;
                } else {
                    RequestParam xmapRequest = this.m3u8Downloader.buildPublicRequestParam();
                    xmapRequest.setUrl(xMapUrl);
                    try {
                        // 先带公共请求头下载，失败后直接按地址下载
                        xMapFile = NetService.downloadFile(xmapRequest, outpath);
                    } catch (Exception e) {
                        M3u8Downloader.m3u8Logger.warn("通过header请求xmap失败:"+xMapUrl+":"+e.getMessage());
                        // If this plain download throws as well, the exception leaves next.
                        xMapFile = NetService.downloadFile(xMapUrl, outpath);
                    }
                }
                thisXMap.setXmapFile(xMapFile);
                currentXMap = thisXMap;
            }
        }
        if (info.getXKey() == null) {
            currentXKey = null;
        } else {
            // Key bytes and IV are loaded once per distinct key; later entries with an equal key
            // reuse them.
            if (currentXKey == null || !currentXKey.equals(info.getXKey())) {
                //读取iv与密钥
                M3u8XKey thisXKey = info.getXKey();

                byte[] iv = m3u8Downloader.parseHexBytes(thisXKey.getIv());
                byte[] key = m3u8Downloader.fetchBytes(thisXKey.getUri());

                thisXKey.setIvByte(iv).setKeyByte(key);
                currentXKey = thisXKey;
            }
        }

        RequestParam fragmentRequest = this.m3u8Downloader.buildPublicRequestParam();
        fragmentRequest.setUrl(info.getUrl());

        // Null key and map are passed through for entries that have none.
        SingleDownloader singleDownloader = new SingleDownloader(this.m3u8Downloader.downloadConfig.getTempDir(),
                this.m3u8Downloader.downloadConfig.getDownloadName() + "_" + this.index,
                fragmentRequest,
                this.m3u8Downloader.rateLimiter, this.currentXKey,
                this.currentXMap,
                this.m3u8Downloader.progressBar,
                this.m3u8Downloader.videoInfoItem, this.m3u8Downloader.downloadContext);
        // Reached only after the map and key steps succeed, so a failure there leaves the index
        // unchanged.
        this.index++;
        return singleDownloader;
    }

}
