/*
 * Holds one comment on a post, with its author and, for replies, the user replied to, and makes it
 * Parcelable. writeToParcel and the Parcel constructor must walk the fields in the same order,
 * because Parcel values carry no names.
 */
package com.dortaria.backhome.community.api.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class CommentBean implements Parcelable {
    public int user_id;
    public String content;
    public int post_id;
    public int reply_user_id;
    public int comment_id;
    public UserBean user;
    public UserBean reply_user;

    public CommentBean() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.user_id);
        dest.writeString(this.content);
        dest.writeInt(this.post_id);
        dest.writeInt(this.reply_user_id);
        // writeParcelable writes a null marker for a null user, and readParcelable turns it back
        // into null, so a comment without a reply target round-trips with reply_user null.
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.reply_user, flags);
        // comment_id is written last, after the nested users, though it is declared before them;
        // the constructor also reads it last, and a new field must be appended at the same spot in
        // both.
        dest.writeInt(this.comment_id);
    }

    protected CommentBean(Parcel in) {
        this.user_id = in.readInt();
        this.content = in.readString();
        this.post_id = in.readInt();
        this.reply_user_id = in.readInt();
        this.user = in.readParcelable(UserBean.class.getClassLoader());
        this.reply_user = in.readParcelable(UserBean.class.getClassLoader());
        this.comment_id = in.readInt();
    }

    public static final Parcelable.Creator<CommentBean> CREATOR = new Parcelable.Creator<CommentBean>() {
        @Override
        public CommentBean createFromParcel(Parcel source) {
            return new CommentBean(source);
        }

        @Override
        public CommentBean[] newArray(int size) {
            return new CommentBean[size];
        }
    };
}
