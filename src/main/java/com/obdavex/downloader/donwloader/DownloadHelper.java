/*
 * Builds download tasks from video descriptions or bare URLs, picks a downloader for the selected
 * item, and runs it with retries. The public entry points fill defaults through
 * createDownloadContext. downloadWithRetry then calls downloadFile, which gets a BaseDownloader
 * from createDownloader, stores it on the context and checks that the resulting file exists.
 * parseUrlInfo probes a URL over HTTP and classifies it by headers, extension and content type,
 * calling parseManifest to detect HLS or DASH manifests. Its results go into a static cache shared
 * by all callers and keyed by URL, and the URL-based entry points copy its stream flags into the
 * item that createDownloader later inspects.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.common.enums.FileExtEnum;
import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.exceptions.DecryptFailException;
import com.obdavex.common.exceptions.VideoMergeException;
import com.obdavex.common.model.DownloadConfig;
import com.obdavex.common.model.M3u8File;
import com.obdavex.common.model.M3u8Info;
import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.DashUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.M3u8Util;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.downloader.context.ContextFactory;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.progress.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadHelper {
    private static final Logger logger = LoggerFactory.getLogger(DownloadHelper.class);
    /**
     * A hutool TimedCache with a 60000 ms timeout, so each entry expires a minute after it is put.
     * Only parseUrlInfo results that reach the end of a full probe are stored. The rtmp, 404 and
     * failure paths return without caching, so those URLs are probed again on every call.
     */
    static TimedCache urlInfoCache = new TimedCache(1000 * 60);

    public static File download(VideoInfo videoInfo) {
        return download(videoInfo, null);
    }

    /**
     * Java evaluates arguments left to right, so createDownloadContext runs first and replaces a
     * null DownloadConfig before getRetryTime reads it.
     */
    public static File download(VideoInfo videoInfo, ProgressListener progressListener) {
        return downloadWithRetry(createDownloadContext(videoInfo, progressListener),
                videoInfo.getDownloadConfig().getRetryTime());
    }

    /**
     * Fills missing settings in place, so the caller's VideoInfo keeps the defaults chosen here.
     */
    public static DownloadContext createDownloadContext(VideoInfo videoInfo, ProgressListener progressListener) {
        DownloadConfig downloadConfig = videoInfo.getDownloadConfig();
        if (downloadConfig == null) {
            downloadConfig = new DownloadConfig();
            videoInfo.setDownloadConfig(downloadConfig);
        }
        // The name is chosen in this order: host_vid (for example "youtube" and "abc" give
        // "youtube_abc"), then vid, then display title, then "obdavex_" plus a timestamp.
        if (downloadConfig.getDownloadName() == null) {
            if (videoInfo.getVid() != null) {
                if (videoInfo.getVideoHostEnum() != null) {
                    downloadConfig.setDownloadName(videoInfo.getVideoHostEnum() + "_" + videoInfo.getVid());
                } else {
                    downloadConfig.setDownloadName(videoInfo.getVid());
                }
            } else {
                if (videoInfo.getDisplayTitle() != null) {
                    downloadConfig.setDownloadName(videoInfo.getDisplayTitle());
                } else {
                    downloadConfig.setDownloadName("obdavex_" + System.currentTimeMillis());
                }
            }

        }
        // A null or non-positive concurrency becomes 8, so 0 or -3 turns into 8. An explicit 1 is
        // kept, and createDownloader later maps it to NoRangeDownloader for plain files.
        if (downloadConfig.getDownloadConcurrent() == null || downloadConfig.getDownloadConcurrent() < 1) {
            downloadConfig.setDownloadConcurrent(8);
        }
        if (downloadConfig.getTempDir() == null) {
            // The temp dir is a subfolder named after the download inside the project temp dir, so
            // different downloads do not share partial files.
            downloadConfig.setTempDir(FileUtil.getAbsolutePath(FileUtil.getProjectTempDir(), videoInfo.getDownloadName()));
        }
        if (downloadConfig.getDestDir() == null) {
            downloadConfig.setDestDir(FileUtil.getDownloadPath());
        }
        // The defaults above are already in place before the context is built.
        DownloadContext downloadContext = ContextFactory.createDownloadContext(videoInfo);
        downloadContext.setProgressListener(progressListener);
        // These two flags are copied onto the context, and createDownloader reads them from there.
        // Changing the config after this point therefore does not change which downloader is
        // picked.
        downloadContext.setM3u8UseNM3u8DL(downloadConfig.isM3u8UseNM3u8DL());
        downloadContext.setYoutubePreferUseYtDlp(downloadConfig.isYoutubePreferUseYtDlp());
        return downloadContext;
    }

    /**
     * The boxed retry count from the config is unboxed to the int overload.
     */
    public static File downloadWithRetry(DownloadContext downloadContext) {
        Integer retryTime = downloadContext.getVideoInfo().getDownloadConfig().getRetryTime();
        return downloadWithRetry(downloadContext, retryTime);
    }

    @SneakyThrows
    public static File downloadWithRetry(DownloadContext downloadContext, int retryTime) {
        Exception lastException = null;
        while (retryTime-- > 0) {
            try {
                return downloadFile(downloadContext);
            } catch (InterruptedException ex) {
                throw ex;
            } catch (FileNotFoundException | DecryptFailException | VideoMergeException ex) {
                lastException = ex;
                VideoInfo videoInfo = downloadContext.getVideoInfo();
                VideoInfoItem selectedVideoInfoItem = downloadContext.getVideoInfo().getSelectedVideoInfoItem();
                // For DASH or HLS items, a missing file or a decrypt or merge failure switches the
                // item to the master playlist URL when one is known.
                if ((selectedVideoInfoItem.isDashType() || selectedVideoInfoItem.isHlsType())) {
                    if (videoInfo.getM3u8MasterUrl() != null) {
                        selectedVideoInfoItem.setBaseUrl(videoInfo.getM3u8MasterUrl());
                    }
                    // createDownloader checks isUseFfmpeg before the DASH and HLS rules, so every
                    // remaining attempt goes through FfmpegDownloader; the flag stays set on the
                    // item.
                    selectedVideoInfoItem.setUseFfmpeg(true);// 重试一次换个方式下载
                } else {
                    // For any other item type, these three failures are not retried.
                    throw ex;
                }
            } catch (Exception ex) {
                // Every other exception is remembered and retried while attempts remain.
                lastException = ex;
                if (downloadContext.getVideoInfo().getSelectedVideoInfoItem().isLive()) {
                    // 如果是直播地址就不重试
                    throw ex;
                }
            }
        }
        // Once the attempts are used up, the last failure is rethrown; @SneakyThrows lets a
        // checked exception pass without a throws clause.
        if (lastException != null) {
            throw lastException;
        }
        // Reached only when the loop never ran, that is when retryTime started at 0 or below.
        return null;
    }

    @SneakyThrows
    public static long getSize(DownloadContext downloadContext) {
        // Builds a fresh downloader only to ask for the size; unlike downloadFile, it is not
        // stored on the context.
        BaseDownloader downloader = createDownloader(downloadContext);
        return downloader.calFileSize();
    }

    /**
     * Wraps one URL, plus an optional separate audio URL, in a single-item VideoInfo and downloads
     * it.
     */
    public static File download(String url, String audioUrl, String downloadName, String tempDir, String destDir, ProgressListener progressListener) {
        VideoInfoItem videoInfoItem = new VideoInfoItem();
        videoInfoItem.setBaseUrl(url).setAudioUrl(audioUrl);
        // A null result (unreachable or 404) leaves the item with only its URLs, so
        // createDownloader falls through to its later rules.
        UrlInfo urlInfo = parseUrlInfo(url, null);
        if (urlInfo != null) {
            videoInfoItem.setDashType(urlInfo.isDashType());
            videoInfoItem.setHlsType(urlInfo.isHlsType());
            videoInfoItem.setFileExt(urlInfo.getFileExt());
            videoInfoItem.setFileTypeEnum(urlInfo.getFileTypeEnum());
        }
        DownloadConfig downloadConfig = new DownloadConfig();
        // 组装VideoInfo
        downloadConfig.setTempDir(FileUtil.getAbsolutePath(tempDir, downloadName)).setDestDir(destDir).setDownloadConcurrent(8);
        VideoInfo videoInfo = new VideoInfo();
        // The host string "file" equals VideoHostEnum.file.name(), which createVideoInfoByUrl
        // uses, so both paths tag the task the same way. The VideoInfo extension is always "mp4",
        // while the item keeps the probed extension.
        videoInfo.setUrl(url).setDownloadConfig(downloadConfig).setDownloadName(downloadName)
                .setFileExt("mp4").setTitle(downloadName).setVideoHostEnum("file")
                .setVideoInfoItemList(Collections.singletonList(videoInfoItem))
                .setSelectedVideoInfoItem(videoInfoItem);
        return download(videoInfo, progressListener);
    }

    public static File download(String url, String downloadName) {
        return download(url, downloadName, null);
    }

    /**
     * Uses the project temp dir and the standard download path.
     */
    public static File download(String url, String downloadName, ProgressListener progressListener) {
        String tempDir = FileUtil.getProjectTempDir();
        String destDir = FileUtil.getDownloadPath();
        return download(url, null, downloadName, tempDir, destDir, progressListener);
    }

    /**
     * 创建一个下载任务信息类
     */
    public static VideoInfo createVideoInfoByUrl(String url, String downloadName) {
        // Unlike download(url, audioUrl, ...), this only builds the task: it also copies the live
        // flag and audio URL from the probe, and derives the name when none is given.
        String tempDir = FileUtil.getProjectTempDir();
        String destDir = FileUtil.getDownloadPath();
        VideoInfoItem videoInfoItem = new VideoInfoItem();
        videoInfoItem.setBaseUrl(url).setVideoQualityEnum(VideoQualityEnum.QDEFAULT);
        // A null URL skips probing entirely, leaving an item with only the default quality.
        if (url != null) {
            UrlInfo urlInfo = parseUrlInfo(url, null);
            if (urlInfo != null) {
                videoInfoItem.setDashType(urlInfo.isDashType());
                videoInfoItem.setHlsType(urlInfo.isHlsType());
                videoInfoItem.setFileExt(urlInfo.getFileExt());
                videoInfoItem.setFileTypeEnum(urlInfo.getFileTypeEnum());
                videoInfoItem.setLive(urlInfo.isLive());
                videoInfoItem.setAudioUrl(urlInfo.getAudioUrl());
                // An explicit name wins; otherwise the probed file name is used.
                if (downloadName == null) {
                    downloadName = urlInfo.getFileName();
                }
            }
        }
        // If the name is still null, a millisecond timestamp string is used.
        if (downloadName == null) {
            downloadName = System.currentTimeMillis() + "";
        }
        DownloadConfig downloadConfig = new DownloadConfig();
        // 组装VideoInfo
        downloadConfig.setTempDir(FileUtil.getAbsolutePath(tempDir, downloadName)).setDestDir(destDir).setDownloadConcurrent(8);
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setUrl(url).setDownloadConfig(downloadConfig).setDownloadName(downloadName)
                .setFileExt("mp4").setTitle(downloadName).setVideoHostEnum(VideoHostEnum.file.name())
                .setVideoInfoItemList(Collections.singletonList(videoInfoItem))
                .setSelectedVideoInfoItem(videoInfoItem);
        return videoInfo;
    }

    @SneakyThrows
    private static File downloadFile(DownloadContext downloadContext) throws InterruptedException, FileNotFoundException {
        BaseDownloader downloader = createDownloader(downloadContext);
        downloadContext.setDownloader(downloader);
        File downloadFile = downloader.download();
        // A missing output becomes FileNotFoundException, one of the failures that
        // downloadWithRetry answers with the ffmpeg fallback for DASH and HLS.
        if (!downloadFile.exists()) {
            throw new FileNotFoundException("下载失败");
        }
        return downloadFile;
    }

    /**
     * Order matters: the first matching rule picks the downloader. Text and image checks come
     * before any host or stream check, and the ffmpeg flag comes before DASH, live and HLS.
     */
    private static BaseDownloader createDownloader(DownloadContext downloadContext) {
        VideoInfo videoInfo = downloadContext.getVideoInfo();
        VideoInfoItem selectedVideoInfoItem = videoInfo.getSelectedVideoInfoItem();
        DownloadConfig downloadConfig = videoInfo.getDownloadConfig();
        // For text or markdown, a URL with no inline text is fetched in one request by
        // NoRangeDownloader; every other case, including both values being null, goes to
        // TextDownloader.
        if (selectedVideoInfoItem.getVideoQualityEnum() != null &&
                (selectedVideoInfoItem.getVideoQualityEnum().equals(VideoQualityEnum.TEXT) || selectedVideoInfoItem.getVideoQualityEnum().equals(VideoQualityEnum.MARKDOWN))) {
            if (selectedVideoInfoItem.getTextContent() == null && selectedVideoInfoItem.getBaseUrl() != null) {
                return new NoRangeDownloader(downloadContext);
            } else {
                return new TextDownloader(downloadContext);
            }
        }
        // Images are fetched in one request, whether flagged by quality or by file type.
        if (VideoQualityEnum.IMG.equals(selectedVideoInfoItem.getVideoQualityEnum())
                || FileTypeEnum.image.equals(selectedVideoInfoItem.getFileTypeEnum())
        ) {
            return new NoRangeDownloader(downloadContext);
        }
        // 下载youtube的视频
        if (downloadContext.isYoutubePreferUseYtDlp() && VideoHostEnum.youtube.name().equals(videoInfo.getVideoHostEnum())) {
            // 1.使用 yt-dlp 进行下载
            return new YtDlpDownloader(downloadContext);
        }
        // These two hosts always use yt-dlp, whatever the preference flag says.
        if (Arrays.asList(VideoHostEnum.tver.name(), VideoHostEnum.nicovideo.name()).contains(videoInfo.getVideoHostEnum())) {
            // 2.使用 yt-dlp 进行下载
            return new YtDlpDownloader(downloadContext);
        }
        // This flag is set by the retry fallback and takes priority over the stream-type rules
        // below.
        if (selectedVideoInfoItem.isUseFfmpeg()) {
            return new FfmpegDownloader(downloadContext);
        }
        // DASH is chosen from the item flag or from the pattern of the VideoInfo URL, not the
        // item's base URL.
        if (selectedVideoInfoItem.isDashType() || DashUtil.isDashUrl(videoInfo.getUrl())) {
            return new DashDownloader(downloadContext);
        }
        // Live comes after DASH, so a live DASH item still uses DashDownloader, while a live HLS
        // item reaches FfmpegLiveDownloader before the HLS rule.
        if (selectedVideoInfoItem.isLive()) {
            return new FfmpegLiveDownloader(downloadContext);
        }
        // Inline m3u8 content or the HLS flag selects a playlist downloader: byte-range contexts
        // use RangeDownloader, then NM3u8DL when configured, else M3u8Downloader.
        if (selectedVideoInfoItem.getM3u8Content() != null || selectedVideoInfoItem.isHlsType()) {
            if (downloadContext.isRangeType()) {
                return new RangeDownloader(downloadContext);
            } else if (downloadContext.isM3u8UseNM3u8DL()) {
                return new NM3u8DLDownloader(downloadContext);
            } else {
                return new M3u8Downloader(downloadContext);
            }
        }
        // Only an explicit concurrency of exactly 1 gives the single-stream downloader; null and
        // other values fall through to RangeDownloader.
        if (downloadConfig.getDownloadConcurrent() != null && downloadConfig.getDownloadConcurrent() == 1) {
            return new NoRangeDownloader(downloadContext);
        }
        // 其它直接下载用这个
        return new RangeDownloader(downloadContext);
    }

    /**
     * 获取真实地址的信息
     */
    public static UrlInfo parseUrlInfo(String url, Map headers) {
        // A hit returns the stored UrlInfo instance itself, with no new request.
        if (urlInfoCache.containsKey(url)) {
            return (UrlInfo) urlInfoCache.get(url);
        }
        UrlInfo urlInfo = new UrlInfo();
        // rtmp URLs are taken as live mp4 video with a timestamp name, without probing and without
        // caching.
        if (url.startsWith("rtmp")) {
            urlInfo.setLive(true).setFileTypeEnum(FileTypeEnum.video)
                    .setFileExt("mp4").setFileName(String.valueOf(System.currentTimeMillis()));
            return urlInfo;
        }
        RequestParam requestParam = RequestParam.newInstance(url).setReDirectAddReferer(false).setHeaders(headers);
        HttpURLConnection urlConnection;
        try {
            urlConnection = NetService.connect(requestParam);
            // After connecting, the requestParam may hold a different URL than the input. In that
            // case the first connection is closed, a new one is opened on that URL, and it is
            // recorded as destUrl.
            if (!requestParam.getUrl().equals(url)) {
                // 有重定向到另一个地址，重新获取请求地址
                urlConnection.disconnect();
                requestParam = RequestParam.newInstance(requestParam.getUrl())
                        .setReDirectAddReferer(false).setHeaders(headers);
                urlConnection = NetService.connect(requestParam);
                urlInfo.setDestUrl(requestParam.getUrl());
            }
            // Only 404 is rejected here; other status codes go on to header parsing.
            if (urlConnection.getResponseCode() == 404) {
                // 返回 404 说明这是一个伪造的地址.
                urlConnection.disconnect();
                return null;
            }
            // The headers actually sent are kept on the result for later requests.
            urlInfo.setHeaders(requestParam.getHeaders());
        } catch (Exception e) {
            // 此时可能无法连接这个地址, 属于伪造的地址
            return null;
        }
        // Null header fields end the probe with null and no cache entry.
        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        if (headerFields == null) {
            return null;
        }
        // 提取文件名和后缀
        String fileName = MyUrlUtil.extractFileNameFromHeaders(headerFields);
        if (fileName == null) {
            fileName = MyUrlUtil.extractFileNameFromUrl(url);
        }
        if (fileName == null) {
            fileName = MyUrlUtil.parseFileNameFromUrl(url);
        }
        // The extension stays empty unless the file name has a dot.
        String ext = "";
        if (fileName == null) {
            try {
                // A URL that is not valid URI syntax escapes as a RuntimeException, unlike
                // connection failures, which return null.
                URI uri = new URI(url);
                fileName = uri.getHost() + "-" + System.currentTimeMillis();
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        } else {
            if (fileName.contains(".")) {
                // The greedy regex takes the word after the last dot: "clip.part.mp4" gives ext
                // "mp4" and name "clip.part".
                ext = ReUtil.getGroup1(".*\\.(\\w+)", fileName);
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            } else if (fileName.endsWith("/")) {
                // A trailing slash is dropped, so "folder/" becomes "folder".
                fileName = fileName.substring(0, fileName.length() - 1);
            }
        }
        // Quotes and spaces are removed and slashes become underscores, so the name stays a single
        // path segment.
        fileName = fileName.replace("\"", "").replace(" ", "");
        fileName = fileName.replace("/", "_").replace("\\", "_");
        // A name made only of dots, such as "..", becomes "__".
        if (fileName.matches("\\.+")) {
            fileName = fileName.replace(".", "_");
        }
        urlInfo.setFileName(fileName);
        // A known extension sets both the normalized extension and the file type; an unknown one
        // starts as text, and the content-type branches below may override it.
        FileExtEnum matchExt = FileExtEnum.getMatchExt(ext);
        if (matchExt != null) {
            ext = matchExt.getExt();
            urlInfo.setFileTypeEnum(matchExt.getFileTypeEnum());
        } else {
            urlInfo.setFileTypeEnum(FileTypeEnum.text);
        }
        urlInfo.setFileExt(ext);
        // The connection is closed here, before any manifest fetch, because parseManifest makes
        // its own requests.
        String contentType = NetService.getContentType(urlConnection).toLowerCase();
        urlConnection.disconnect();
        urlInfo.setContentType(contentType);
        // 判断类型，找到视频地址
        if (url.contains(".m3u")) {
            parseManifest(urlInfo, url, headers);
        } else if (url.contains(".mpd")) {
            parseManifest(urlInfo, url, headers);
        } else if (contentType.contains("video")) {
            // Video content defaults to mp4 when the extension was unknown.
            urlInfo.setFileTypeEnum(FileTypeEnum.video);
            if (matchExt == null) {
                urlInfo.setFileExt("mp4");
            }
            if (FileExtEnum.flv.equals(matchExt)) {
                // 获取 Content-Range 的值
                List<String> list = headerFields.get("Content-Range");
                if (list == null) {
                    list = headerFields.get("Content-Range".toLowerCase());
                }
                if (list == null) {
                    // 无法获取说明可能是直播
                    urlInfo.setLive(true);
                }
            }
        } else if (contentType.contains("image")) {
            // 对于图片需要排除伪装成图片的video，因为有些站点会使用图片伪装视频
            if (url.contains("xiaohongshu")) {
                // For URLs containing this one host string, an image content type is trusted
                // directly, with jpg as the default extension.
                urlInfo.setFileTypeEnum(FileTypeEnum.image);
                if (matchExt == null) {
                    urlInfo.setFileExt("jpg");
                }
            } else {
                // 其它网站解析一下
                parseManifest(urlInfo, url, headers);
                if (!(urlInfo.isHlsType() || urlInfo.isDashType())) {
                    urlInfo.setFileTypeEnum(FileTypeEnum.image);
                    if (matchExt == null) {
                        urlInfo.setFileExt("jpg");
                    }
                }
            }
        } else if (contentType.contains("audio")) {
            // Audio defaults to mp3 when the extension was unknown.
            urlInfo.setFileTypeEnum(FileTypeEnum.audio);
            if (matchExt == null) {
                urlInfo.setFileExt("mp3");
            }
        } else if (contentType.contains("mpegurl")) {
            parseManifest(urlInfo, url, headers);
        } else if (contentType.contains("dash")) {
            parseManifest(urlInfo, url, headers);
        } else if (contentType.contains("json")) {
            // 返回下载的实际地址或者json
            if (matchExt != null && !Arrays.asList(FileTypeEnum.video, FileTypeEnum.audio).contains(matchExt.getFileTypeEnum())) {
                // JSON is parsed as a manifest only when the extension is known and is neither
                // video nor audio; otherwise the type from the extension step stays.
                parseManifest(urlInfo, url, headers);
            }
        } else if (contentType.contains("application")) {
            // For application types, a known extension decides; otherwise URL substrings decide,
            // and ".mp4" or ".m4s" forces video with mp4.
            if (matchExt != null) {
                urlInfo.setFileTypeEnum(matchExt.getFileTypeEnum());
            } else if (url.contains(".m4a") || url.contains(".mp3")) {
                urlInfo.setFileTypeEnum(FileTypeEnum.audio);
            } else if (url.contains(".vtt")) {
                urlInfo.setFileTypeEnum(FileTypeEnum.file);
            } else if (url.contains(".mp4") || url.contains(".m4s")) {
                urlInfo.setFileTypeEnum(FileTypeEnum.video);
                urlInfo.setFileExt("mp4");
            } else {
                urlInfo.setFileTypeEnum(FileTypeEnum.file);
            }
        } else if (contentType.contains("text") || contentType.contains("xml")) {
            // text 需要获取 到地址才能下载
            parseManifest(urlInfo, url, headers);
        } else {
            // 未知类型
            urlInfo.setFileTypeEnum(FileTypeEnum.file);
        }
        // Any stream flag forces video/mp4, overriding whatever the content-type branch chose.
        if (urlInfo.isHlsType() || urlInfo.isDashType() || urlInfo.isRangeType()) {
            // 都是视频
            urlInfo.setFileTypeEnum(FileTypeEnum.video);
            urlInfo.setFileExt(FileExtEnum.mp4.getExt());
        }
        // Final defaults: an unset type becomes file, and blank extensions are filled per type
        // with mp4, mp3 or jpg.
        if (urlInfo.getFileTypeEnum() == null) {
            urlInfo.setFileTypeEnum(FileTypeEnum.file);
        }
        if (urlInfo.getFileTypeEnum().equals(FileTypeEnum.video) && StrUtil.isBlank(urlInfo.getFileExt())) {
            urlInfo.setFileExt(FileExtEnum.mp4.getExt());
        }
        if (urlInfo.getFileTypeEnum().equals(FileTypeEnum.audio) && StrUtil.isBlank(urlInfo.getFileExt())) {
            urlInfo.setFileExt(FileExtEnum.mp3.getExt());
        }
        if (urlInfo.getFileTypeEnum().equals(FileTypeEnum.image) && StrUtil.isBlank(urlInfo.getFileExt())) {
            urlInfo.setFileExt(FileExtEnum.jpg.getExt());
        }
        // Stored only here, after every classification step has finished.
        urlInfoCache.put(url, urlInfo);
        return urlInfo;
    }

    /**
     * The type is set to text up front, so a page that is not recognized as a manifest ends up as
     * text.
     */
    private static void parseManifest(UrlInfo info, String url, Map headers) {
        try {
            // 通过清单文件的方式解析出url地址
            info.setFileTypeEnum(FileTypeEnum.text);
            // The page is fetched with the headers first; if the body is blank, it is fetched
            // again without them.
            String content = NetService.getPage(url, headers);
            if (StrUtil.isBlank(content)) {
                content = NetService.getPage(url);
                if (StrUtil.isBlank(content)) {
                    return;
                }
            }
            // Content holding both reversed marker strings is turned back into normal order before
            // parsing.
            if (content.contains("TSILDNE-X-TXE#") && content.contains("U3MTXE#")) {
                // 倒序的内容，先还原再解析
                content = reverseM3u8Content(content);
            }
            // 解析一下看看是否一段文字
            boolean reParse = true;
            // reParse is only ever set to false, so the body runs once; the breaks below simply
            // leave it early.
            while (reParse) {
                reParse = false;
                try {
                    // 可能有多种清晰度的地址
                    Map<String, Map<String, String>> streamAttributes = M3u8Util.parserMasterM3u8Content(url, content);
                    if (!streamAttributes.isEmpty()) {
                        info.setHlsType(true);
                        info.setM3u8Master(true);
                        for (Map.Entry<String, Map<String, String>> entry : streamAttributes.entrySet()) {
                            // Audio renditions set audioUrl, so the last AUDIO entry seen wins.
                            if ("AUDIO".equals(entry.getValue().get("TYPE"))) {
                                info.setAudioUrl(entry.getValue().get("URI"));
                            } else {
                                String videoUrl = entry.getKey();
                                // Variants are fetched in order until one has segments; that one
                                // is stored, marked live if it has no end tag, and the search
                                // stops. A variant that fails to load is skipped.
                                try {
                                    String page = NetService.getPage(videoUrl, headers);
                                    M3u8File m3u8File = M3u8Util.parseM3u8File(videoUrl, page);
                                    if (CollUtil.isNotEmpty(m3u8File.getExtInfoList())) {
                                        info.setM3u8File(m3u8File);
                                        if (!m3u8File.isHasEnd()) {
                                            info.setLive(true);
                                        }
                                        break;
                                    }
                                } catch (Exception exception) {
                                }
                            }
                        }
                    }
                    // 可能是平常的清单
                    M3u8File m3u8File = null;
                    // For a master playlist, the chosen variant is used, which can be null if none
                    // loaded; otherwise the content itself is parsed as a media playlist.
                    if (info.isM3u8Master()) {
                        m3u8File = info.getM3u8File();
                    } else {
                        m3u8File = M3u8Util.parseM3u8File(url, content);
                    }
                    if (m3u8File != null && CollUtil.isNotEmpty(m3u8File.getExtInfoList())) {
                        info.setM3u8File(m3u8File);
                        info.setHlsType(true);
                        if (!m3u8File.isHasEnd()) {
                            info.setLive(true);
                        }
                        // Only the first segment is inspected to decide on byte-range handling.
                        M3u8Info m3u8Info = m3u8File.getExtInfoList().get(0);
                        String m3u8Url = m3u8Info.getUrl();
                        // 检测是否需要进行byte-range格式处理
                        if (M3u8Util.checkIsRangeType(content)) {
                            // A byte-range playlist marks both the info and the file as range
                            // type, which sends HLS downloads to RangeDownloader.
                            info.setRangeType(true);
                            m3u8File.setRangeType(true);
                        } else if (M3u8Util.checkIsRangeUrl(m3u8Url) && m3u8Info.getXMap() != null) {
                            // 有的清单文件只有头部是 #EXT-X-BYTERANGE 的，需要特殊处理一下
                            M3u8Info xMapInstance = new M3u8Info();
                            xMapInstance.setUrl(m3u8Info.getXMap().getUri());
                            m3u8File.getExtInfoList().add(0, xMapInstance);
                            for (M3u8Info segment : m3u8File.getExtInfoList()) {
                                segment.setXMap(null);
                            }
                            m3u8File.setRangeType(true);
                        }
                        if (info.isRangeType()) {
                            // 暂不转换为基础m3u8
                        }
                        break;
                    } else if (ReUtil.contains(DashUtil.mpdContentPattern, content)) {
                        // No HLS segments were found, but the content matches the MPD pattern, so
                        // it is parsed as a DASH manifest.
                        info.setMpd(DashUtil.parseDashFile(content));
                        info.setDashType(true);
                        break;
                    } else {
                        // Neither HLS nor DASH, so the content stays text.
                        info.setFileTypeEnum(FileTypeEnum.text);
                    }
                } catch (Exception e) {
                    // A parse failure is logged, and the info keeps whatever flags were set before
                    // the error.
                    logger.warn("parse fail:" + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            logger.warn("can not get page, may be it is not a valid url:" + url);
            // A failed fetch leaves the URL classified as text.
            info.setFileTypeEnum(FileTypeEnum.text);
        }
    }


    /**
     * Drops blank lines, trims and reverses each line, then emits the lines in reverse order. The
     * net effect is the whole string reversed without blank lines: "A\n\nbc" becomes "cb\nA".
     * Trimming also removes any carriage return left by splitting on "\n".
     */
    public static String reverseM3u8Content(String m3u8Content) {
        String[] split = m3u8Content.split("\n");
        List<String> list = new ArrayList<>();
        for (String s : split) {
            if (StrUtil.isBlank(s)) {
                continue;
            }
            s = StrUtil.trim(s);
            s = StrUtil.reverse(s);
            list.add(s);
        }
        StringJoiner stringJoiner = new StringJoiner("\n");
        for (int i = list.size() - 1; i >= 0; i--) {
            stringJoiner.add(list.get(i));
        }
        return stringJoiner.toString();
    }
}
