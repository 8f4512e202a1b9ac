/*
 * Downloads an HLS playlist segment by segment through the FragmentDownloader machinery, then
 * joins the segments into the destination file and may add a separately downloaded audio track.
 * splitToSingleDownloader wraps the playlist entries in an M3u8SegmentIterator bound to this
 * downloader. fetchBytes and parseHexBytes turn key or IV references into bytes. The context's
 * M3u8File must be set, since every method here reads it without a null check.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.util.ObjectUtil;

import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.exceptions.VideoMergeException;
import com.obdavex.common.model.M3u8File;
import com.obdavex.common.model.M3u8Info;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.MyStrUtil;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class M3u8Downloader extends FragmentDownloader {
    static final Logger m3u8Logger = LoggerFactory.getLogger(M3u8Downloader.class);
    /**
     * Matched as a substring of the merge process's error message to report a full disk.
     */
    static String diskFullMessage = "No space left on device";

    public M3u8Downloader(DownloadContext downloadContext) {
        super(downloadContext);
    }



    /**
     * Counts the playlist entries with no fallback to 1, so a missing playlist throws a
     * NullPointerException.
     */
    @Override
    protected int getTotalFragment(){
        return downloadContext.getM3u8File().getExtInfoList().size();
    }



    @Override
    protected File doAfter(List<File> fileList) {
        M3u8File m3u8File = downloadContext.getM3u8File();

        String destFullFileName = videoInfo.getDestFullFileName();
        // Any earlier output is removed first, so neither merge path starts on an old file.
        FileUtil.deleteFile(destFullFileName);
        // Byte-range playlists, items with isCctvDecrypt set and contexts that require file
        // merging are joined by plain byte concatenation of the downloaded fragments in order. All
        // others go through an outside merge command over the temp directory's fragments.
        if (m3u8File.isRangeType() || videoInfoItem.isCctvDecrypt() || downloadContext.isMustFileMerge()) {
            FileUtil.mergeFiles(destFullFileName, fileList);
        } else {
            String[] mergeCmd = ScriptHelper.createMergeCmd(destFullFileName, ScriptHelper.buildMergeFileCmd(downloadConfig.getTempDir(), downloadConfig.getDownloadName()));
            try {
                ProcessUtil.runCmd(mergeCmd);
            } catch (SubProcessExecutionException processExecutionException) {
                if (processExecutionException.getMessage() != null && processExecutionException.getMessage().contains(diskFullMessage)) {
                    throw new VideoMergeException("磁盘空间不足");
                }
                // With this fallback enabled, a failed merge command falls back to byte
                // concatenation and returns right away, so no audio track is fetched or merged on
                // this path.
                if (downloadContext.isTsMergeFailAutoFileMerge()) {
                    FileUtil.mergeFiles(destFullFileName, fileList);
                    return new File(destFullFileName);
                }
                logger.error("merge video fail", processExecutionException);
                throw new VideoMergeException();
            }
        }
        File videoFile = new File(destFullFileName);
        // A returned audio file is merged with the video into "<downloadName>_merge.<ext>", and
        // that file is returned instead of the video.
        File audFile = downloadAudio();
        if (audFile != null) {
            String destMergeFileName = FileUtil.getAbsolutePath(videoInfo.getDestDir(), videoInfo.getDownloadName() + "_merge." + videoInfo.getFileExt());
            avMerge(videoFile.getAbsolutePath(), audFile.getAbsolutePath(), destMergeFileName);
            return new File(destMergeFileName);
        } else {
            return videoFile;
        }
    }

    @Override
    protected File downloadAudio() {
        try {
            logger.info("start download m3u8Audio for [{}]", videoInfo.getVid());
            // The audio track is fetched as a separate download with its own VideoInfo. It gets a
            // serialization-made deep copy of the download config, so the nested run cannot change
            // this one's config, plus mp3 as the extension and "<vid>_aud" as both id and name.
            if (videoInfoItem.getAudioUrl() != null) {
                VideoInfo subVideoInfo = new VideoInfo();
                VideoInfoItem subVideoInfoItem = new VideoInfoItem();
                subVideoInfoItem.setBaseUrl(videoInfoItem.getAudioUrl());
                subVideoInfoItem.setUseFfmpeg(videoInfoItem.isUseFfmpeg());
                subVideoInfo.setDownloadConfig(ObjectUtil.cloneByStream(videoInfo.getDownloadConfig()))
                        .setFileExt("mp3")
                        .setVideoHostEnum(videoInfo.getVideoHostEnum())
                        .setVideoInfoItemList(Collections.singletonList(subVideoInfoItem));
                subVideoInfo.setVid(videoInfo.getVid() + "_aud");
                subVideoInfo.setDownloadName(videoInfo.getVid() + "_aud");
                return DownloadHelper.download(subVideoInfo);
            } else {
                logger.info("end download m3u8Audio for [{}]", videoInfo.getVid());
            }
        } catch (Exception e) {
            // Any failure is logged and yields null, so doAfter keeps the video alone.
            logger.warn("download audio fail[{}]", videoInfo.getVid(), e);
            return null;
        }
        return null;
    }

    @Override
    public long calFileSize() {
        int totalWork = getTotalFragment();
        // Samples the second playlist entry, or the only one, and multiplies that segment's size
        // by the entry count. The temp file name takes whatever value index was left at: 1 for one
        // entry, 0 for two and -1 for more.
        Iterator<M3u8Info> iterator = downloadContext.getM3u8File().getExtInfoList().iterator();
        int index = 2;
        M3u8Info m3u8Info = null;
        while (iterator.hasNext() && index-- > 0) {
            m3u8Info = iterator.next();
        }
        if (m3u8Info == null) {
            return 0;
        }
        //获取1个下载链接的文件大小以此来预估整个下载文件的大小
        RequestParam param = buildPublicRequestParam();
        param.setUrl(m3u8Info.getUrl());
        return new SingleDownloader(downloadConfig.getTempDir(),
                downloadConfig.getDownloadName() + "_" + index,
                param,
                null,
                null,
                null,
                null,
                videoInfoItem,
                downloadContext
        ).getSize() * totalWork;
    }

    /**
     * 构建分片下载器迭代器
     */
    @Override
    protected Iterator<SingleDownloader> splitToSingleDownloader() {
        Iterator<M3u8Info> iterator = downloadContext.getM3u8File().getExtInfoList().iterator();
        return new M3u8SegmentIterator(this, iterator);
    }

    final byte[] fetchBytes(String url) {
        if (url.startsWith("data")) {
            // Everything after the first comma is Base64-decoded; with no comma, indexOf gives -1,
            // so the whole string is decoded.
            String base64Url = url.substring(url.indexOf(",") + 1);
            return Base64.getDecoder().decode(base64Url);
        } else if (url.startsWith("0x")) {
            // A key given inline as hex, as an IV is.
            return MyStrUtil.hexStringToByteArray(url.substring(2));
        } else {
            // Any other value is fetched over the network with the configured headers.
            return NetService.downloadBytes(url, videoInfo.getDownloadConfig().getHeaders());
        }
    }

    final byte[] parseHexBytes(String hexStr) {
        if (hexStr != null) {
            // Drops the first two characters, a "0x" prefix, before parsing the hex; null yields a
            // new 16-byte array.
            return MyStrUtil.hexStringToByteArray(hexStr.substring(2));
        } else {
            return new byte[16];
        }
    }

}
