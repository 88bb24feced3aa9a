/*
 * Holds one GPS sample together with the user id, device id and creation stamp that go with it,
 * and lets the bundle travel between Android components as a Parcelable. The public constructor
 * fills all four fields. writeToParcel flattens them in a fixed order, and CREATOR rebuilds an
 * instance through the private Parcel constructor, which must read them in that same order.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class TrafficLineGps implements Parcelable {

    private GpsData mGps;
    private String mUserId;
    private String mDeviceId;
    private String mCreatedAt;

    public TrafficLineGps(
            GpsData gps,
            String userId,
            String deviceId,
            String createdAt
    ) {

        this.mGps = gps;
        this.mUserId = userId;
        this.mDeviceId = deviceId;
        this.mCreatedAt = createdAt;
    }

    public GpsData getGps() { return mGps; }

    public String getUserId() { return mUserId; }

    public String getDeviceId() { return mDeviceId; }

    public String getCreatedAt() { return mCreatedAt; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // GpsData is written as a nested Parcelable, so the reading side has to supply a class
        // loader that can find GpsData.
        dest.writeParcelable(mGps, flags);
        dest.writeString(mUserId);
        dest.writeString(mDeviceId);
        dest.writeString(mCreatedAt);
    }

    public static final Creator<TrafficLineGps> CREATOR = new Creator<TrafficLineGps>() {
        @Override
        public TrafficLineGps createFromParcel(Parcel in) {
            return new TrafficLineGps(in);
        }

        @Override
        public TrafficLineGps[] newArray(int size) {
            return new TrafficLineGps[size];
        }
    };

    private TrafficLineGps(Parcel in) {

        // If a read throws, the error is only logged and the instance is still returned, with
        // every field not yet reached left null.
        try {
            mGps = in.readParcelable(GpsData.class.getClassLoader());
            mUserId = in.readString();
            mDeviceId = in.readString();
            mCreatedAt = in.readString();
        } catch (Exception e) {
            Log.e("parcelable error", "Commodity:"+e.toString());
        }
    }
}
