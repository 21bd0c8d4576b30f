/*
 * Represents one post in a feed: text, creation time, image strings, like state and counts, plus
 * its topic, author and inline comments, and makes it Parcelable. The Parcel constructor must read
 * in exactly the order writeToParcel writes. DynamicDetailResponse's DataBean appends its own
 * fields after these, so reordering here changes its layout too.
 */
package com.dortaria.backhome.community.api.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortaria.lib.base.annotations.NotProguard;

import java.util.ArrayList;
import java.util.List;

@NotProguard
public class DynamicItemBean implements Parcelable {
    public String content;
    public String created_time;
    public List<String> image;
    public String school_id;
    public int like_count;
    public boolean is_like;
    public int post_id;
    public int comments_count;
    public TopicBean topic;
    public UserBean user;
    public List<CommentBean> comments;

    public DynamicItemBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.content);
        dest.writeString(this.created_time);
        dest.writeStringList(this.image);
        dest.writeString(this.school_id);
        dest.writeInt(this.like_count);
        // topic and user are written out of declaration order, before is_like; the constructor
        // follows this write order, not the field order.
        dest.writeParcelable(this.topic, flags);
        dest.writeParcelable(this.user, flags);
        // is_like goes out as one byte, 1 for true and 0 for false; the reader treats any nonzero
        // byte as true.
        dest.writeByte(this.is_like ? (byte) 1 : (byte) 0);
        dest.writeInt(this.post_id);
        dest.writeInt(this.comments_count);
        // writeList tags each element with its type, so each CommentBean is stored with its class
        // name and needs CommentBean's class loader to come back.
        dest.writeList(this.comments);
    }

    protected DynamicItemBean(Parcel in) {
        this.content = in.readString();
        this.created_time = in.readString();
        this.image = in.createStringArrayList();
        this.school_id = in.readString();
        this.like_count = in.readInt();
        this.topic = in.readParcelable(TopicBean.class.getClassLoader());
        this.user = in.readParcelable(UserBean.class.getClassLoader());
        this.is_like = in.readByte() != 0;
        this.post_id = in.readInt();
        this.comments_count = in.readInt();
        // A null image list comes back null from createStringArrayList, but comments is read into
        // a fresh ArrayList, so a null comments list comes back empty.
        this.comments = new ArrayList<>();
        in.readList(this.comments, CommentBean.class.getClassLoader());
    }

    public static final Creator<DynamicItemBean> CREATOR = new Creator<DynamicItemBean>() {
        @Override
        public DynamicItemBean createFromParcel(Parcel source) {
            return new DynamicItemBean(source);
        }

        @Override
        public DynamicItemBean[] newArray(int size) {
            return new DynamicItemBean[size];
        }
    };
}
