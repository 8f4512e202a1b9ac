/*
 * Splits a SegmentBase representation into byte-range requests on one URL. The fragment count
 * comes from the representation's real length through calRangeFragmentCount. Each next adds a
 * Range header from a RangeLengthOffset, which then moves on to the following range.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.Mpd;
import com.obdavex.common.model.MpdRepresentation;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.DownloadUtil;

class RangeSegmentDownloader extends SegmentIterator {
    private RangeLengthOffset rangeOffset;

    public RangeSegmentDownloader(Mpd mpd, String period, String baseUrl,
                                  MpdRepresentation representation,
                                  MpdRepresentation secondaryRepresentation,
                                  FragmentDownloader fragmentDownloader) {
        super(mpd, period, baseUrl, representation, secondaryRepresentation, fragmentDownloader);
    }

    @Override
    protected void switchRepresentation(MpdRepresentation representation) {
        super.switchRepresentation(representation);
        // 按总长度计算 Range 分片数量
        long realLength = representation.getMpdSegmentBase().getRealLength();
        // There is no initialization fragment here, so indexes run from 0 to count - 1.
        this.lastFragmentIndex = fragmentDownloader.calRangeFragmentCount(realLength) - 1;

        // A new offset object is made for each representation; the first argument is true only for
        // the primary one.
        this.rangeOffset = new RangeLengthOffset(!secondaryStarted, realLength);
    }

    @Override
    protected String buildUrl() {
        // Every fragment uses the same URL, resolved against the manifest URL given as baseUrl, and
        // differs only in its Range header.
        return DownloadUtil.buildAbsoluteUrl(baseUrl, currentRepresentation.getBaseUrl());
    }

    @Override
    protected void decorateRequest(RequestParam request) {
        super.decorateRequest(request);
        String range = rangeOffset.getRangeStr();
        request.addHeader("Range", range);
        // Advancing right after reading keeps the header in step with fragmentIndex, since next
        // calls decorateRequest once per fragment.
        rangeOffset.incIndex();
    }
}
