/*
 * Gives the N_m3u8DL-RE command to run, a bare name resolved through PATH unless nm3u8dl.path is
 * set.
 */
package com.obdavex.common.utils;

/**
 * N_m3u8DL-RE is taken from PATH unless the system property nm3u8dl.path names another (such as
 * the stand-in stubs/N_m3u8DL-RE).
 */
public class NM3u8DLUtil {
    public static String getNM3u8DLPath() {
        return System.getProperty("nm3u8dl.path", "N_m3u8DL-RE");
    }
}
