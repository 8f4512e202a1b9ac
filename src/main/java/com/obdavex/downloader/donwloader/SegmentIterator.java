/*
 * Base iterator over the DASH segments of a primary representation, followed by an optional
 * secondary one. Subclasses set lastFragmentIndex in switchRepresentation and supply URLs through
 * buildUrl. next resolves the URL against the manifest base, fills the bandwidth and
 * representation-id placeholders, lets decorateRequest add headers and wraps the request in a
 * SingleDownloader. The switch to the secondary representation happens inside hasNext, so hasNext
 * must be called before each next.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.Mpd;
import com.obdavex.common.model.MpdRepresentation;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.DashUtil;
import com.obdavex.common.utils.MyUrlUtil;

import java.util.Iterator;

/**
 * SegmentBase, SegmentList,以及SegmentTemplate本质处理的都是segment, 起始分片逻辑都相同。
 * 仅仅只是index迭代规则以及url拼接规则有区别而已。
 */
abstract class SegmentIterator implements Iterator<SingleDownloader> {
    /**
     * Index of the next fragment in the current representation; reset to 0 on every switch.
     */
    int fragmentIndex;
    /**
     * Inclusive upper bound that hasNext compares against.
     */
    int lastFragmentIndex;
    boolean hasSecondary = false;
    boolean secondaryStarted = false;

    String fileNamePrefix;
    String baseUrl;
    protected MpdRepresentation representation;
    protected MpdRepresentation secondaryRepresentation;
    FragmentDownloader fragmentDownloader;
    protected MpdRepresentation currentRepresentation;
    protected boolean initialized;
    protected Mpd mpd;


    public SegmentIterator(Mpd mpd, String fileNamePrefix, String baseUrl,
                           MpdRepresentation representation,
                           MpdRepresentation secondaryRepresentation,
                           FragmentDownloader fragmentDownloader) {
        this.mpd = mpd;
        this.fileNamePrefix = fileNamePrefix;
        this.baseUrl = baseUrl;
        this.representation = representation;
        this.secondaryRepresentation = secondaryRepresentation;
        this.fragmentDownloader = fragmentDownloader;

        this.hasSecondary = secondaryRepresentation != null;
        // Runs before subclass constructors finish, so subclass fields set in their
        // switchRepresentation must have no initializers, or those would overwrite the values
        // afterwards.
        switchRepresentation(representation);
    }

    @Override
    public boolean hasNext() {
        if (this.fragmentIndex <= lastFragmentIndex) {
            return true;
        }
        if (hasSecondary && !secondaryStarted) {
            // Set before switching so overrides that read it, such as RangeSegmentDownloader,
            // already see the secondary state, and so the recursive call happens at most once.
            secondaryStarted = true;
            switchRepresentation(this.secondaryRepresentation);
            return hasNext();
        }
        return false;
    }

    protected void switchRepresentation(MpdRepresentation rep) {
        this.currentRepresentation = rep;
        this.fragmentIndex = 0;
        this.initialized = false;
    }

    protected abstract String buildUrl();

    protected void decorateRequest(RequestParam request) {

    }

    @Override
    public SingleDownloader next() {
        RequestParam request = fragmentDownloader.buildPublicRequestParam();
        String bandwidth = String.valueOf(this.currentRepresentation.getBandwidth());
        String url = buildUrl();
        url = url.replace(DashUtil.BANDWIDTH, bandwidth)
                .replace(DashUtil.REPRESENTATION_ID, currentRepresentation.getId());

        // Relative URLs: a leading slash resolves against the host of baseUrl, a leading question
        // mark against the host of the item's base URL, and anything else is appended to baseUrl.
        if (!url.startsWith("http")) {
            String baseUrl = this.baseUrl;
            if (url.startsWith("/")) {
                baseUrl = MyUrlUtil.getHostUrl(this.baseUrl);
            } else if (url.startsWith("?")) {
                baseUrl = MyUrlUtil.getHostUrl(fragmentDownloader.videoInfoItem.getBaseUrl());
            }
            url = baseUrl + url;
        }
        url = MyUrlUtil.processUrlRelativePath(url);
        request.setUrl(url);
        // Called once per next, so stateful overrides advance exactly one step per fragment.
        decorateRequest(request);

        // The name is built from the download name, whether this is the primary representation,
        // the fragment index and the period prefix.
        SingleDownloader singleDownloader = new SingleDownloader(fragmentDownloader.downloadConfig.getTempDir(),
                fragmentDownloader.buildFileName(fragmentDownloader.downloadConfig.getDownloadName(),
                        !this.secondaryStarted,
                        this.fragmentIndex,
                        this.fileNamePrefix), request,
                fragmentDownloader.rateLimiter,
                fragmentDownloader.progressBar, fragmentDownloader.videoInfoItem,
                fragmentDownloader.downloadContext);

        // Marks the first fragment of the representation as handed out; TemplateSegmentDownloader
        // uses this to serve its initialization URL only once.
        if (!initialized) {
            this.initialized = true;
        }
        this.fragmentIndex++;
        return singleDownloader;
    }
}
