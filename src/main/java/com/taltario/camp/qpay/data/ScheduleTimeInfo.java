/*
 * Holds one schedule time entry as an id, a display name and a type string, all stored as given.
 * It flattens them to a Parcel so that ScheduleTime can carry a list of them between components.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class ScheduleTimeInfo implements Parcelable {
    private String mScheduleTimeId;
    private String mScheduleTimeName;
    private String mScheduleTimeType;

    public ScheduleTimeInfo(String scheduleTimeId, String scheduleTimeName, String scheduleTimeType) {
        mScheduleTimeId = scheduleTimeId;
        mScheduleTimeName = scheduleTimeName;
        mScheduleTimeType = scheduleTimeType;
    }

    public String getScheduleTimeId() {
        return mScheduleTimeId;
    }

    public String getScheduleTimeName() {
        return mScheduleTimeName;
    }

    public String getScheduleTimeType() {
        return mScheduleTimeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the three strings in the order writeToParcel writes them. An exception is logged and
     * leaves the fields not yet read as null.
     */
    private ScheduleTimeInfo(Parcel in) {
        try {
            mScheduleTimeId = in.readString();
            mScheduleTimeName = in.readString();
            mScheduleTimeType = in.readString();
        } catch (Exception e) {
            Log.e("parcelable error", "Commodity:" + e.toString());
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mScheduleTimeId);
        out.writeString(mScheduleTimeName);
        out.writeString(mScheduleTimeType);
    }

    /**
     * Needed for the Parcel round trip: ScheduleTime's list read finds this class, and so this
     * CREATOR, through the class loader it is given.
     */
    public static final Parcelable.Creator<ScheduleTimeInfo> CREATOR = new Parcelable.Creator<ScheduleTimeInfo>() {
        public ScheduleTimeInfo createFromParcel(Parcel in) {
            return new ScheduleTimeInfo(in);
        }

        public ScheduleTimeInfo[] newArray(int size) {
            return new ScheduleTimeInfo[size];
        }
    };
}
