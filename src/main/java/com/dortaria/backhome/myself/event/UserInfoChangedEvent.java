/*
 * Event object carrying a UserInfo instance in its single public field.
 */
package com.dortaria.backhome.myself.event;

import com.dortaria.backhome.bean.UserInfo;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class UserInfoChangedEvent {
    public UserInfo userInfo;
}
