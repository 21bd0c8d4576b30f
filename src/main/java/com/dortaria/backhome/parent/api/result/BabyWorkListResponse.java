/*
 * Models the homework list from getBabyWorkList and makes each entry Parcelable so it can be put
 * in a Bundle or Intent. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order, because a Parcel stores values by position, not by name.
 */
package com.dortaria.backhome.parent.api.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class BabyWorkListResponse extends BaseResponse<List<BabyWorkListResponse
        .DataBean>> {

    /**
     * work_id : 1
     * subject : 数学
     * content : 抄写100遍jfdjirjsdgfjdsgjdsajg;laj;ldhj;j;asj;dg;jg;dj;jsg;g;aj;g;a;gj;ldgj;jd;jglgjl;gd;j;hghl;gj
     * class_id : 1
     * created_time : 2018-08-20 11:14:45
     * completed_time : 2018-08-20 11:15:00
     * teacher_name : 黑客
     * images : []
     */

    @NotProguard
    public static class DataBean implements Parcelable {
        public int work_id;
        public String subject;
        public String content;
        public int class_id;
        public String created_time;
        public String completed_time;
        public String teacher_name;
        public List<String> images;
        /**
         * Not in the sample payload; as an int it stays 0 when the key is absent.
         */
        public int user_id;

        /**
         * Declared explicitly because Java drops the implicit no-argument constructor once the
         * Parcel constructor exists.
         */
        public DataBean() {
        }

        /**
         * Reads the same nine fields writeToParcel writes, in the same order: int, two strings,
         * int, three strings, string list, int. A new field must be added at the same position in
         * both methods.
         */
        protected DataBean(Parcel in) {
            work_id = in.readInt();
            subject = in.readString();
            content = in.readString();
            class_id = in.readInt();
            created_time = in.readString();
            completed_time = in.readString();
            teacher_name = in.readString();
            // Pairs with writeStringList, so a null list written there comes back as null rather
            // than empty.
            images = in.createStringArrayList();
            user_id = in.readInt();
        }

        /**
         * Must be public, static and named CREATOR, since Android finds it by that name when
         * rebuilding the object from a Parcel.
         */
        public static final Creator<DataBean> CREATOR = new Creator<DataBean>() {
            @Override
            public DataBean createFromParcel(Parcel in) {
                return new DataBean(in);
            }

            @Override
            public DataBean[] newArray(int size) {
                return new DataBean[size];
            }
        };

        @Override
        public int describeContents() {
            // Zero because no file descriptors are written into the Parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(work_id);
            dest.writeString(subject);
            dest.writeString(content);
            dest.writeInt(class_id);
            dest.writeString(created_time);
            dest.writeString(completed_time);
            dest.writeString(teacher_name);
            dest.writeStringList(images);
            dest.writeInt(user_id);
        }
    }
}
