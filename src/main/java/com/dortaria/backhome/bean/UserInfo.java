/*
 * Serializable user profile record with public fields for identity, contact details, an image list
 * and three boolean flags, and no behaviour of its own.
 */
package com.dortaria.backhome.bean;

import com.dortaria.lib.base.annotations.NotProguard;

import java.io.Serializable;
import java.util.List;

@NotProguard
public class UserInfo implements Serializable {

    public int user_id;
    public String avatar;
    public String nickname;
    public String signature;
    public String name;
    public String gender;
    public String phone;
    public String community_name;
    public String remark;

    public int id_type;
    public List<String> image;

    public boolean isFollow;
    public boolean is_teacher;
    public boolean is_parent;

}
