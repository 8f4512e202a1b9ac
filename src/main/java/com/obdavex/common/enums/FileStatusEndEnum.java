/*
 * Pairs each state of a segment file with the suffix added to its name; getFileSuffix returns that
 * text, not the constant's name.
 */
package com.obdavex.common.enums;

/**
 * Suffix of a segment file in the temp folder: ING while it is written, FINISH once it is complete.
 */
public enum FileStatusEndEnum {
    ING("downloading"),
    FINISH("part");

    private final String fileSuffix;

    FileStatusEndEnum(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }
}
