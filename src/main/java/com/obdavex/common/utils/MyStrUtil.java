/*
 * Converts hexadecimal text into its bytes, two characters per byte, through Hutool's HexUtil.
 */
package com.obdavex.common.utils;

import cn.hutool.core.util.HexUtil;

public class MyStrUtil {
    /**
     * "0a1B" gives {0x0a, 0x1b}; the text carries no 0x prefix.
     */
    public static byte[] hexStringToByteArray(String hex) {
        return HexUtil.decodeHex(hex);
    }
}
