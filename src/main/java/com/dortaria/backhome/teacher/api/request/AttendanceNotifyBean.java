/*
 * Carries a class's attendance reminder settings: a code, the class id, the arrive and leave
 * reminder times, the reminder period and an on/off flag. It implements Parcelable so it can
 * travel in Android Parcels, and Serializable as well. writeToParcel and the Parcel constructor
 * must stay in step, since a Parcel stores values by position, not by name.
 */
package com.dortaria.backhome.teacher.api.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortaria.lib.base.annotations.NotProguard;

import java.io.Serializable;

@NotProguard
public class AttendanceNotifyBean implements Parcelable, Serializable {
    public int code;

    public String classId;
    public String gotoSchoolRemindTime;
    public String leaveSchoolRemindTime;
    public String notifyPeriod;
    public boolean notifyEnabled;

    /**
     * Writes the fields in a fixed order: code, classId, the two remind times, notifyPeriod, then
     * the flag as byte 1 or 0, because Parcel has no boolean writer here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.classId);
        dest.writeString(this.gotoSchoolRemindTime);
        dest.writeString(this.leaveSchoolRemindTime);
        dest.writeString(this.notifyPeriod);
        dest.writeByte(this.notifyEnabled ? (byte) 1 : (byte) 0);
    }

    public AttendanceNotifyBean() {
    }

    /**
     * Reads back in exactly the order writeToParcel wrote. Swapping any two reads, for example the
     * two remind times, would quietly put each value in the other field.
     */
    protected AttendanceNotifyBean(Parcel in) {
        this.code = in.readInt();
        this.classId = in.readString();
        this.gotoSchoolRemindTime = in.readString();
        this.leaveSchoolRemindTime = in.readString();
        this.notifyPeriod = in.readString();
        // Any nonzero byte counts as true, matching the 1/0 written above.
        this.notifyEnabled = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<AttendanceNotifyBean> CREATOR = new Parcelable.Creator<AttendanceNotifyBean>() {
        @Override
        public AttendanceNotifyBean createFromParcel(Parcel source) {
            return new AttendanceNotifyBean(source);
        }

        @Override
        public AttendanceNotifyBean[] newArray(int size) {
            return new AttendanceNotifyBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
