/*
 * Holds one user's profile, department, transport line, stop, shift, device and picture details as
 * strings, so they can travel between Android components as a Parcelable. An instance is built
 * either from a server JSON object or from a Parcel. The JSON constructor fills most fields by
 * key, while the Parcel constructor restores every field. writeToParcel and the Parcel constructor
 * must walk the fields in exactly the same order, because a Parcel stores values by position, not
 * by name. Getters hand back the stored values with no defaulting, so unset fields come back as
 * null.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder with no setters: values are fixed once either constructor has run. Getters may
 * return null for fields the chosen constructor did not fill.
 */
public class UserData implements Parcelable {
    private String mCompanyId;
    private String mCompanyName;    // 公司名稱
    private String mCAMPUserId;
    private String mDeptPlant;
    private String mEmployeeId;
    private String mEmployeeChineseName;
    private String mEmployeeEnglishName;
    private String mExtensionNumber;
    private String mDeptCode;
    private String mDeptChineseName;
    private String mCostDept;
    private String mCostDeptChineseName;
    /**
     * The JSON constructor never assigns this field, so it is null unless the object was restored
     * from a Parcel that carried a value.
     */
    private String mJobPositionCode;
    private String mJobPositionChineseName;
    private String mFlowType;
    private String mJobstatus;
    private String mPersonalType;
    private String mTrafficType;
    private String mTrafficTypeName;
    private String mPersonalData;
    private String mLineId;
    private String mStopId;
    private String mLineKey;
    private String mStopKey;
    private String mLineName;
    private String mStopName;
    private String mDeviceKey;
    private String mDeviceId;
    private String mRoundType;
    private String mRoundTypeName;
    private String mPictureUrl;
    private String mPictureFile;
    private String mPictureContentType;
    private String mTrafficStatusCode;
    private String mTrafficStatus;
    private String mApplyKey;
    private String mStartDate;
    private String mShiftCode;
    private String mShiftName;
    /**
     * Like mJobPositionCode, this field and the ones down to mScheduleTimeInfo are not read by the
     * JSON constructor. They stay null after JSON construction.
     */
    private String mLeaveDate;
    private String mStayJobDate;
    private String mMVPN;
    private String mPhone;
    private String mLineStopKey;
    /**
     * The only non-string field. It is written with writeList and read back with readArrayList, so
     * its slot in the Parcel order differs in kind from its neighbours.
     */
    private ArrayList<String> mScheduleTimeInfo;
    private String mLineTrackIn;
    private String mLineTrackOut;
    private String mLineStopKeyIn;
    private String mLineStopKeyOut;
    private String mAPPTitle;
    private String mEndDate;

    public static final String USER_TYPE_BUYER_POINT = "B";
    public static final String USER_TYPE_BUYER_BID = "Z";
    public static final String USER_TYPE_SELLER_POINT = "S";
    public static final String USER_TYPE_SELLER_BID = "Y";

    /**
     * Each getString throws JSONException when its key is absent, so one missing key aborts the
     * whole construction and no partly filled object is returned. Values that are not JSON strings
     * are turned into text by getString. Unlike the Parcel path, the order of these reads does not
     * matter.
     */
    public UserData(JSONObject obj) throws JSONException {
        mCompanyId = obj.getString("CompanyId");
        mCompanyName = obj.getString("CompanyName");   // 公司名稱
        mCAMPUserId = obj.getString("CAMPUserId");
        mDeptPlant = obj.getString("DeptPlant");
        mEmployeeId = obj.getString("EmployeeId");
        mEmployeeChineseName = obj.getString("EmployeeChineseName");
        mEmployeeEnglishName = obj.getString("EmployeeEnglishName");
        mExtensionNumber = obj.getString("ExtensionNumber");
        mDeptCode = obj.getString("DeptCode");
        mDeptChineseName = obj.getString("DeptChineseName");
        mCostDept = obj.getString("CostDept");
        mCostDeptChineseName = obj.getString("CostDeptChineseName");
        mJobPositionChineseName = obj.getString("JobPositionChineseName");
        mFlowType = obj.getString("FlowType");
        mJobstatus = obj.getString("Jobstatus");
        mPersonalType = obj.getString("PersonalType");
        mTrafficType = obj.getString("TrafficType");
        mTrafficTypeName = obj.getString("TrafficTypeName");
        mPersonalData = obj.getString("PersonalData");
        mLineId = obj.getString("LineId");
        mStopId = obj.getString("StopId");
        mLineKey = obj.getString("LineKey");
        mStopKey = obj.getString("StopKey");
        mLineName = obj.getString("LineName");
        mStopName = obj.getString("StopName");
        mStartDate = obj.getString("StartDate");//生效日
        mShiftCode = obj.getString("ShiftCode");//班別
        mShiftName = obj.getString("ShiftName");//班別名稱
        mDeviceKey= obj.getString("DeviceKey");
        mDeviceId = obj.getString("DeviceId");
        mRoundType = obj.getString("RoundType");
        mRoundTypeName = obj.getString("RoundTypeName");
        mPictureUrl = obj.getString("PictureUrl");
        mPictureFile = obj.getString("PictureFile");
        mPictureContentType = obj.getString("PictureContentType");
        mTrafficStatusCode = obj.getString("TrafficStatusCode");
        mTrafficStatus = obj.getString("TrafficStatus");
        mApplyKey = obj.getString("ApplyKey");
        mLineTrackIn = obj.getString("LineTrackIn");
        mLineTrackOut = obj.getString("LineTrackOut");
        mLineStopKeyIn = obj.getString("LineStopKeyIn");
        mLineStopKeyOut = obj.getString("LineStopKeyOut");
        mAPPTitle = obj.getString("APPTitle");
        mEndDate = obj.getString("EndDate");
    }

    /**
     * Returns the stored reference as is; for fields the constructor skipped this is null.
     */
    public String getCompanyId() {
        return mCompanyId;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public String getCAMPUserId() {
        return mCAMPUserId;
    }

    public String getDeptPlant() {
        return mDeptPlant;
    }

    public String getEmployeeId() {
        return mEmployeeId;
    }

    public String getEmployeeChineseName() {
        return mEmployeeChineseName;
    }

    public String getEmployeeEnglishName() {
        return mEmployeeEnglishName;
    }

    public String getExtensionNumber() {
        return mExtensionNumber;
    }

    public String getDeptCode() {
        return mDeptCode;
    }

    public String getDeptChineseName() {
        return mDeptChineseName;
    }

    public String getCostDept() {
        return mCostDept;
    }

    public String getCostDeptChineseName() {
        return mCostDeptChineseName;
    }

    public String getJobPositionCode() {
        return mJobPositionCode;
    }

    public String getJobPositionChineseName() {
        return mJobPositionChineseName;
    }

    /**
     * Returns mFlowType, which the JSON constructor reads from the "FlowType" key.
     */
    public String getUFlowType() {
        return mFlowType;
    }

    public String getJobstatus() {
        return mJobstatus;
    }

    public String getPersonalType() {
        return mPersonalType;
    }

    public String getTrafficType() {
        return mTrafficType;
    }

    public String getTrafficTypeName() {
        return mTrafficTypeName;
    }

    /**
     * Returns mPersonalData, read from the "PersonalData" key.
     */
    public String getAPersonalData() {
        return mPersonalData;
    }

    public String getLineId() {
        return mLineId;
    }

    public String getStopId() {
        return mStopId;
    }

    public String getLineKey() {
        return mLineKey;
    }

    public String getStopKey() {
        return mStopKey;
    }

    public String getLineName() {
        return mLineName;
    }

    public String getStopName() {
        return mStopName;
    }

    public String getRoundType() {
        return mRoundType;
    }

    public String getRoundTypeName() {
        return mRoundTypeName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceKey() {
        return mDeviceKey;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public String getPictureFile() {
        return mPictureFile;
    }

    public String getPictureContentType() {
        return mPictureContentType;
    }

    public String getTrafficStatusCode() {
        return mTrafficStatusCode;
    }

    public String getTrafficStatus() {
        return mTrafficStatus;
    }

    public String getApplyKey() {
        return mApplyKey;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public String getShiftCode() {
        return mShiftCode;
    }

    public String getShiftName() {
        return mShiftName;
    }

    public String getLeaveDate() {
        return mLeaveDate;
    }

    public String getStayJobDate() {
        return mStayJobDate;
    }

    public String getMVPN() {
        return mMVPN;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getLineStopKey() {
        return mLineStopKey;
    }

    /**
     * Returns the field itself, so a caller that changes the list changes this object's state.
     * After JSON construction it is null.
     */
    public ArrayList<String> getScheduleTimeInfo() {
        return mScheduleTimeInfo;
    }

    public String getLineTrackIn() {
        return mLineTrackIn;
    }

    public String getLineTrackOut() {
        return mLineTrackOut;
    }

    public String getLineStopKeyIn() {
        return mLineStopKeyIn;
    }

    public String getLineStopKeyOut() {
        return mLineStopKeyOut;
    }

    public String getAPPTitle() {
        return mAPPTitle;
    }

    public String getEndDate() {
        return mEndDate;
    }

    /**
     * Restores the fields in the same order writeToParcel wrote them. Adding, removing or
     * reordering a read here without the matching change in writeToParcel shifts every later value
     * into the wrong field.
     */
    protected UserData(Parcel in) {
        mCompanyId = in.readString();
        mCompanyName = in.readString();
        mCAMPUserId = in.readString();
        mDeptPlant = in.readString();
        mEmployeeId = in.readString();
        mEmployeeChineseName = in.readString();
        mEmployeeEnglishName = in.readString();
        mExtensionNumber = in.readString();
        mDeptCode = in.readString();
        mDeptChineseName = in.readString();
        mCostDept = in.readString();
        mCostDeptChineseName = in.readString();
        mJobPositionCode = in.readString();
        mJobPositionChineseName = in.readString();
        mFlowType = in.readString();
        mJobstatus = in.readString();
        mPersonalType = in.readString();
        mTrafficType = in.readString();
        mTrafficTypeName = in.readString();
        mPersonalData = in.readString();
        mLineId = in.readString();
        mStopId = in.readString();
        mLineKey = in.readString();
        mStopKey = in.readString();
        mLineName = in.readString();
        mStopName = in.readString();
        mDeviceKey = in.readString();
        mDeviceId = in.readString();
        mRoundType = in.readString();
        mRoundTypeName = in.readString();
        mPictureUrl = in.readString();
        mPictureFile = in.readString();
        mPictureContentType = in.readString();
        mTrafficStatusCode = in.readString();
        mTrafficStatus = in.readString();
        mApplyKey = in.readString();
        mStartDate = in.readString();
        mShiftCode = in.readString();
        mShiftName = in.readString();
        mLeaveDate = in.readString();
        mStayJobDate = in.readString();
        mMVPN = in.readString();
        mPhone = in.readString();
        mLineStopKey = in.readString();
        // Sits between mLineStopKey and mLineTrackIn to mirror the writeList call. String's class
        // loader is passed so the list elements can be rebuilt.
        mScheduleTimeInfo = in.readArrayList(String.class.getClassLoader());
        mLineTrackIn = in.readString();
        mLineTrackOut = in.readString();
        mLineStopKeyIn = in.readString();
        mLineStopKeyOut = in.readString();
        mAPPTitle = in.readString();
        mEndDate = in.readString();
    }

    /**
     * Android looks up this public static field by name to rebuild UserData from a Parcel.
     * createFromParcel simply delegates to the Parcel constructor.
     */
    public static final Creator<UserData> CREATOR = new Creator<UserData>() {
        @Override
        public UserData createFromParcel(Parcel in) {
            return new UserData(in);
        }

        @Override
        public UserData[] newArray(int size) {
            // Returns an array of the requested length with every slot null. The framework fills
            // the slots when unparcelling arrays.
            return new UserData[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are among the fields, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCompanyId);
        dest.writeString(mCompanyName);
        dest.writeString(mCAMPUserId);
        dest.writeString(mDeptPlant);
        dest.writeString(mEmployeeId);
        dest.writeString(mEmployeeChineseName);
        dest.writeString(mEmployeeEnglishName);
        dest.writeString(mExtensionNumber);
        dest.writeString(mDeptCode);
        dest.writeString(mDeptChineseName);
        dest.writeString(mCostDept);
        dest.writeString(mCostDeptChineseName);
        dest.writeString(mJobPositionCode);
        dest.writeString(mJobPositionChineseName);
        dest.writeString(mFlowType);
        dest.writeString(mJobstatus);
        dest.writeString(mPersonalType);
        dest.writeString(mTrafficType);
        dest.writeString(mTrafficTypeName);
        dest.writeString(mPersonalData);
        dest.writeString(mLineId);
        dest.writeString(mStopId);
        dest.writeString(mLineKey);
        dest.writeString(mStopKey);
        dest.writeString(mLineName);
        dest.writeString(mStopName);
        dest.writeString(mDeviceKey);
        dest.writeString(mDeviceId);
        dest.writeString(mRoundType);
        dest.writeString(mRoundTypeName);
        dest.writeString(mPictureUrl);
        dest.writeString(mPictureFile);
        dest.writeString(mPictureContentType);
        dest.writeString(mTrafficStatusCode);
        dest.writeString(mTrafficStatus);
        dest.writeString(mApplyKey);
        dest.writeString(mStartDate);
        dest.writeString(mShiftCode);
        dest.writeString(mShiftName);
        dest.writeString(mLeaveDate);
        dest.writeString(mStayJobDate);
        dest.writeString(mMVPN);
        dest.writeString(mPhone);
        dest.writeString(mLineStopKey);
        // Must stay after mLineStopKey and before mLineTrackIn to match the readArrayList call in
        // the Parcel constructor.
        dest.writeList(mScheduleTimeInfo);
        dest.writeString(mLineTrackIn);
        dest.writeString(mLineTrackOut);
        dest.writeString(mLineStopKeyIn);
        dest.writeString(mLineStopKeyOut);
        dest.writeString(mAPPTitle);
        dest.writeString(mEndDate);
    }
}
