/*
 * Describes one scheduled-time choice for a company and a user on a date, with a list of schedule
 * time entries parsed from a JSON array string when the object is built. The object then travels
 * between Android components as a Parcelable. The nested list is written with writeList, which
 * relies on ScheduleTimeInfo being Parcelable, and is read back through that class's class loader.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleTime implements Parcelable {
    private String mCompanyId;					        // 公司Id
    private String mOverTimeDate;                       // 加班日期
    private String mDateTypeName;                       // 加班時間
    private ArrayList<ScheduleTimeInfo> mScheduleTimeInfo;  // 假單時間ID
    private String mCompanyName;                        // 公司名稱
    private String mCAMPUserId;                         // 人員Id

    /**
     * Expects jsonDataString to be a JSON array of objects, each holding ScheduleTimeId,
     * ScheduleTimeName and ScheduleTimeType. Any failure is swallowed. The list is created before
     * parsing, so it keeps the entries parsed before the error: if the third object lacks
     * ScheduleTimeType, the first two remain. Unparseable input leaves the list empty, never null.
     * The company and user fields are assigned after the try, so they are set whatever happens
     * during parsing.
     */
    public ScheduleTime(String overTimeDate, String dateTypeName, String jsonDataString, String companyId, String companyName, String userId) {
        mOverTimeDate = overTimeDate;
        mDateTypeName = dateTypeName;

        try {
            mScheduleTimeInfo = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(jsonDataString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ScheduleTimeInfo scheduleTimeInfo = new ScheduleTimeInfo(jsonObject.getString("ScheduleTimeId"),
                                                                         jsonObject.getString("ScheduleTimeName"),
                                                                         jsonObject.getString("ScheduleTimeType"));
                mScheduleTimeInfo.add(scheduleTimeInfo);
            }
        } catch (Exception e) {
        }

        mCompanyId = companyId;
        mCompanyName = companyName;
        mCAMPUserId = userId;
    }

    public String getCompanyId() {
        return mCompanyId;
    }

    public String getOverTimeDate() {
        return mOverTimeDate;
    }

    public String getDateTypeName() {
        return mDateTypeName;
    }

    public ArrayList<ScheduleTimeInfo> getScheduleTimeInfo() {
        return mScheduleTimeInfo;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public String getCAMPUserId() {
        return mCAMPUserId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order that writeToParcel writes, with company id first, unlike the
     * constructor's parameter order. An exception is logged and leaves the fields not yet read as
     * null.
     */
    private ScheduleTime(Parcel in) {
        try {
            mCompanyId = in.readString();
            mOverTimeDate = in.readString();
            mDateTypeName = in.readString();
            mScheduleTimeInfo = in.readArrayList(ScheduleTimeInfo.class.getClassLoader());
            mCompanyName = in.readString();
            mCAMPUserId = in.readString();
        } catch (Exception e) {
            Log.e("parcelable error", "Commodity:" + e.toString());
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mCompanyId);
        out.writeString(mOverTimeDate);
        out.writeString(mDateTypeName);
        // writeList writes each entry with its class name and Parcelable contents, which the read
        // side resolves through ScheduleTimeInfo's class loader.
        out.writeList(mScheduleTimeInfo);
        out.writeString(mCompanyName);
        out.writeString(mCAMPUserId);
    }

    public static final Parcelable.Creator<ScheduleTime> CREATOR = new Parcelable.Creator<ScheduleTime>() {
        public ScheduleTime createFromParcel(Parcel in) {
            return new ScheduleTime(in);
        }

        public ScheduleTime[] newArray(int size) {
            return new ScheduleTime[size];
        }
    };
}
