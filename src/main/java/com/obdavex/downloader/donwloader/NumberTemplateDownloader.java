/*
 * Counts the media segments of a SegmentTemplate addressed by number and fills the number
 * placeholder in each media URL, offset by the template's start number.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.Mpd;
import com.obdavex.common.model.MpdRepresentation;
import com.obdavex.common.utils.DashUtil;

class NumberTemplateDownloader extends TemplateSegmentDownloader {
    public NumberTemplateDownloader(Mpd mpd, String period, String baseUrl,
                                    MpdRepresentation representation,
                                    MpdRepresentation secondaryRepresentation,
                                    FragmentDownloader fragmentDownloader) {
        super(mpd, period, baseUrl, representation, secondaryRepresentation, fragmentDownloader);
    }

    @Override
    protected void switchRepresentation(MpdRepresentation representation) {
        super.switchRepresentation(representation);
        // Fragment 0 is the initialization segment, so lastFragmentIndex equals the media count
        // and indexes 1 to count are media.
        if (this.segmentTemplate.getMpdSegmentTimeline() != null) {
            this.lastFragmentIndex = this.segmentTemplate.getMpdSegmentTimeline().getTotalSegmentCount();
        } else if (this.segmentTemplate.getTimescale() == null) {
            //如果duration的单位本身就是秒
            //如果出现无法整除的情况，则最后余下的部分，也计入分片数量中
            this.lastFragmentIndex = (int) (segmentTemplate.getParentDuration() / this.segmentTemplate.getDuration()) +
                    (segmentTemplate.getParentDuration() % this.segmentTemplate.getDuration() == 0 ? 0 : 1);
        } else {
            //本身是秒的小数倍（timescale），但是最后的值却是整数
            double scaledDuration = representation.getParentDuration() * this.segmentTemplate.getTimescale();
            // Example: 10.5 seconds at timescale 1000 scales to 10500; 10500 / 4000 is 2.625, plus
            // 1 for the remainder gives 3.625, cast to 3.
            this.lastFragmentIndex = (int) (scaledDuration / this.segmentTemplate.getDuration() +
                    ((scaledDuration % this.segmentTemplate.getDuration()) == 0 ? 0 : 1));
        }
    }

    @Override
    protected String applyMediaTemplate(String url) {
        // fragmentIndex 1, the first media fragment, maps to startNumber, and each later index
        // adds one.
        return url.replace(DashUtil.NUMBER, String.valueOf(fragmentIndex - 1 + this.segmentTemplate.getStartNumber()));
    }
}
