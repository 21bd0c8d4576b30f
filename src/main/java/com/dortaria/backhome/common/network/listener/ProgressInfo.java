/*
 * Mutable progress snapshot (amount done, total, finished flag) that can be passed through a
 * Parcel.
 */
package com.dortaria.backhome.common.network.listener;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 与retrofit下载进度监听相关的进度信息
 */

public final class ProgressInfo implements Parcelable{
    public long progress;
    public long total;
    public boolean done;

    public ProgressInfo(long progress, long total, boolean done) {
        this.progress = progress;
        this.total = total;
        this.done = done;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor below, which reads progress, then
        // total, then the flag byte.
        dest.writeLong(this.progress);
        dest.writeLong(this.total);
        // The boolean is stored as one byte, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        dest.writeByte(this.done ? (byte) 1 : (byte) 0);
    }

    protected ProgressInfo(Parcel in) {
        this.progress = in.readLong();
        this.total = in.readLong();
        this.done = in.readByte() != 0;
    }

    public ProgressInfo() {
    }

    public static final Creator<ProgressInfo> CREATOR = new Creator<ProgressInfo>() {
        @Override
        public ProgressInfo createFromParcel(Parcel source) {
            return new ProgressInfo(source);
        }

        @Override
        public ProgressInfo[] newArray(int size) {
            return new ProgressInfo[size];
        }
    };

    /**
     * 获取百分比进度
     */
    public int getProgressPercent() {
        // Uses float division and then truncates, e.g. progress 512 of total 2048 gives 0.25*100 =
        // 25. When total is 0, the result is 0 if progress is 0 (NaN casts to 0) and
        // Integer.MAX_VALUE if progress is positive.
        return (int) (progress * 1.0f / total * 100.00f);
    }

    @Override
    public String toString() {
        return "ProgressInfo{" +
                "progress=" + progress +
                ", total=" + total +
                ", done=" + done +
                '}';
    }
}
