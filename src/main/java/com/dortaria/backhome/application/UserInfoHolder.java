package com.dortaria.backhome.application;

import com.dortaria.backhome.bean.UserInfo;

/**
 * 当前登录用户（仅保存在内存中，持久化由 UserUtil 负责）
 */
public class UserInfoHolder {

    private static UserInfo currentUser;

    private UserInfoHolder() {
    }

    public static void setCurrentUser(UserInfo userInfo) {
        currentUser = userInfo;
    }

    public static void removeCurrentUser() {
        currentUser = null;
    }
}
