package com.dortaria.backhome.util;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * 字典（key-value）查找工具
 */
public class DictionaryUtil {

    private DictionaryUtil() {
    }

    /**
     * 根据唯一的值查找键，找不到返回 null
     */
    public static <K, V> K getKeyByUniqueValue(Map<K, V> map, V value) {
        if (map == null) {
            return null;
        }
        for (Map.Entry<K, V> entry : map.entrySet()) {
            V entryValue = entry.getValue();
            if (entryValue == null ? value == null : entryValue.equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 值在列表中的位置，找不到返回 -1
     */
    public static int indexOfValue(List<String> values, String value) {
        if (values == null) {
            return -1;
        }
        for (int i = 0; i < values.size(); i++) {
            if (TextUtils.equals(values.get(i), value)) {
                return i;
            }
        }
        return -1;
    }
}
