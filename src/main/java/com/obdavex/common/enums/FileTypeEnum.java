/*
 * Broad content categories used by FileExtEnum; none of its extensions maps to file.
 */
package com.obdavex.common.enums;

public enum FileTypeEnum {
    video,
    audio,
    image,
    text,
    file
}
