/*
 * Data holder for one function entry, with names, links, three price values and a type flag, that
 * can be passed between Android components as a Parcelable. writeToParcel writes the eleven fields
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order, so the two must always change together. The public no-arg constructor leaves every
 * field at its Java default.
 */
package com.dortaria.backhome.myself.api.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortaria.lib.base.annotations.NotProguard;

@NotProguard
public class FunctionItem implements Parcelable{
    public int p_id;
    public String name;
    public String package_ids;//包id
    public String img;
    public String url;
    public String price_str;
    public double price_preferential;
    public double price_actual;
    public double price;
    public String remaining_days;
    public int is_type;

    /**
     * Reads in exactly the order writeToParcel writes; a read added or moved out of step here
     * shifts every later field onto the wrong value.
     */
    protected FunctionItem(Parcel in) {
        p_id = in.readInt();
        name = in.readString();
        package_ids = in.readString();
        img = in.readString();
        url = in.readString();
        price_str = in.readString();
        price_preferential = in.readDouble();
        price_actual = in.readDouble();
        price = in.readDouble();
        remaining_days = in.readString();
        is_type = in.readInt();
    }

    /**
     * Rebuilds items from a Parcel through the protected constructor; newArray only allocates an
     * array of nulls.
     */
    public static final Creator<FunctionItem> CREATOR = new Creator<FunctionItem>() {
        @Override
        public FunctionItem createFromParcel(Parcel in) {
            return new FunctionItem(in);
        }

        @Override
        public FunctionItem[] newArray(int size) {
            return new FunctionItem[size];
        }
    };

    public FunctionItem() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(p_id);
        dest.writeString(name);
        dest.writeString(package_ids);
        dest.writeString(img);
        dest.writeString(url);
        dest.writeString(price_str);
        // The three prices go out as doubles and remaining_days as a string, matching the reads
        // above.
        dest.writeDouble(price_preferential);
        dest.writeDouble(price_actual);
        dest.writeDouble(price);
        dest.writeString(remaining_days);
        dest.writeInt(is_type);
    }
}
