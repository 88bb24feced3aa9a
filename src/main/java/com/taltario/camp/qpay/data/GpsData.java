/*
 * Parcelable pair of latitude and longitude strings for passing a location between Android
 * components. writeToParcel writes latitude and then longitude, and the private Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so the two must change
 * together.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class GpsData implements Parcelable {
    private String mLatitudeNo;
    private String mLongitudeNo;

    public GpsData(String latitude, String longitude) {
        mLatitudeNo = latitude;
        mLongitudeNo = longitude;
    }

    public String getLatitudeNo() {
        return mLatitudeNo;
    }

    public String getLongitudeNo() {
        return mLongitudeNo;
    }

    /**
     * On a read failure the exception is logged, and any field not yet read stays null.
     */
    private GpsData(Parcel in) {
        try {
            mLatitudeNo = in.readString();
            mLongitudeNo = in.readString();
        } catch (Exception e) {
            Log.e("parcelable error", "Commodity:" + e.toString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLatitudeNo);
        dest.writeString(mLongitudeNo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GpsData> CREATOR = new Creator<GpsData>() {

        @Override
        public GpsData createFromParcel(Parcel source) {
            return new GpsData(source);
        }

        @Override
        public GpsData[] newArray(int size) {
            return new GpsData[size];
        }
    };
}
