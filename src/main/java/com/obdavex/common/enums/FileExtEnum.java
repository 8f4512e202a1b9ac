/*
 * Maps extension text to a constant whose name is that extension, and from it to a broad
 * FileTypeEnum category. getExt returns the constant's name, so the lowercase constant names are
 * the extension text itself.
 */
package com.obdavex.common.enums;

/**
 * Known file extensions and the file type each one stands for.
 */
public enum FileExtEnum {
    mp4(FileTypeEnum.video),
    flv(FileTypeEnum.video),
    mkv(FileTypeEnum.video),
    webm(FileTypeEnum.video),
    mov(FileTypeEnum.video),
    ts(FileTypeEnum.video),
    m4s(FileTypeEnum.video),
    mp3(FileTypeEnum.audio),
    m4a(FileTypeEnum.audio),
    aac(FileTypeEnum.audio),
    wav(FileTypeEnum.audio),
    jpg(FileTypeEnum.image),
    jpeg(FileTypeEnum.image),
    png(FileTypeEnum.image),
    gif(FileTypeEnum.image),
    webp(FileTypeEnum.image),
    md(FileTypeEnum.text),
    txt(FileTypeEnum.text);

    /**
     * Set once per constant; no extension here maps to FileTypeEnum.file.
     */
    private final FileTypeEnum fileTypeEnum;

    FileExtEnum(FileTypeEnum fileTypeEnum) {
        this.fileTypeEnum = fileTypeEnum;
    }

    public String getExt() {
        return name();
    }

    public FileTypeEnum getFileTypeEnum() {
        return fileTypeEnum;
    }

    /**
     * Case-insensitive; null for an unknown or missing extension.
     */
    public static FileExtEnum getMatchExt(String ext) {
        if (ext == null) {
            return null;
        }
        // Linear scan in declaration order; the names are unique, so at most one constant can
        // match.
        for (FileExtEnum value : values()) {
            // The input is trimmed but keeps any leading dot, so " MP4 " matches mp4 while ".mp4"
            // gives null.
            if (value.name().equalsIgnoreCase(ext.trim())) {
                return value;
            }
        }
        return null;
    }
}
