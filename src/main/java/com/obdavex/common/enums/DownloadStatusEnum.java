/*
 * Plain constants with no fields; only each stage's name and ordinal set them apart.
 */
package com.obdavex.common.enums;

/**
 * Stage shown on the progress bar while video and audio are fetched apart and merged.
 */
public enum DownloadStatusEnum {
    VIDEO_DOWNLOADING,
    AUDIO_DOWNLOADING,
    AV_MERGE
}
