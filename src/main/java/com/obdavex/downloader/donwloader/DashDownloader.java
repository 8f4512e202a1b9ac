/*
 * Downloads a DASH (MPD) video, period by period, and then assembles the downloaded pieces into
 * the destination file. getTotalFragment sizes the job by adding up, for each period, the
 * fragments of the selected video representation and of any separate audio representation.
 * splitToSingleDownloader gives DashPeriodIterator this downloader, an iterator over the periods
 * and the chosen quality. createSegmentDownloader picks a segment strategy from how a
 * representation addresses its media. After download, doAfter merges each period's numbered part
 * files into one file per period, muxing in audio when present, then moves or concatenates those
 * files.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.util.StrUtil;

import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.MPDAdaptationSet;
import com.obdavex.common.model.Mpd;
import com.obdavex.common.model.MpdPeriod;
import com.obdavex.common.model.MpdRepresentation;
import com.obdavex.common.model.MpdSegmentBase;
import com.obdavex.common.model.MpdSegmentTemplate;
import com.obdavex.common.utils.DashUtil;
import com.obdavex.common.utils.DownloadUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.KeyUtil;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dash协议下载器
 */
public class DashDownloader extends FragmentDownloader {
    private static final Logger dashLogger = LoggerFactory.getLogger(DashDownloader.class);
    public DashDownloader(DownloadContext downloadContext) {
        super(downloadContext);
    }

    /**
     * Each period adds its selected video representation's fragment count plus one more. When the
     * default adaptation set links an audio set that has a default representation, that audio
     * representation adds its own count plus one. Example: two video-only periods of 5 and 3
     * fragments give 6 + 4 = 10.
     */
    @Override
    protected int getTotalFragment() {
        int totalFragment = 0;
        Mpd mpd = this.videoInfo.getMpd();
        VideoQualityEnum videoQualityEnum = this.videoInfoItem.getVideoQualityEnum();
        List<MpdPeriod> mpdPeriodList = mpd.getMpdPeriodList();
        for (MpdPeriod mpdPeriod : mpdPeriodList) {
            MPDAdaptationSet mpdAdaptationSet = mpdPeriod.getDefaultMPDAdaptationSet();
            MpdRepresentation selectMpdRepresentation = mpdAdaptationSet.getSelectMpdRepresentation(videoQualityEnum);
            totalFragment += countFragments(selectMpdRepresentation) + 1;
            if (mpdAdaptationSet.getAudioMPDAdaptationSet() != null) {
                MpdRepresentation audioMpdRepresentation = mpdAdaptationSet.getAudioMPDAdaptationSet().getDefaultMPDRepresentation();
                if (audioMpdRepresentation != null) {
                    totalFragment += (countFragments(audioMpdRepresentation) + 1);
                }
            }
        }
        return totalFragment;
    }

    /**
     * Tries the addressing modes in a fixed order: explicit segment list, then segment template,
     * then segment base. A representation with none of them counts as 0.
     */
    private int countFragments(MpdRepresentation selectMpdRepresentation) {
        if (selectMpdRepresentation.getMpdSegmentList() != null) {
            return selectMpdRepresentation.getMpdSegmentList().getFragments().size();
        }
        if (selectMpdRepresentation.getMpdSegmentTemplate() != null) {
            MpdSegmentTemplate mpdSegmentTemplate = selectMpdRepresentation.getMpdSegmentTemplate();
            if (mpdSegmentTemplate.getMpdSegmentTimeline() != null) {
                return mpdSegmentTemplate.getMpdSegmentTimeline().getTotalSegmentCount();
            }
            // Without a timescale, the template duration is divided straight into the parent
            // duration, rounding up. Example: parent 10, duration 4 gives 2, plus 1 for the
            // remainder, so 3.
            if (mpdSegmentTemplate.getTimescale() == null) {
                return (int) (mpdSegmentTemplate.getParentDuration() / mpdSegmentTemplate.getDuration()) + (mpdSegmentTemplate.getParentDuration() % mpdSegmentTemplate.getDuration() == 0 ? 0 : 1);
            } else {
                // With a timescale, the duration is in timescale units, so the parent duration is
                // scaled first. Example: 10.5 × 1000 = 10500, and 10500 / 4000 = 2.625. The
                // nonzero remainder adds 1, giving 3.625, which the int cast truncates to 3.
                double videoTotalDuration = selectMpdRepresentation.getParentDuration() *
                        mpdSegmentTemplate.getTimescale();
                return (int) (videoTotalDuration / mpdSegmentTemplate.getDuration()
                        + (videoTotalDuration % mpdSegmentTemplate.getDuration() == 0 ? 0 : 1));
            }
        }
        if (selectMpdRepresentation.getMpdSegmentBase() == null) {
            return 0;
        }
        MpdSegmentBase mpdSegmentBase = selectMpdRepresentation.getMpdSegmentBase();
        // A byte-range representation is one resource, so its fragment count comes from its real
        // length. Its BaseURL is resolved against manifestUrl(), the same URL the range downloader
        // is given.
        String baseUrl = DownloadUtil.buildAbsoluteUrl(manifestUrl(), selectMpdRepresentation.getBaseUrl());
        // 设置实际长度
        long realLength = this.getRangeLength(MyUrlUtil.processUrlRelativePath(baseUrl));
        // Counting has a side effect: the measured length is stored on the segment base, not just
        // returned.
        mpdSegmentBase.setRealLength(realLength);
        return calRangeFragmentCount(realLength);
    }

    @Override
    protected File doAfter(List<File> fileList) {
        // The per-period files are rebuilt here from the part files in the temp directory by
        // rangeMergeSegment.
        Mpd mpd = videoInfo.getMpd();
        List<File> periodVideoList = new ArrayList<>();
        for (MpdPeriod mpdPeriod : mpd.getMpdPeriodList()) {
            MPDAdaptationSet defaultMPDAdaptationSet = mpdPeriod.getDefaultMPDAdaptationSet();
            File periodVideo = rangeMergeSegment(downloadConfig.getDownloadName(), mpdPeriod.getId(), defaultMPDAdaptationSet.getAudioMPDAdaptationSet() != null);
            periodVideoList.add(periodVideo);
        }
        if (periodVideoList.size() == 1) {
            // 只有一个音视频
            File tagVideoFile = new File(videoInfo.getDestFullFileName());
            cn.hutool.core.io.FileUtil.move(periodVideoList.get(0), tagVideoFile, true);
            return tagVideoFile;
        } else {
            // The destination is deleted before the external merge command writes to that path.
            String destFullFileName = this.videoInfo.getDestFullFileName();
            FileUtil.deleteFile(destFullFileName);
            // For several periods, a merge-list file naming each period file is written to the
            // temp directory. That list drives the concatenation command.
            String mergeListPath = ScriptHelper.buildMergeFileCmd(periodVideoList, downloadConfig.getTempDir(), downloadConfig.getDownloadName());
            String[] mergeMp4Cmd = ScriptHelper.createMergeCmd(destFullFileName, mergeListPath);
            ProcessUtil.runCmd(mergeMp4Cmd);
            return new File(destFullFileName);
        }
    }


    @Override
    protected Iterator<SingleDownloader> splitToSingleDownloader() {
        // Periods are handed over through a list iterator rather than all at once.
        ListIterator<MpdPeriod> mpdIterator = this.videoInfo.getMpd().getMpdPeriodList().listIterator();
        VideoQualityEnum videoQualityEnum = videoInfoItem.getVideoQualityEnum();
        return new DashPeriodIterator(this, mpdIterator, videoQualityEnum);
    }

    /**
     * @param videoName      视频名称
     * @param mpdPeriodId    MPD周期ID
     * @param hasAudioStream 是否有第二音频流
     */
    protected File rangeMergeSegment(String videoName, String mpdPeriodId, boolean hasAudioStream) {
        dashLogger.debug("\u5f00\u59cb\u5408\u5e76\u89c6\u9891\u6587\u4ef6[{}]", videoName);
        File tmpVideoFile;
        // 合并视频分片
        Pattern filePattern = getMatchPattern(videoName, mpdPeriodId, true);
        // Video parts always merge into a temp file keyed by download name, the vid tag and the
        // period id. That keeps periods apart in the shared temp directory.
        tmpVideoFile = new File(KeyUtil.constructKey("_", FileUtil.getAbsolutePath(downloadConfig.getTempDir(), downloadConfig.getDownloadName()), "vid", mpdPeriodId));
        mergeFile(filePattern, tmpVideoFile);
        dashLogger.debug("\u7ed3\u675f\u5408\u5e76\u89c6\u9891\u6587\u4ef6[{}]", videoName);
        File resultFile;
        // 如果有第二音频流的, 合并分片并进行音视频合并
        if (hasAudioStream) {
            dashLogger.debug("\u5f00\u59cb\u5408\u5e76\u97f3\u9891\u6587\u4ef6[{}]", videoName);
            File tmpMusicFile = mergeFile(getMatchPattern(videoName, mpdPeriodId, false), false);
            dashLogger.debug("\u7ed3\u675f\u5408\u5e76\u97f3\u9891\u6587\u4ef6[{}]", videoName);
            dashLogger.debug("\u5f00\u59cb\u5408\u5e76\u97f3\u89c6\u9891\u6587\u4ef6[{}]", videoName);
            // The muxed output gets a separate .mp4 name in the temp directory. Without audio, the
            // merged video temp file is returned as the period's file.
            resultFile = new File(KeyUtil.constructKey("_", FileUtil.getAbsolutePath(downloadConfig.getTempDir(), downloadConfig.getDownloadName()), mpdPeriodId) + ".mp4");
            avMerge(tmpVideoFile.getAbsolutePath(), tmpMusicFile.getAbsolutePath(), resultFile.getAbsolutePath());
            dashLogger.debug("\u7ed3\u675f\u5408\u5e76\u97f3\u89c6\u9891\u6587\u4ef6[{}]", videoName);
        } else {
            resultFile = tmpVideoFile;
        }
        return resultFile;
    }

    protected Pattern getMatchPattern(String videoName, String mpdPeriodId, boolean video) {
        // The flag chooses which part files are matched: true for the vid tag, false for the aud
        // tag. The name is quoted so it matches literally.
        String type = video ? "vid" : "aud";
        return Pattern.compile(KeyUtil.constructKey("_", Pattern.quote(videoName), type, mpdPeriodId, "(\\d+)\\.part"));
    }


    /**
     * The URL that a representation's BaseURL resolves against: the caller's manifest URL, since
     * DashContentBuilder gives the item a single-file representation's URL, else the item's URL.
     */
    String manifestUrl() {
        return DashUtil.isDashUrl(videoInfo.getUrl()) ? videoInfo.getUrl() : videoInfoItem.getBaseUrl();
    }

    final SegmentIterator createSegmentDownloader(String mpdPeriodId, MpdRepresentation videoRepresentation, MpdRepresentation audioRepresentation) {
        Mpd mpd = videoInfo.getMpd();
        // The representation's BaseURL wins. When it is blank, the directory part of the item's
        // URL is used. A value not starting with http (which also covers https) is resolved
        // against that same directory.
        String baseUrl = videoRepresentation.getBaseUrl();
        if (StrUtil.isBlank(baseUrl)) {
            baseUrl = MyUrlUtil.getBaseUrl(videoInfoItem.getBaseUrl());
        }
        if (!baseUrl.startsWith("http")) {
            baseUrl = DownloadUtil.buildAbsoluteUrl(MyUrlUtil.getBaseUrl(videoInfoItem.getBaseUrl()), baseUrl);
        }
        if (videoRepresentation.getMpdSegmentList() != null) {
            return new SegmentListDownloader(mpd, mpdPeriodId, baseUrl, videoRepresentation, audioRepresentation, this);
        } else if (videoRepresentation.getMpdSegmentTemplate() != null) {
            // A media template containing the number placeholder is addressed by segment number.
            // Any other template goes to the timeline downloader.
            if (videoRepresentation.getMpdSegmentTemplate().getMedia().contains(DashUtil.NUMBER)) {
                return new NumberTemplateDownloader(mpd, mpdPeriodId, baseUrl, videoRepresentation, audioRepresentation, this);
            } else {
                return new TimelineDownloader(mpd, mpdPeriodId, baseUrl, videoRepresentation, audioRepresentation, this);
            }
        } else if (videoRepresentation.getMpdSegmentBase() != null) {
            // The range downloader gets manifestUrl() rather than the baseUrl computed above,
            // matching the URL countFragments measured.
            return new RangeSegmentDownloader(mpd, mpdPeriodId, manifestUrl(), videoRepresentation, audioRepresentation, this);
        }
        // A representation with no segment list, template or base cannot be downloaded and fails
        // here.
        throw new UnsupportedOperationException();
    }
}
