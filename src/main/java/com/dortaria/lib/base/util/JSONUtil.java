package com.dortaria.lib.base.util;

import com.google.gson.Gson;

/**
 * 描述：JSON 序列化工具（Gson）
 */
public class JSONUtil {

    private static final Gson GSON = new Gson();

    private JSONUtil() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Returns null (never throws) for null, empty or malformed input, or JSON that does not fit
     * the class.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }
}
