/*
 * Holds a summary of one line as strings and passes it through Android Parcels. It serialises a
 * single item or a whole list to JSON and filters a list by a search string. Instances are built
 * with the public constructor and read through getters; the only mutator, clearPictureFile, blanks
 * the picture file name. The list serialiser and filterCarList both read the combine data field,
 * which the single-item serialiser leaves out. Parcel writing and reading follow one fixed field
 * order that the two sides must keep in step.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCarInfo implements Parcelable {

    /**
     * Stores each argument without checks. combineData is the text filterCarList searches, so a
     * null there makes a non-empty filter throw.
     */
    public MyCarInfo(String mLineId, String mLineKey,
                     String mLineName, String mPictureFile,
                     String mPictureUrl, String mPictureContentType,
                     String mLineMemo, String mShiftCode, String mCancelDate,
                     String mLineStatus, String mLineStatusName,
                     String mShiftName, String mCompanyId, String mCompanyName,
                     String mCAMPUserId, String combineData) {
        this.mLineId = mLineId;
        this.mLineKey = mLineKey;
        this.mLineName = mLineName;
        this.mPictureFile = mPictureFile;
        this.mPictureUrl = mPictureUrl;
        this.mPictureContentType = mPictureContentType;
        this.mLineMemo = mLineMemo;
        this.mShiftCode = mShiftCode;
        this.mCancelDate = mCancelDate;
        this.mLineStatus = mLineStatus;
        this.mLineStatusName = mLineStatusName;
        this.mShiftName = mShiftName;
        this.mCompanyId = mCompanyId;
        this.mCompanyName = mCompanyName;
        this.mCAMPUserId = mCAMPUserId;
        this.mCombineData = combineData;
    }

    private String mLineId;

    public String getLineId() {
        return mLineId;
    }

    private String mLineKey;

    public String getLineKey() {
        return mLineKey;
    }

    private String mLineName;

    public String getLineName() {
        return mLineName;
    }

    private String mPictureFile;

    public String getPictureFile() {
        return mPictureFile;
    }

    private String mPictureUrl;

    public String getPictureUrl() {
        return mPictureUrl;
    }

    /**
     * Sets the picture file to an empty string rather than null, so both JSON writers still emit a
     * PictureFile key with value "". org.json drops a key whose value is put as null.
     */
    public void clearPictureFile() {
        this.mPictureFile = "";
    }

    private String mPictureContentType;

    public String getPictureContentType() {
        return mPictureContentType;
    }

    private String mLineMemo;

    public String getLineMemo() {
        return mLineMemo;
    }

    private String mShiftCode;

    public String getShiftCode() {
        return mShiftCode;
    }

    private String mCancelDate;

    public String getCancelDate() {
        return mCancelDate;
    }

    private String mLineStatus;

    public String getLineStatus() {
        return mLineStatus;
    }

    private String mLineStatusName;

    public String getLineStatusName() {
        return mLineStatusName;
    }

    private String mShiftName;

    public String getShiftName() {
        return mShiftName;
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

    private String mCombineData;

    public String getCombineData() {
        return mCombineData;
    }

    /**
     * Builds an object with fourteen keys. Unlike the list version, it writes neither PictureUrl
     * nor CombineData, so the two outputs do not match field for field. Any field that is null is
     * left out rather than written as null. If a put throws JSONException, the stack trace is
     * printed and an empty string is returned instead of partial JSON.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("LineId", getLineId());
            json.put("LineKey", getLineKey());
            json.put("LineName", getLineName());
            json.put("PictureFile", getPictureFile());
            json.put("PictureContentType", getPictureContentType());
            json.put("LineMemo", getLineMemo());
            json.put("ShiftCode", getShiftCode());
            json.put("CancelDate", getCancelDate());
            json.put("LineStatus", getLineStatus());
            json.put("LineStatusName", getLineStatusName());
            json.put("ShiftName", getShiftName());
            json.put("CompanyId", getCompanyId());
            json.put("CompanyName", getCompanyName());
            json.put("CAMPUserId", getCAMPUserId());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Writes one sixteen-key object per element, in list order, including PictureUrl and
     * CombineData. An element whose put throws JSONException is skipped and the loop goes on, so
     * the array can be shorter than the list. An empty list gives "[]". A null list or null
     * element throws NullPointerException, which is not caught here.
     */
    public static String toJSONString(ArrayList<MyCarInfo> carInfoList) {
        JSONArray errLogJsonArray = new JSONArray();
        for (int i = 0; i < carInfoList.size(); ++i) {
            JSONObject json = new JSONObject();
            try {
                json.put("LineId", carInfoList.get(i).getLineId());
                json.put("LineKey", carInfoList.get(i).getLineKey());
                json.put("LineName", carInfoList.get(i).getLineName());
                json.put("PictureFile", carInfoList.get(i).getPictureFile());
                json.put("PictureUrl", carInfoList.get(i).getPictureUrl());
                json.put("PictureContentType", carInfoList.get(i).getPictureContentType());
                json.put("LineMemo", carInfoList.get(i).getLineMemo());
                json.put("ShiftCode", carInfoList.get(i).getShiftCode());
                json.put("CancelDate", carInfoList.get(i).getCancelDate());
                json.put("LineStatus", carInfoList.get(i).getLineStatus());
                json.put("LineStatusName", carInfoList.get(i).getLineStatusName());
                json.put("ShiftName", carInfoList.get(i).getShiftName());
                json.put("CompanyId", carInfoList.get(i).getCompanyId());
                json.put("CompanyName", carInfoList.get(i).getCompanyName());
                json.put("CAMPUserId", carInfoList.get(i).getCAMPUserId());
                json.put("CombineData", carInfoList.get(i).getCombineData());
                errLogJsonArray.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errLogJsonArray.toString();
    }

    /**
     * With an empty query, the same list instance comes back, not a copy. Otherwise a new list
     * keeps, in original order, each item whose combine data contains the query as a
     * case-sensitive substring. For example, query "B7" keeps an item whose combine data is
     * "LINE-B7-CO1" and drops one with "line-b7". A null query, or an item with null combine data
     * when the query is not empty, throws NullPointerException.
     */
    public static ArrayList<MyCarInfo> filterCarList(ArrayList<MyCarInfo> carInfoList, String queryCarCode) {
        ArrayList<MyCarInfo> items = new ArrayList<MyCarInfo>();

        if (!queryCarCode.equals("")) {
            for (MyCarInfo item : carInfoList) {
                if (item.getCombineData().contains(queryCarCode)) {
                    items.add(item);
                }
            }
            return items;
        }
        return carInfoList;
    }

    /**
     * Reads the sixteen strings in exactly the order writeToParcel writes them. Any change to one
     * side must be mirrored on the other, or values land in the wrong fields. On an exception, the
     * error is logged and the partly filled object is returned with unread fields left null.
     */
    private MyCarInfo(Parcel in) {
        try {
            mLineId = in.readString();
            mLineKey = in.readString();
            mLineName = in.readString();
            mPictureFile = in.readString();
            mPictureUrl = in.readString();
            mPictureContentType = in.readString();
            mLineMemo = in.readString();
            mShiftCode = in.readString();
            mCancelDate = in.readString();
            mLineStatus = in.readString();
            mLineStatusName = in.readString();
            mShiftName = in.readString();
            mCompanyId = in.readString();
            mCompanyName = in.readString();
            mCAMPUserId = in.readString();
            mCombineData = in.readString();
        } catch (Exception e) {
            Log.e("parcelable error", "OrderInfo:" + e.toString());
        }
    }

    /**
     * Zero means no file descriptors in the parcelled contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the format the Parcel constructor relies on. Unlike the single-item
     * toJSONString, it includes the picture URL and combine data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLineId);
        dest.writeString(mLineKey);
        dest.writeString(mLineName);
        dest.writeString(mPictureFile);
        dest.writeString(mPictureUrl);
        dest.writeString(mPictureContentType);
        dest.writeString(mLineMemo);
        dest.writeString(mShiftCode);
        dest.writeString(mCancelDate);
        dest.writeString(mLineStatus);
        dest.writeString(mLineStatusName);
        dest.writeString(mShiftName);
        dest.writeString(mCompanyId);
        dest.writeString(mCompanyName);
        dest.writeString(mCAMPUserId);
        dest.writeString(mCombineData);
    }

    /**
     * Public static field named CREATOR, found by reflection when Android unparcels a MyCarInfo.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<MyCarInfo> CREATOR = new Parcelable.Creator<MyCarInfo>() {
        @Override
        public MyCarInfo createFromParcel(Parcel in) {
            return new MyCarInfo(in);
        }

        @Override
        public MyCarInfo[] newArray(int size) {
            return new MyCarInfo[size];
        }
    };
}
