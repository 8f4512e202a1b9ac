/*
 * Downloads the selected item of a VideoInfo to one final file, and fills in config defaults for
 * it first. createDownloadContext sets the name, concurrency and folders, then downloadWithRetryV2
 * runs attempts on fresh deep copies and picks yt-dlp, audio-first or video-first. The split paths
 * download each stream through its own VideoInfo copy into a "temp" subfolder and merge the two
 * with an external command. resolveItemSource probes or parses each stream, and createDownloader
 * then picks the downloader class. The context is shared mutable state: each step swaps its
 * VideoInfo and downloader in and out, and the original VideoInfo is put back at the end.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.exceptions.CanNotfindLengthException;
import com.obdavex.common.exceptions.DecryptFailException;
import com.obdavex.common.exceptions.DownloadFailException;
import com.obdavex.common.exceptions.VideoMergeException;
import com.obdavex.common.model.DownloadConfig;
import com.obdavex.common.model.Mpd;
import com.obdavex.common.model.MpdRepresentation;
import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.utils.DashUtil;
import com.obdavex.common.utils.DownloadUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.M3u8Util;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.downloader.context.ContextFactory;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.progress.ProgressBar;
import com.obdavex.downloader.progress.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadHelperV2 {
    private static final Logger log = LoggerFactory.getLogger(DownloadHelperV2.class);

    @SneakyThrows
    public static File downloadWithRetryV2(DownloadContext downloadContext, int retryTime, boolean audioFirst) {
        // Counts down in the loop test, so 3 gives three attempts (3>0, 2>0, 1>0) and the loop
        // ends once it reaches 0.
        int remainingRetries = retryTime;
        Exception fail = null;
        VideoInfo videoInfo = downloadContext.getVideoInfo();
        VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem();

        while (remainingRetries-- > 0) {
            try {
                // Clears a stop flag that an earlier attempt may have set, so the new downloader
                // does not start out stopped.
                downloadContext.getStopStatus().set(false);
                // Serialization clone, so name suffixes, resolved URLs and the temp destDir from a
                // failed attempt stay in that attempt's copy.
                downloadContext.setVideoInfo(ObjectUtil.cloneByStream(videoInfo));
                // The progress bar is made once and kept for all attempts, with the caller's
                // listener attached.
                if (downloadContext.getProgressBar() == null) {
                    downloadContext.setProgressBar(new ProgressBar(0));
                    downloadContext.getProgressBar().setProgressListener(downloadContext.getProgressListener());
                }

                // yt-dlp is checked before the audio-first choice, so a YouTube item that
                // qualifies never goes through the split paths.
                if (shouldUseYtDlp(downloadContext)) {
                    return downloadWithYtDlp(downloadContext);
                }

                // Audio-first needs an audio URL; without one the video-first path is used, and it
                // moves the single video file to the destination.
                if (audioFirst && videoInfoItem.getAudioUrl() != null) {
                    return downloadAudioAndVideoSeparately(downloadContext);
                } else {
                    return downloadVideoThenAudio(downloadContext);
                }
            } catch (InterruptedException | VideoMergeException e) {
                throw e;
            } catch (FileNotFoundException | DecryptFailException e) {
                fail = e;
                if (videoInfoItem.isDashType() || videoInfoItem.isHlsType()) {
                    if (videoInfo.getM3u8MasterUrl() != null) {
                        videoInfoItem.setBaseUrl(videoInfo.getM3u8MasterUrl());
                    }
                    videoInfoItem.setUseFfmpeg(true);
                } else {
                    throw e;
                }
            } catch (CanNotfindLengthException e){
                //以单线程重试
                videoInfo.getDownloadConfig().setDownloadConcurrent(1);
            } catch (Exception e) {
                // Live items are not retried after a general failure.
                if (videoInfoItem.isLive()) {
                    throw e;
                }
                // Only the latest failure is kept. Attempts that end in the length branch above
                // leave fail unchanged.
                fail = e;
            }
        }

        // Rethrows the last recorded failure once attempts run out; if every attempt ended in the
        // length branch, fail is still null and null is returned.
        if (fail != null) {
            throw fail;
        }
        return null;
    }

    /**
     * Fills missing config values on videoInfo in place, creating the config if absent, then
     * builds the context and copies the tool-choice flags onto it.
     */
    public static DownloadContext createDownloadContext(VideoInfo videoInfo, ProgressListener progressListener) {
        DownloadConfig config = videoInfo.getDownloadConfig();
        if (config == null) {
            config = new DownloadConfig();
            videoInfo.setDownloadConfig(config);
        }

        // Name precedence: host + "_" + vid (e.g. "youtube_abc"), then vid alone, then the display
        // title, then "obdavex_" plus the current time in milliseconds.
        if (config.getDownloadName() == null) {
            if (videoInfo.getVid() != null) {
                if (videoInfo.getVideoHostEnum() != null) {
                    config.setDownloadName(videoInfo.getVideoHostEnum() + "_" + videoInfo.getVid());
                } else {
                    config.setDownloadName(videoInfo.getVid());
                }
            } else if (videoInfo.getDisplayTitle() != null) {
                config.setDownloadName(videoInfo.getDisplayTitle());
            } else {
                config.setDownloadName("obdavex_" + System.currentTimeMillis());
            }
        }

        // A null or non-positive concurrency, e.g. 0 or -2, becomes 8.
        if (config.getDownloadConcurrent() == null || config.getDownloadConcurrent() < 1) {
            config.setDownloadConcurrent(8);
        }

        if (config.getTempDir() == null) {
            // Temp folder sits under the project temp dir and is named by videoInfo's download
            // name.
            config.setTempDir(FileUtil.getAbsolutePath(FileUtil.getProjectTempDir(), videoInfo.getDownloadName()));
        }

        if (config.getDestDir() == null) {
            config.setDestDir(FileUtil.getDownloadPath());
        }

        DownloadContext context = ContextFactory.createDownloadContext(videoInfo);
        context.setProgressListener(progressListener);
        // Copied to the context because createDownloader and shouldUseYtDlp read these flags
        // there, not from the config.
        context.setM3u8UseNM3u8DL(config.isM3u8UseNM3u8DL());
        context.setYoutubePreferUseYtDlp(config.isYoutubePreferUseYtDlp());

        return context;
    }

    /**
     * Downloads audio into the temp folder by swapping the item's base URL for its audio URL, then
     * the video through a new VideoInfo, and merges them into the destination.
     */
    private static File downloadAudioThenVideo(DownloadContext context) throws Exception {
        VideoInfo videoInfo = context.getVideoInfo();
        VideoInfoItem item = videoInfo.getSelectedVideoInfoItem();
        DownloadConfig config = videoInfo.getDownloadConfig();
        String destDir = config.getDestDir();
        // The temp folder is a "temp" subfolder of the real destination; the real path is kept in
        // destDir to restore before the final name is built.
        String tempDestDir = FileUtil.getAbsolutePath(config.getDestDir(), "temp");
        FileUtil.sureDirCreated(tempDestDir);
        config.setDestDir(tempDestDir);

        resolveItemSource(item, videoInfo, context);

        // Keeps the video URL, since the next two lines turn this item into an audio-only item.
        String downloadUrl = item.getBaseUrl();
        item.setBaseUrl(item.getAudioUrl());
        item.setAudioUrl(null);
        context.getProgressBar().setDownloadStatusEnum(DownloadStatusEnum.AUDIO_DOWNLOADING);
        BaseDownloader downloader = createDownloader(context);
        context.setDownloader(downloader);
        File audioTempFile = downloader.download();
        if (audioTempFile.exists()) {
            File destFile = null;
            File videoTempFile = null;
            if (downloadUrl != null) {
                VideoInfo videoStreamInfo = new VideoInfo();
                VideoInfoItem videoItem = new VideoInfoItem();
                // The config is cloned while destDir still points at temp, so the video stream is
                // also written there.
                videoStreamInfo.setDownloadConfig(ObjectUtil.cloneByStream(videoInfo.getDownloadConfig()))
                        .setVideoHostEnum(videoInfo.getVideoHostEnum())
                        .setVideoInfoItemList(Collections.singletonList(videoItem));
                videoStreamInfo.setVid(videoInfo.getVid() + "_vid");
                videoStreamInfo.setDownloadName(videoInfo.getDownloadName() + "_vid");
                videoItem.setBaseUrl(downloadUrl).setAudioUrl(null);
                context.setVideoInfo(videoStreamInfo);
                resolveItemSource(videoItem, videoStreamInfo, context);
                downloader = createDownloader(context);
                context.setDownloader(downloader);
                // Cleared again so a stop left by the audio download does not halt the video one.
                context.getStopStatus().set(false);
                context.getProgressBar().setDownloadStatusEnum(DownloadStatusEnum.VIDEO_DOWNLOADING);
                videoTempFile = downloader.download();

                if (!videoTempFile.exists()) {
                    throw new DownloadFailException("视频下载失败");
                }
                // Restored before getDestFullFileName so the merged file lands in the real
                // destination.
                config.setDestDir(destDir);
                videoStreamInfo.setDownloadName(videoInfo.getDownloadName() + "_merge");
                context.getProgressBar().setDownloadStatusEnum(DownloadStatusEnum.AV_MERGE);
                destFile = new File(videoInfo.getDestFullFileName());
                mergeAvFiles(audioTempFile.getAbsolutePath(), videoTempFile.getAbsolutePath(), destFile.getAbsolutePath());

                audioTempFile.delete();
                videoTempFile.delete();
                context.setVideoInfo(videoInfo);
            } else {
                config.setDestDir(destDir);
                destFile = new File(videoInfo.getDestFullFileName());
                // With no video URL the audio file alone becomes the result, overwriting any file
                // already at the destination.
                cn.hutool.core.io.FileUtil.move(audioTempFile, destFile, true);
            }
            return destFile;
        } else {
            throw new DownloadFailException("音频下载失败");
        }
    }

    /**
     * Downloads audio, then video, each through its own copy of videoInfo, and merges them. Both
     * temp files are named from the download name plus "_aud" or "_vid", so a later attempt reuses
     * a temp file that already exists.
     */
    private static File downloadAudioAndVideoSeparately(DownloadContext context) throws Exception {
        VideoInfo videoInfo = context.getVideoInfo();
        VideoInfoItem item = videoInfo.getSelectedVideoInfoItem();
        DownloadConfig config = videoInfo.getDownloadConfig();
        String destDir = config.getDestDir();
        String tempDestDir = FileUtil.getAbsolutePath(config.getDestDir(), "temp");
        FileUtil.sureDirCreated(tempDestDir);
        // Must come before the clones below, since cloneInfoForStream copies the config and with
        // it this temp destDir.
        config.setDestDir(tempDestDir);

        VideoInfo audioInfo = cloneInfoForStream(videoInfo, videoInfo.getVid() + "_aud",
                videoInfo.getDownloadName() + "_aud", item.getAudioUrl());
        context.setVideoInfo(audioInfo);
        resolveItemSource(audioInfo.getSelectedVideoInfoItem(), audioInfo, context);
        context.getProgressBar().setDownloadStatusEnum(DownloadStatusEnum.AUDIO_DOWNLOADING);
        BaseDownloader audioDownloader = createDownloader(context);
        context.setDownloader(audioDownloader);
        File audioTempFile = downloadIfMissing(audioInfo, audioDownloader);

        VideoInfo videoStreamInfo = cloneInfoForStream(videoInfo, videoInfo.getVid() + "_vid",
                videoInfo.getDownloadName() + "_vid", item.getBaseUrl());
        context.setVideoInfo(videoStreamInfo);
        resolveItemSource(videoStreamInfo.getSelectedVideoInfoItem(), videoStreamInfo, context);
        context.getProgressBar().setDownloadStatusEnum(DownloadStatusEnum.VIDEO_DOWNLOADING);
        BaseDownloader videoDownloader = createDownloader(context);
        context.setDownloader(videoDownloader);
        File videoTempFile = downloadIfMissing(videoStreamInfo, videoDownloader);

        config.setDestDir(destDir);
        // Changes only this attempt's copy, so the "_merge" suffix does not build up over retries.
        videoInfo.setDownloadName(videoInfo.getDownloadName() + "_merge");
        context.getProgressBar().setDownloadStatusEnum(DownloadStatusEnum.AV_MERGE);
        File destFile = new File(videoInfo.getDestFullFileName());
        // Uses the returned file, because mergeAvFiles may change a .webm destination to .mp4.
        File mergedFile = mergeAvFiles(videoTempFile.getAbsolutePath(), audioTempFile.getAbsolutePath(),
                destFile.getAbsolutePath());

        // As in downloadVideoThenAudio, the temp files go only once the merged file is seen.
        if (!mergedFile.exists()) {
            throw new VideoMergeException("没有检测到结果文件，请到temp目录看看");
        }
        videoTempFile.delete();
        audioTempFile.delete();
        // Puts the attempt's VideoInfo back in the context after the stream copies were swapped
        // in.
        context.setVideoInfo(videoInfo);
        return mergedFile;
    }

    /**
     * Returns the file already at the stream's expected path without downloading. Otherwise it
     * downloads and checks that the result exists, since the downloader's file is not assumed to
     * exist.
     */
    private static File downloadIfMissing(VideoInfo streamInfo, BaseDownloader downloader) throws Exception {
        File tempFile = new File(streamInfo.getDestFullFileName());
        if (tempFile.exists()) {
            return tempFile;
        }
        tempFile = downloader.download();
        if (!tempFile.exists()) {
            throw new DownloadFailException("视频下载失败");
        }
        return tempFile;
    }

    /**
     * Builds a one-item VideoInfo for a single stream. Item and config are deep copies, so
     * resolving and downloading the stream never change the parent's item or config.
     */
    private static VideoInfo cloneInfoForStream(VideoInfo videoInfo, String vid, String downloadName, String baseUrl) {
        VideoInfo cloned = new VideoInfo();
        VideoInfoItem item = ObjectUtil.cloneByStream(videoInfo.getSelectedVideoInfoItem());
        cloned.setDownloadConfig(ObjectUtil.cloneByStream(videoInfo.getDownloadConfig()))
                .setVideoHostEnum(videoInfo.getVideoHostEnum())
                .setVideoInfoItemList(Collections.singletonList(item));
        cloned.setVid(vid);
        cloned.setTitle(videoInfo.getDisplayTitle());
        cloned.setDownloadName(downloadName);
        // The copy carries one URL; resolveItemSource fills the audio URL again only if probing
        // reports one.
        item.setBaseUrl(baseUrl).setAudioUrl(null);
        return cloned;
    }

    /**
     * Downloads the video stream, then, if the item has an audio URL, downloads audio and merges.
     * Otherwise it moves the video file to the destination.
     */
    private static File downloadVideoThenAudio(DownloadContext context) throws Exception {
        VideoInfo videoInfo = context.getVideoInfo();
        VideoInfoItem item = videoInfo.getSelectedVideoInfoItem();
        DownloadConfig config = videoInfo.getDownloadConfig();
        // 记录原先目标文件夹
        String destDir = config.getDestDir();
        String tempDestDir = FileUtil.getAbsolutePath(config.getDestDir(), "temp");
        FileUtil.sureDirCreated(tempDestDir);
        config.setDestDir(tempDestDir);

        VideoInfo videoStreamInfo = cloneInfoForStream(videoInfo, videoInfo.getVid() + "_vid",
                videoInfo.getDownloadName() + "_vid", item.getBaseUrl());
        context.setVideoInfo(videoStreamInfo);
        resolveItemSource(videoStreamInfo.getSelectedVideoInfoItem(), videoStreamInfo, context);
        context.getProgressBar().setDownloadStatusEnum(DownloadStatusEnum.VIDEO_DOWNLOADING);
        BaseDownloader downloader = createDownloader(context);
        context.setDownloader(downloader);
        // Reuses a "_vid" temp file left by an earlier attempt.
        File videoTempFile = downloadIfMissing(videoStreamInfo, downloader);

        // Markdown items return the temp file as is; nothing is moved out of the temp folder.
        if (VideoQualityEnum.MARKDOWN.equals(item.getVideoQualityEnum())) {
            return videoTempFile;
        }

        File destFile = null;
        File audioTempFile = null;
        // Reads the audio URL of the attempt's own item; an audio URL found while probing the
        // video copy is on that copy's item and is not used here.
        if (item.getAudioUrl() != null) {
            VideoInfo audioInfo = cloneInfoForStream(videoInfo, videoInfo.getVid() + "_aud",
                    videoInfo.getDownloadName() + "_aud", item.getAudioUrl());
            context.setVideoInfo(audioInfo);
            resolveItemSource(audioInfo.getSelectedVideoInfoItem(), audioInfo, context);
            context.getProgressBar().setDownloadStatusEnum(DownloadStatusEnum.AUDIO_DOWNLOADING);
            BaseDownloader audioDownloader = createDownloader(context);
            context.setDownloader(audioDownloader);
            audioTempFile = downloadIfMissing(audioInfo, audioDownloader);

            // Restored before the merged file name is built from the "_merge" name.
            config.setDestDir(destDir);
            videoInfo.setDownloadName(videoInfo.getDownloadName() + "_merge");
            context.getProgressBar().setDownloadStatusEnum(DownloadStatusEnum.AV_MERGE);
            destFile = new File(videoInfo.getDestFullFileName());
            destFile = mergeAvFiles(videoTempFile.getAbsolutePath(), audioTempFile.getAbsolutePath(),
                    destFile.getAbsolutePath());

            // Temp files are deleted only when the merge output exists; otherwise they stay in
            // temp and the retry loop rethrows the merge error.
            if (destFile.exists()) {
                videoTempFile.delete();
                audioTempFile.delete();
            } else {
                throw new VideoMergeException("没有检测到结果文件，请到temp目录看看");
            }
        } else {
            config.setDestDir(destDir);
            destFile = new File(videoInfo.getDestFullFileName());
            // Overwrites any existing file at the destination.
            cn.hutool.core.io.FileUtil.move(videoTempFile, destFile, true);
        }
        context.setVideoInfo(videoInfo);
        return destFile;
    }

    /**
     * Downloads video, then audio through a new VideoInfo, and merges. A .webm destination is
     * renamed to .mp4, so "a/b.webm" becomes "a/b.mp4".
     */
    private static File downloadVideoThenAudioAsMp4(DownloadContext context) throws Exception {
        VideoInfo videoInfo = context.getVideoInfo();
        VideoInfoItem item = videoInfo.getSelectedVideoInfoItem();
        DownloadConfig config = videoInfo.getDownloadConfig();
        // 记录原先目标文件夹
        String destDir = config.getDestDir();
        String tempDestDir = FileUtil.getAbsolutePath(config.getDestDir(), "temp");
        FileUtil.sureDirCreated(tempDestDir);
        config.setDestDir(tempDestDir);

        ProgressBar progressBar = context.getProgressBar();
        resolveItemSource(item, videoInfo, context);

        String audioUrl = item.getAudioUrl();
        // Cleared on the shared item so the first download fetches the video track only; the URL
        // is kept in audioUrl.
        item.setAudioUrl(null);
        progressBar.setDownloadStatusEnum(DownloadStatusEnum.VIDEO_DOWNLOADING);
        BaseDownloader downloader = createDownloader(context);
        context.setDownloader(downloader);
        File videoTempFile = downloader.download();
        if (videoTempFile.exists()) {
            File destFile = null;
            File audioTempFile = null;
            if (audioUrl != null) {
                VideoInfo audioInfo = new VideoInfo();
                VideoInfoItem audioItem = new VideoInfoItem();
                audioInfo.setDownloadConfig(ObjectUtil.cloneByStream(videoInfo.getDownloadConfig()))
                        .setVideoHostEnum(videoInfo.getVideoHostEnum())
                        .setVideoInfoItemList(Collections.singletonList(audioItem));
                audioInfo.setVid(videoInfo.getVid() + "_aud");
                audioInfo.setDownloadName(videoInfo.getDownloadName() + "_aud");
                audioItem.setBaseUrl(audioUrl).setAudioUrl(null);
                context.setVideoInfo(audioInfo);
                resolveItemSource(audioItem, audioInfo, context);
                downloader = createDownloader(context);
                context.setDownloader(downloader);
                // Cleared so a stop left by the video download does not halt the audio one.
                context.getStopStatus().set(false);
                progressBar.setDownloadStatusEnum(DownloadStatusEnum.AUDIO_DOWNLOADING);
                audioTempFile = downloader.download();

                if (!audioTempFile.exists()) {
                    throw new DownloadFailException("音频下载失败");
                }
                // Restored so the name below points at the real destination.
                config.setDestDir(destDir);
                audioInfo.setDownloadName(videoInfo.getDownloadName() + "_merge");
                String destStr = videoInfo.getDestFullFileName();
                // Cuts after the last dot and appends "mp4".
                if (destStr.endsWith(".webm")) {
                    destStr = destStr.substring(0, destStr.lastIndexOf(".") + 1) + "mp4";
                }
                destFile = new File(destStr);
                destFile = mergeAvFiles(videoTempFile.getAbsolutePath(), audioTempFile.getAbsolutePath(),
                        destFile.getAbsolutePath());

                videoTempFile.delete();
                audioTempFile.delete();
                context.setVideoInfo(videoInfo);
            } else {
                config.setDestDir(destDir);
                destFile = new File(videoInfo.getDestFullFileName());
                cn.hutool.core.io.FileUtil.move(videoTempFile, destFile, true);
            }
            return destFile;
        } else {
            throw new DownloadFailException("视频下载失败");
        }
    }

    /**
     * Runs the external merge command and returns the expected output path whether or not the
     * command wrote it; callers check existence. A ".webm" destination is changed to ".mp4", e.g.
     * "/d/x.webm" becomes "/d/x.mp4".
     */
    private static File mergeAvFiles(String videoFilePath, String audioFilePath, String destFilePath) {
        if (destFilePath.endsWith(".webm")) {
            // Keeps the text up to "webm", including the dot, and appends "mp4".
            destFilePath = destFilePath.substring(0, destFilePath.lastIndexOf("webm")) + "mp4";
        }
        // Deleting first means a later existence check sees only this run's output.
        FileUtil.deleteFile(destFilePath);
        ProcessUtil.runCmd(ScriptHelper.createMergeAVCmd(videoFilePath, audioFilePath, destFilePath));
        return new File(destFilePath);
    }

    /**
     * Prepares an item for createDownloader. Without a base URL it parses inline HLS or DASH
     * content. With a URL it normalizes relative paths and probes it, setting type flags,
     * extension, audio URL and replacement URLs.
     */
    private static void resolveItemSource(VideoInfoItem item, VideoInfo videoInfo, DownloadContext context) {
        String destUrl = item.getBaseUrl();
        if (destUrl == null) {
            String m3u8Content = item.getM3u8Content();
            if (m3u8Content != null) {
                // The parsed playlist goes on the context and the item is marked HLS with
                // extension mp4.
                context.setM3u8File(M3u8Util.parseM3u8File(m3u8Content));
                item.setHlsType(true);
                item.setFileExt("mp4");
            }

            // Item MPD content wins over the VideoInfo's. If both HLS and DASH content are
            // present, both flags end up set and the extension is mp4.
            String dashContent = item.getMpdContent();
            if (dashContent == null) {
                dashContent = videoInfo.getMpdContent();
            }
            if (dashContent != null) {
                videoInfo.setMpd(DashUtil.parseDashFile(dashContent));
                item.setDashType(true);
                item.setFileExt("mp4");
            }
        } else {
            // Relative paths are resolved before probing, and again on every URL the probe
            // returns.
            item.setBaseUrl(MyUrlUtil.processUrlRelativePath(destUrl));
            if (item.getAudioUrl() != null) {
                item.setAudioUrl(MyUrlUtil.processUrlRelativePath(item.getAudioUrl()));
            }

            // Items marked passTest skip probing and keep their flags as set.
            if (item.getBaseUrl() != null && !item.isPassTest()) {
                UrlInfo urlInfo = DownloadHelper.parseUrlInfo(item.getBaseUrl(),
                        videoInfo.getDownloadConfig().getHeaders());
                if (urlInfo != null) {
                    item.setDashType(urlInfo.isDashType());
                    item.setHlsType(urlInfo.isHlsType());
                    // Values already on the item win over probed ones; type flags are always
                    // replaced.
                    if (StrUtil.isBlank(item.getFileExt())) {
                        item.setFileExt(urlInfo.getFileExt());
                    }
                    if (item.getFileTypeEnum() == null) {
                        item.setFileTypeEnum(urlInfo.getFileTypeEnum());
                    }
                    if (urlInfo.isHlsType()) {
                        context.setM3u8File(urlInfo.getM3u8File());
                    }
                    // A probed audio URL is used only if the item has none.
                    if (item.getAudioUrl() == null && urlInfo.getAudioUrl() != null) {
                        item.setAudioUrl(MyUrlUtil.processUrlRelativePath(urlInfo.getAudioUrl()));
                    }
                    if (urlInfo.getNewVideoUrl() != null) {
                        item.setBaseUrl(MyUrlUtil.processUrlRelativePath(urlInfo.getNewVideoUrl()));
                    }

                    // When the default representation is range type, the item stops being DASH and
                    // takes the representation's base URL resolved against its own. The Mpd is
                    // still set on videoInfo, so createDownloader's DASH branch matches by getMpd.
                    if (urlInfo.isDashType()) {
                        Mpd mpd = urlInfo.getMpd();
                        videoInfo.setMpd(mpd);

                        MpdRepresentation rep = mpd.getDefaultPeriod().getDefaultMPDAdaptationSet()
                                .getDefaultMPDRepresentation();
                        if (rep.isRangeType()) {
                            String newUrl = DownloadUtil.buildAbsoluteUrl(item.getBaseUrl(), rep.getBaseUrl());
                            item.setDashType(false);
                            item.setBaseUrl(newUrl);
                        }
                    }

                    // Applied last, so a probed destination URL replaces any URL set above,
                    // including the range-type one.
                    if (urlInfo.getDestUrl() != null) {
                        item.setBaseUrl(urlInfo.getDestUrl());
                    }
                }
            }
        }
    }

    @SneakyThrows
    public static long getSize(DownloadContext downloadContext) {
        BaseDownloader downloadHandler = createDownloader(downloadContext);
        return downloadHandler.calFileSize();
    }

    /**
     * True only when the context prefers yt-dlp, the host equals the youtube enum name, and the
     * item is not image, text, markdown or subtitle; a null selected item counts as video.
     */
    private static boolean shouldUseYtDlp(DownloadContext context) {
        VideoInfo videoInfo = context.getVideoInfo();
        if (!context.isYoutubePreferUseYtDlp() || videoInfo == null
                || !VideoHostEnum.youtube.name().equals(videoInfo.getVideoHostEnum())) {
            return false;
        }

        VideoInfoItem item = videoInfo.getSelectedVideoInfoItem();
        return item == null || !isNonVideoContent(item);
    }

    /**
     * True for image, text, markdown and subtitle quality, or an image file type.
     */
    private static boolean isNonVideoContent(VideoInfoItem item) {
        VideoQualityEnum qualityEnum = item.getVideoQualityEnum();
        return VideoQualityEnum.IMG.equals(qualityEnum)
                || VideoQualityEnum.TEXT.equals(qualityEnum)
                || VideoQualityEnum.MARKDOWN.equals(qualityEnum)
                || VideoQualityEnum.SUBTITLE.equals(qualityEnum)
                || FileTypeEnum.image.equals(item.getFileTypeEnum());
    }

    /**
     * Resolves the item first, since probing may replace its base URL, then downloads straight to
     * the final file with yt-dlp; no temp folder or merge step.
     */
    private static File downloadWithYtDlp(DownloadContext context) throws Exception {
        VideoInfo videoInfo = context.getVideoInfo();
        VideoInfoItem item = videoInfo.getSelectedVideoInfoItem();
        resolveItemSource(item, videoInfo, context);
        context.getProgressBar().setDownloadStatusEnum(DownloadStatusEnum.VIDEO_DOWNLOADING);
        BaseDownloader downloader = new YtDlpDownloader(context);
        context.setDownloader(downloader);
        File file = downloader.download();
        // A null or missing file counts as failure and goes to the retry loop.
        if (file == null || !file.exists()) {
            throw new DownloadFailException("yt-dlp 下载失败");
        }
        return file;
    }

    /**
     * Branch order sets precedence: text, image, yt-dlp, ffmpeg, DASH, live, plain file, then HLS.
     * Earlier checks win, e.g. a DASH item with useFfmpeg set, as the retry loop leaves it, gets
     * FfmpegDownloader.
     */
    private static BaseDownloader createDownloader(DownloadContext context) {
        VideoInfo videoInfo = context.getVideoInfo();
        VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem();
        DownloadConfig config = videoInfo.getDownloadConfig();

        // Text and markdown use TextDownloader when the text is inline or there is no URL;
        // otherwise the URL is fetched in one piece.
        if ((videoInfoItem.getVideoQualityEnum() != null) && (videoInfoItem.getVideoQualityEnum().equals(VideoQualityEnum.TEXT)
                || videoInfoItem.getVideoQualityEnum().equals(VideoQualityEnum.MARKDOWN))) {
            if (videoInfoItem.getTextContent() != null || videoInfoItem.getBaseUrl() == null) {
                return new TextDownloader(context);
            } else {
                return new NoRangeDownloader(context);
            }
        } else if (VideoQualityEnum.IMG.equals(videoInfoItem.getVideoQualityEnum())
                || FileTypeEnum.image.equals(videoInfoItem.getFileTypeEnum())) {
            return new NoRangeDownloader(context);
        } else if (shouldUseYtDlp(context) || VideoHostEnum.nicovideo.name().equals(videoInfo.getVideoHostEnum())) {
            return new YtDlpDownloader(context);
        } else if (videoInfoItem.isUseFfmpeg() || context.isUseFFmpegDownload()) {
            return new FfmpegDownloader(context);
        } else if (videoInfoItem.isDashType() || DashUtil.isDashUrl(videoInfo.getUrl())
                || videoInfo.getMpd() != null) {
            return new DashDownloader(context);
        } else if (videoInfoItem.isLive()) {
            return new FfmpegLiveDownloader(context);
        } else if (videoInfoItem.getM3u8Content() == null && !videoInfoItem.isHlsType()) {
            // Concurrency 1, set by the retry loop after a length failure, gives the
            // single-connection downloader.
            if (config.getDownloadConcurrent() != null && config.getDownloadConcurrent() == 1) {
                return new NoRangeDownloader(context);
            } else if (FileTypeEnum.image.equals(videoInfoItem.getFileTypeEnum())) {
                return new NoRangeDownloader(context);
            } else {
                // Other plain files use RangeDownloader.
                return new RangeDownloader(context);
            }
        } else {
            // HLS goes to NM3u8DL when the context flag is set, otherwise to the built-in
            // M3u8Downloader.
            if (context.isM3u8UseNM3u8DL()) {
                return new NM3u8DLDownloader(context);
            } else {
                return new M3u8Downloader(context);
            }
        }
    }

}
