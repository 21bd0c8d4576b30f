/*
 * Wraps one UserInfo, set by the constructor, in a public mutable field.
 */
package com.dortaria.backhome.event;

import com.dortaria.backhome.bean.UserInfo;

public class LoginEvent {

    public UserInfo userInfo;

    public LoginEvent(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
