package com.dortaria.backhome.application;

import android.text.TextUtils;

import com.dortaria.backhome.common.network.token.TokenHandleCallback;
import com.dortaria.backhome.util.UserUtil;

/**
 * 全局 token 持有者。token 保存在 UserUtil 的 user_token 中，应用重启后依然有效
 */
public class GlobalTokenHolder {

    /**
     * Read by RetrofitManager when it first wraps a service in its token proxy, so it must be set
     * before the first RetrofitManager.get call.
     */
    public static TokenHandleCallback tokenHandleCallback;

    private GlobalTokenHolder() {
    }

    /**
     * An empty string means that no one is logged in.
     */
    public static String getToken() {
        return UserUtil.getUserToken();
    }

    public static void setToken(String token) {
        if (TextUtils.isEmpty(token)) {
            UserUtil.removeUserToken();
        } else {
            UserUtil.saveUserToken(token);
        }
    }

    public static void removeToken() {
        UserUtil.removeUserToken();
    }
}
