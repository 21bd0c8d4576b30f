/*
 * Describes one topic by topic_id, name, desc and an image string, and makes it Parcelable so it
 * can travel inside DynamicItemBean and DataBean parcels.
 */
package com.dortaria.backhome.community.api.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class TopicBean implements Parcelable {
    public int topic_id;
    public String name;
    public String desc;
    public String image;

    public TopicBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int goes first and the three strings follow in a fixed order. The constructor reads
        // them back in the same order, and DynamicItemBean nests this object through
        // writeParcelable, so any change must be mirrored in both methods.
        dest.writeInt(this.topic_id);
        dest.writeString(this.name);
        dest.writeString(this.desc);
        dest.writeString(this.image);
    }

    protected TopicBean(Parcel in) {
        this.topic_id = in.readInt();
        this.name = in.readString();
        this.desc = in.readString();
        this.image = in.readString();
    }

    public static final Creator<TopicBean> CREATOR = new Creator<TopicBean>() {
        @Override
        public TopicBean createFromParcel(Parcel source) {
            return new TopicBean(source);
        }

        @Override
        public TopicBean[] newArray(int size) {
            return new TopicBean[size];
        }
    };
}
