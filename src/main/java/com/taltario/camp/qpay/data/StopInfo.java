/*
 * Holds one stop on a route as fourteen strings, covering its sort order, ids, name, time,
 * address, memo, picture fields, coordinates as text, ride status and stop type. It passes between
 * Android components as a Parcelable. Values are stored as given with no parsing, so the sort
 * number and coordinates stay strings for callers to convert. Only the stop time can change after
 * construction.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class StopInfo implements Parcelable {
    private String mSortNumber;                 // 路線順序
    private String mStopId;						//	站號

    private String mStopKey;						//	站牌ID
    private String mStopName;                     // 站名
    private String mStopTime;                       // 安排車輛出發時間
    private String mStopAddress;                         // 停車場地址
    private String mStopMemo;
    private String mPictureFile;
    private String mPictureUrl;
    private String mPictureContentType;
    private String mLatitudeNo;                             // 緯度
    private String mLongitudeNo;                                   // 經度
    private String mIsMyStop;                          // 我的站點搭乘狀態 0:無搭乘資格 1: 有搭乘資格 2:不需通知此站點
    private String mStopType;                           // 站點類型 A:上下車站點 B:指定站點 C:終點站

    /**
     * Latitude comes before longitude in the parameters. Because both are strings, swapping them
     * positionally still compiles and silently misplaces the stop.
     */
    public StopInfo(String sortNumber, String stopId, String stopKey,
                    String stopName, String stopTime, String stopAddress,
                    String stopMemo, String pictureFile, String pictureUrl,
                    String pictureContentType, String latitudeNo, String longitudeNo, String ismyStop, String stopType) {
        mSortNumber = sortNumber;
        mStopId = stopId;
        mStopKey = stopKey;
        mStopName = stopName;
        mStopTime = stopTime;
        mStopAddress = stopAddress;
        mStopMemo = stopMemo;
        mPictureFile = pictureFile;
        mPictureUrl = pictureUrl;
        mPictureContentType = pictureContentType;
        mLongitudeNo = longitudeNo;
        mLatitudeNo = latitudeNo;
        mIsMyStop = ismyStop;
        mStopType = stopType;
    }

    public String getSortNumber() {
        return mSortNumber;
    }

    public String getStopId() { return mStopId; }

    public String getStopKey() {
        return mStopKey;
    }

    public String getStopName() {
        return mStopName;
    }

    /**
     * The only setter, so the time is the one value a later writeToParcel can carry differently
     * from construction.
     */
    public void setStopTime(String stopTime) {
        mStopTime = stopTime;
    }

    public String getStopTime() {
        return mStopTime;
    }

    public String getStopAddress() {
        return mStopAddress;
    }

    public String getPictureContentType() {
        return mPictureContentType;
    }

    public String getStopMemo() {
        return mStopMemo;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public String getPictureFile() {
        return mPictureFile;
    }

    public String getLatitudeNo() {
        return mLatitudeNo;
    }

    public String getLongitudeNo() {
        return mLongitudeNo;
    }

    public String getIsMyStop() {
        return  mIsMyStop;
    }

    public String getStopType() {
        return mStopType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order differs from the constructor's, with the picture fields before time, address
     * and memo, but it matches writeToParcel exactly. A new field must be added at the same
     * position on both sides. An exception is logged and leaves the fields not yet read as null.
     */
    private StopInfo(Parcel in) {
        try {
            mSortNumber = in.readString();
            mStopId = in.readString();
            mStopKey = in.readString();
            mStopName = in.readString();
            mPictureFile = in.readString();
            mPictureUrl = in.readString();
            mPictureContentType = in.readString();
            mStopTime = in.readString();
            mStopAddress = in.readString();
            mStopMemo = in.readString();
            mLatitudeNo = in.readString();
            mLongitudeNo = in.readString();
            mIsMyStop = in.readString();
            mStopType = in.readString();
        } catch (Exception e) {
            Log.e("parcelable error", "OrderInfo:" + e.toString());
        }
    }

    /**
     * Defines the Parcel layout that the private constructor reads, with latitude written before
     * longitude, both as strings.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mSortNumber);
        out.writeString(mStopId);
        out.writeString(mStopKey);
        out.writeString(mStopName);
        out.writeString(mPictureFile);
        out.writeString(mPictureUrl);
        out.writeString(mPictureContentType);
        out.writeString(mStopTime);
        out.writeString(mStopAddress);
        out.writeString(mStopMemo);
        out.writeString(mLatitudeNo);
        out.writeString(mLongitudeNo);
        out.writeString(mIsMyStop);
        out.writeString(mStopType);
    }

    /**
     * Lets Android rebuild stops, and arrays of stops, from a Parcel. Parcelable requires this
     * exact field name.
     */
    public static final Parcelable.Creator<StopInfo> CREATOR = new Parcelable.Creator<StopInfo>() {
        public StopInfo createFromParcel(Parcel in) {
            return new StopInfo(in);
        }

        public StopInfo[] newArray(int size) {
            return new StopInfo[size];
        }
    };
}
