/*
 * Fieldless constants whose only meaning is their lowercase name.
 */
package com.obdavex.common.enums;

/**
 * Hosts a VideoInfo can come from; the downloaders compare VideoInfo.videoHostEnum with name().
 */
public enum VideoHostEnum {
    file,
    video,
    youtube,
    tver,
    nicovideo
}
