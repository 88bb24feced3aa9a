/*
 * Holds one overtime transport record as strings: employee and department details, overtime date
 * and scheduled time, line and stop names, and car type and number. It also holds the member
 * count, apply key, company and user ids, a stop flag and combine data. Values are set once
 * through the public constructor and read through getters; there are no setters. For transfer
 * between Android components, writeToParcel writes the fields in a fixed order that the private
 * Parcel constructor reads back, and CREATOR ties the two together.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class OvertimeCar implements Parcelable {

    /**
     * Parameter order here differs from the Parcel order. The constructor takes employee id first,
     * company id sixteenth, and car type before car number. The Parcel puts company id first, then
     * car number, member count, type name and type. Every argument is stored unchecked.
     */
    public OvertimeCar(String mEmployeeId, String mEmployeeChineseName,
                       String mEmployeeEnglishName, String mDeptCode,
                       String mDeptChineseName, String mOverTimeDate,
                       String mScheduleTime, String mChangeCode,
                       String mLineName, String mStopName, String mCarType, String mCarTypeName,
                       String mCarNumber, String mMemberCount, String mOverTimeApplyKey,
                       String mCompanyId, String mCompanyName, String mCAMPUserId,
                       String mStopFlag, String combineData) {
        this.mEmployeeId = mEmployeeId;
        this.mEmployeeChineseName = mEmployeeChineseName;
        this.mEmployeeEnglishName = mEmployeeEnglishName;
        this.mDeptCode = mDeptCode;
        this.mDeptChineseName = mDeptChineseName;
        this.mOverTimeDate = mOverTimeDate;
        this.mScheduleTime = mScheduleTime;
        this.mChangeCode = mChangeCode;
        this.mLineName = mLineName;
        this.mStopName = mStopName;
        this.mCarType = mCarType;
        this.mCarTypeName = mCarTypeName;
        this.mCarNumber = mCarNumber;
        this.mMemberCount = mMemberCount;
        this.mOverTimeApplyKey = mOverTimeApplyKey;
        this.mCompanyId = mCompanyId;
        this.mCompanyName = mCompanyName;
        this.mCAMPUserId = mCAMPUserId;
        this.mCombineData = combineData;
        this.mStopFlag = mStopFlag;
    }

    private String mEmployeeId;

    public String getEmployeeId() {
        return mEmployeeId;
    }

    private String mCompanyId;

    public String getCompanyId() {
        return mCompanyId;
    }

    private String mEmployeeChineseName;

    public String getEmployeeChineseName() {
        return mEmployeeChineseName;
    }

    private String mEmployeeEnglishName;

    public String getEmployeeEnglishName() {
        return mEmployeeEnglishName;
    }

    private String mDeptCode;

    public String getDeptCode() {
        return mDeptCode;
    }

    private String mDeptChineseName;

    public String getDeptChineseName() {
        return mDeptChineseName;
    }

    private String mOverTimeDate;

    public String getOverTimeDate() {
        return mOverTimeDate;
    }

    private String mScheduleTime;

    public String getScheduleTime() {
        return mScheduleTime;
    }

    private String mChangeCode;

    public String getChangeCode() {
        return mChangeCode;
    }

    private String mLineName;

    public String getLineName() {
        return mLineName;
    }

    private String mStopName;

    public String getStopName() {
        return mStopName;
    }

    private String mCarType;

    public String getCarType() {
        return mCarType;
    }

    private String mCarTypeName;

    public String getCarTypeName() {
        return mCarTypeName;
    }

    private String mCarNumber;

    public String getCarNumber() {
        return mCarNumber;
    }

    private String mMemberCount;

    public String getMemberCount() {
        return mMemberCount;
    }

    private String mOverTimeApplyKey;

    public String getOverTimeApplyKey() {
        return mOverTimeApplyKey;
    }

    private String mCompanyName;

    public String getCompanyName() {
        return mCompanyName;
    }

    private String mCAMPUserId;

    public String getCAMPUserId() {
        return mCAMPUserId;
    }

    private String mStopFlag;

    public String getStopFlag() {
        return mStopFlag;
    }

    /**
     * Stored and parcelled last; this class reads it only through the getter.
     */
    private String mCombineData;

    public String getCombineData() {
        return mCombineData;
    }

    /**
     * Reads twenty strings in the sequence writeToParcel writes them, which is not the
     * constructor's argument order. Both methods must change together, since a reorder on one side
     * shifts every later value into the wrong field. On an exception, the error is logged and the
     * object is returned with the unread fields left null.
     */
    private OvertimeCar(Parcel in) {
        try {
            mCompanyId = in.readString();
            mEmployeeId = in.readString();
            mEmployeeChineseName = in.readString();
            mEmployeeEnglishName = in.readString();
            mDeptCode = in.readString();
            mDeptChineseName = in.readString();
            mOverTimeDate = in.readString();
            mScheduleTime = in.readString();
            mChangeCode = in.readString();
            mLineName = in.readString();
            mStopName = in.readString();
            // Car fields come back as number, member count, type name, then type, matching the
            // write order rather than the constructor.
            mCarNumber = in.readString();
            mMemberCount = in.readString();
            mCarTypeName = in.readString();
            mCarType = in.readString();
            mOverTimeApplyKey = in.readString();
            mCompanyName = in.readString();
            mCAMPUserId = in.readString();
            mStopFlag = in.readString();
            mCombineData = in.readString();
        } catch (Exception e) {
            Log.e("parcelable error", "Commodity:" + e.toString());
        }
    }

    /**
     * Zero means nothing in the parcelled contents is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the company id first and the combine data last. This sequence is the format the
     * Parcel constructor reads, so keep the two aligned when adding a field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCompanyId);
        dest.writeString(mEmployeeId);
        dest.writeString(mEmployeeChineseName);
        dest.writeString(mEmployeeEnglishName);
        dest.writeString(mDeptCode);
        dest.writeString(mDeptChineseName);
        dest.writeString(mOverTimeDate);
        dest.writeString(mScheduleTime);
        dest.writeString(mChangeCode);
        dest.writeString(mLineName);
        dest.writeString(mStopName);
        dest.writeString(mCarNumber);
        dest.writeString(mMemberCount);
        dest.writeString(mCarTypeName);
        dest.writeString(mCarType);
        dest.writeString(mOverTimeApplyKey);
        dest.writeString(mCompanyName);
        dest.writeString(mCAMPUserId);
        dest.writeString(mStopFlag);
        dest.writeString(mCombineData);
    }

    /**
     * Android finds this public static CREATOR field by reflection to rebuild OvertimeCar objects
     * from a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<OvertimeCar> CREATOR = new Parcelable.Creator<OvertimeCar>() {
        @Override
        public OvertimeCar createFromParcel(Parcel in) {
            return new OvertimeCar(in);
        }

        @Override
        public OvertimeCar[] newArray(int size) {
            // Returns an array of the given size whose slots are all null.
            return new OvertimeCar[size];
        }
    };
}
