/*
 * Decodes the detail of a single post. The payload is a DynamicItemBean extended with topic_id and
 * user_id, and stays Parcelable through the parent's layout.
 */
package com.dortaria.backhome.community.api.result;

import android.os.Parcel;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class DynamicDetailResponse extends BaseResponse<DynamicDetailResponse.DataBean> {

    /**
     * Parcelling writes DynamicItemBean's fields, then topic_id and user_id, and reads them back
     * as a DataBean.
     */
    @NotProguard
    public static class DataBean extends DynamicItemBean {
        public int topic_id;
        public int user_id;

        public DataBean() {
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The parent's fields go first so that the Parcel constructor, which calls super(in)
            // before reading its own two ints, lines up with this layout.
            super.writeToParcel(dest, flags);
            dest.writeInt(this.topic_id);
            dest.writeInt(this.user_id);
        }

        protected DataBean(Parcel in) {
            super(in);
            this.topic_id = in.readInt();
            this.user_id = in.readInt();
        }

        /**
         * This field hides DynamicItemBean.CREATOR; without it, unparcelling would find the
         * inherited creator, build a plain DynamicItemBean and leave the two extra ints unread.
         */
        public static final Creator<DataBean> CREATOR = new Creator<DataBean>() {
            @Override
            public DataBean createFromParcel(Parcel source) {
                return new DataBean(source);
            }

            @Override
            public DataBean[] newArray(int size) {
                return new DataBean[size];
            }
        };
    }
}
