/*
 * Static holder of the current global token; it stays null until the first updateToken, is written
 * after a refresh and is read when rewriting call parameters.
 */
package com.dortaria.backhome.common.network.token;

/**
 * 全局token
 */

public class GlobalTokenManager {
    private static String TOKEN;

    public synchronized static void updateToken(String token) {
        TOKEN = token;
    }

    public static String getToken() {
        return TOKEN;
    }
}
