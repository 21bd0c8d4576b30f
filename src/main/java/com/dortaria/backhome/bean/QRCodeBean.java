/*
 * Serializable holder for an id, nickname, name and avatar, all four set together by its only
 * constructor.
 */
package com.dortaria.backhome.bean;

import com.dortaria.lib.base.annotations.NotProguard;

import java.io.Serializable;

@NotProguard
public class QRCodeBean implements Serializable {
    /**
     * Typed as Serializable, so ids of different kinds fit while the object as a whole stays
     * serializable.
     */
    public Serializable id;
    public String nickName;
    public String name;
    public String avatar;

    public QRCodeBean(Serializable id, String nickName, String name, String avatar) {
        this.id = id;
        this.nickName = nickName;
        this.name = name;
        this.avatar = avatar;
    }
}
