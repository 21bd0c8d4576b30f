package com.dortaria.lib.base.util;

import android.os.Environment;

/**
 * 描述：外置存储工具
 */
public class SDCardUtil {

    private SDCardUtil() {
    }

    /**
     * Whether external storage is mounted read-write.
     */
    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
