/*
 * Holds one map stop, made of a coordinate pair, a title, an address, time text and a resource id,
 * and flattens it to a Parcel so that RouteData can carry a list of stops.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;

public class StopData implements Parcelable {
    public double Lat;
    public double Lng;
    public String Title;
    public String Address;
    public String Time;
    public int PhotoResId;

    public StopData() {

    }

    /**
     * Reads two doubles, three strings and one int in exactly the order writeToParcel writes them.
     * A mismatch in type or order would misread every value after it.
     */
    protected StopData(Parcel in) {
        Lat = in.readDouble();
        Lng = in.readDouble();
        Title = in.readString();
        Address = in.readString();
        Time = in.readString();
        PhotoResId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(Lat);
        dest.writeDouble(Lng);
        dest.writeString(Title);
        dest.writeString(Address);
        dest.writeString(Time);
        dest.writeInt(PhotoResId);
    }

    public static final Creator<StopData> CREATOR = new Creator<StopData>() {
        @Override
        public StopData createFromParcel(Parcel in) {
            return new StopData(in);
        }

        @Override
        public StopData[] newArray(int size) {
            return new StopData[size];
        }
    };
}
