/*
 * Holds a user's profile fields and phone, and is Parcelable. It serves as the author and reply
 * target in comments, the author in posts, the trigger user in notices, and the profile on home
 * pages.
 */
package com.dortaria.backhome.community.api.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class UserBean implements Parcelable {
    public String name;
    public String nickname;
    public String avatar;
    public int user_id;
    public String signature;
    public String cover_url;
    public String phone;

    public UserBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.nickname);
        dest.writeString(this.avatar);
        // user_id is the only int and sits fourth; the constructor reads it at the same position,
        // because a misplaced read would shift every later string.
        dest.writeInt(this.user_id);
        dest.writeString(this.signature);
        dest.writeString(this.cover_url);
        dest.writeString(this.phone);
    }

    protected UserBean(Parcel in) {
        this.name = in.readString();
        this.nickname = in.readString();
        this.avatar = in.readString();
        this.user_id = in.readInt();
        this.signature = in.readString();
        this.cover_url = in.readString();
        this.phone = in.readString();
    }

    public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
        @Override
        public UserBean createFromParcel(Parcel source) {
            return new UserBean(source);
        }

        @Override
        public UserBean[] newArray(int size) {
            return new UserBean[size];
        }
    };
}
