/*
 * Carries a route, made of a title, conductor contact text, an ordered stop list and distance and
 * duration text, between Android components as a Parcelable. The stop list travels as a typed list
 * through StopData.CREATOR, so StopData flattens each stop itself.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RouteData implements Parcelable {
    public String Title;//行程標題
    public String ConductorName;//隨車文書姓名
    public String ConductorPhoneExt;//隨車文書分機號碼
    public ArrayList<StopData> StationList;//站點清單
    public String RouteDistance;//路線距離
    public String RouteDuration;//路線時間

    public RouteData() {

    }

    /**
     * The read order must mirror writeToParcel. The typed stop list sits between the strings and
     * must be consumed in place for the last two strings to line up. A null StationList, written
     * by writeTypedList, comes back as null rather than as an empty list.
     */
    protected RouteData(Parcel in) {
        Title = in.readString();
        ConductorName = in.readString();
        ConductorPhoneExt = in.readString();
        StationList = in.createTypedArrayList(StopData.CREATOR);
        RouteDistance = in.readString();
        RouteDuration = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Title);
        dest.writeString(ConductorName);
        dest.writeString(ConductorPhoneExt);
        dest.writeTypedList(StationList);
        dest.writeString(RouteDistance);
        dest.writeString(RouteDuration);
    }

    public static final Creator<RouteData> CREATOR = new Creator<RouteData>() {
        @Override
        public RouteData createFromParcel(Parcel in) {
            return new RouteData(in);
        }

        @Override
        public RouteData[] newArray(int size) {
            return new RouteData[size];
        }
    };
}
