/*
 * Holds one line's details as strings: ids, names, owner contact fields, file names, shift code,
 * company and user ids. It also holds a list of StopInfo stops. Values enter through the public
 * constructor and are read through getters; there are no setters. To pass between Android
 * components, writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds an instance
 * through the private Parcel constructor, which reads them back in that same order.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

public class MyCarDetail implements Parcelable {

    /**
     * Stores every argument as given, with no null or empty checks. The stops list is kept by
     * reference, so later changes the caller makes to that ArrayList show through getStops().
     */
    public MyCarDetail(String mLineId, String mLineType,
                       String mLineName, String mLineOwner, String mOwnerName,
                       String mOwnerExtension, String mOwnerUserID, String mMapFile,
                       String mStandByFile, String mLineTypeMemo,
                       String mShiftCode, String mLineTypeTrack, ArrayList<StopInfo> stops,
                       String mCompanyId, String mCompanyName,
                       String mCAMPUserId, String mLineTypePrecautions) {
        this.mLineId = mLineId;
        this.mLineType = mLineType;
        this.mLineName = mLineName;
        this.mLineOwner = mLineOwner;
        this.mOwnerName = mOwnerName;
        this.mOwnerExtension = mOwnerExtension;
        this.mOwnerUserID = mOwnerUserID;
        this.mMapFile = mMapFile;
        this.mStandByFile = mStandByFile;
        this.mLineTypeMemo = mLineTypeMemo;
        this.mShiftCode = mShiftCode;
        this.mLineTypeTrack = mLineTypeTrack;
        this.mStops = stops;
        this.mCompanyId = mCompanyId;
        this.mCompanyName = mCompanyName;
        this.mCAMPUserId = mCAMPUserId;
        this.mLineTypePrecautions = mLineTypePrecautions;
    }

    private String mLineId;

    public String getLineId() {
        return mLineId;
    }

    private String mLineType;

    public String getLineType() {
        return mLineType;
    }

    private String mLineName;

    public String getLineName() {
        return mLineName;
    }

    private String mLineOwner;

    public String getLineOwner() {
        return mLineOwner;
    }

    private String mOwnerName;

    public String getOwnerName() {
        return mOwnerName;
    }

    private String mOwnerExtension;

    public String getOwnerExtension() {
        return mOwnerExtension;
    }

    private String mOwnerUserID;

    public String getOwnerUserID() {
        return mOwnerUserID;
    }

    private String mMapFile;

    public String getMapFile() {
        return mMapFile;
    }

    private String mStandByFile;

    public String getStandByFile() {
        return mStandByFile;
    }

    private String mLineTypeMemo;

    public String getLineTypeMemo() {
        return mLineTypeMemo;
    }

    private String mShiftCode;

    public String getShiftCode() {
        return mShiftCode;
    }

    private String mLineTypeTrack;

    public String getLineTypeTrack() {
        return mLineTypeTrack;
    }

    /**
     * The only non-string field. getStops() returns it as-is, so callers that modify it modify
     * this object. It is null if null was passed in or the Parcel read failed before reaching it.
     */
    private ArrayList<StopInfo> mStops;

    public ArrayList<StopInfo> getStops() {
        return this.mStops;
    }

    private String mCompanyId;

    public String getCompanyId() {
        return mCompanyId;
    }

    private String mCompanyName;

    public String getCompanyName() {
        return mCompanyName;
    }

    private String mCAMPUserId;

    public String getCAMPUserId() {
        return mCAMPUserId;
    }

    private String mLineTypePrecautions;

    public String getLineTypePrecautions() {
        return mLineTypePrecautions;
    }

    /**
     * Reads twelve strings, then the stop list, then four strings, mirroring writeToParcel one for
     * one. Moving, adding or removing a field on one side without the other shifts every later
     * value into the wrong field. If a read throws, the error is logged and the object is still
     * returned, with the fields not yet reached left null.
     */
    private MyCarDetail(Parcel in) {
        try {
            mLineId = in.readString();
            mLineType = in.readString();
            mLineName = in.readString();
            mLineOwner = in.readString();
            mOwnerName = in.readString();
            mOwnerExtension = in.readString();
            mOwnerUserID = in.readString();
            mMapFile = in.readString();
            mStandByFile = in.readString();
            mLineTypeMemo = in.readString();
            mShiftCode = in.readString();
            mLineTypeTrack = in.readString();
            // The StopInfo class loader lets the Parcel rebuild the StopInfo elements that
            // writeList wrote. The returned list is raw-typed, so its element type is not checked
            // here.
            mStops = in.readArrayList(StopInfo.class.getClassLoader());
            mCompanyId = in.readString();
            mCompanyName = in.readString();
            mCAMPUserId = in.readString();
            mLineTypePrecautions = in.readString();
        } catch (Exception e) {
            Log.e("parcelable error", "OrderInfo:" + e.toString());
        }
    }

    /**
     * Zero means the parcelled contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the format the Parcel constructor reads. writeList writes each stop
     * through Parcel.writeValue, so every element must be a type Parcel supports, or writing
     * throws at runtime.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLineId);
        dest.writeString(mLineType);
        dest.writeString(mLineName);
        dest.writeString(mLineOwner);
        dest.writeString(mOwnerName);
        dest.writeString(mOwnerExtension);
        dest.writeString(mOwnerUserID);
        dest.writeString(mMapFile);
        dest.writeString(mStandByFile);
        dest.writeString(mLineTypeMemo);
        dest.writeString(mShiftCode);
        dest.writeString(mLineTypeTrack);
        dest.writeList(mStops);
        dest.writeString(mCompanyId);
        dest.writeString(mCompanyName);
        dest.writeString(mCAMPUserId);
        dest.writeString(mLineTypePrecautions);
    }

    /**
     * Android looks up this public static field named CREATOR by reflection when unparcelling a
     * MyCarDetail.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MyCarDetail> CREATOR = new Parcelable.Creator<MyCarDetail>() {
        @Override
        public MyCarDetail createFromParcel(Parcel in) {
            return new MyCarDetail(in);
        }

        @Override
        public MyCarDetail[] newArray(int size) {
            return new MyCarDetail[size];
        }
    };
}
