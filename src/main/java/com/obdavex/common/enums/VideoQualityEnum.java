/*
 * Maps picture heights to resolution tiers. The non-video kinds carry height 0, so fromHeight
 * never returns them.
 */
package com.obdavex.common.enums;

/**
 * Quality of a VideoInfoItem. The resolutions come first, highest first, so sorting by ordinal puts
 * the best one in front.
 */
public enum VideoQualityEnum {
    Q2160P(2160),
    Q1440P(1440),
    Q1080P(1080),
    Q720P(720),
    Q480P(480),
    Q360P(360),
    Q240P(240),
    Q144P(144),
    QDEFAULT(0),
    MP3(0),
    IMG(0),
    TEXT(0),
    MARKDOWN(0),
    SUBTITLE(0);

    private final int height;

    VideoQualityEnum(int height) {
        this.height = height;
    }

    /**
     * The highest resolution a picture of this height reaches; QDEFAULT when it reaches none.
     */
    public static VideoQualityEnum fromHeight(Integer height) {
        for (VideoQualityEnum value : values()) {
            // Scans from the highest tier, so the first tier at or below the height wins. For
            // 1000, the scan skips 2160, 1440 and 1080 and returns Q720P. A null height or one
            // below 144 falls through to QDEFAULT.
            if (value.height > 0 && height != null && height >= value.height) {
                return value;
            }
        }
        return QDEFAULT;
    }
}
