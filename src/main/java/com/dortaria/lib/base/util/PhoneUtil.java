package com.dortaria.lib.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 描述：应用/设备信息工具
 */
public class PhoneUtil {

    private PhoneUtil() {
    }

    /**
     * This app's versionName; "" if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
