/*
 * Interprets scanned text by parsing the raw result as JSON into a requested type, and pulls an
 * unlock key out of a parsed lock bean.
 */
package com.dortaria.backhome.util;

import android.text.TextUtils;
import android.util.Pair;

import com.dortaria.backhome.bean.LockInfoBean;
import com.dortaria.lib.base.util.JSONUtil;

public class ScanResultHandler {

    private ScanResultHandler() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static <T> Pair<Boolean, T> handleScanResult(String rawResult, Class<T> clazz) {
        T result = JSONUtil.fromJson(rawResult, clazz);
        if (result != null) {
            // The flag is true only when parsing gave a non-null object, so callers test first
            // before using second.
            return Pair.create(true, result);
        } else {
            return Pair.create(false, null);
        }
    }

    public static String getUnlockKey(LockInfoBean value) {
        // A null bean, null datas or empty key all return null.
        if (value != null && value.datas != null && !TextUtils.isEmpty(value.datas.key)) {
            return value.datas.key;
        } else {
            return null;
        }
    }
}
