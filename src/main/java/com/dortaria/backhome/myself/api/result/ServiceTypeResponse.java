/*
 * Response whose data is a list of DataBean entries, each holding a class_id, a name and a sort
 * value, that can be passed through a Parcel. writeToParcel and the Parcel constructor use the
 * same int, string, int order, and CREATOR hands the constructor to Android's Parcelable machinery
 * so lists of these beans can be rebuilt on the receiving side.
 */
package com.dortaria.backhome.myself.api.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortaria.backhome.common.network.BaseResponse;
import com.dortaria.lib.base.annotations.NotProguard;

import java.util.List;

@NotProguard
public class ServiceTypeResponse extends BaseResponse<List<ServiceTypeResponse.DataBean>> {
     @NotProguard
     public static class DataBean implements Parcelable {

          public int class_id;
          public String name;
          public int sort;

          @Override
          public void writeToParcel(Parcel dest, int flags) {
               dest.writeInt(this.class_id);
               dest.writeString(this.name);
               dest.writeInt(this.sort);
          }

          @Override
          public int describeContents() {
               return 0;
          }

          /**
           * Lets the bean also be created empty, with all fields at their defaults, next to the
           * Parcel constructor.
           */
          public DataBean() {
          }

          /**
           * Must read in the order writeToParcel writes; any mismatch shifts every later field.
           */
          protected DataBean(Parcel in) {
               this.class_id = in.readInt();
               this.name = in.readString();
               this.sort = in.readInt();
          }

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
