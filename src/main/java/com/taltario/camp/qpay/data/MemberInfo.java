/*
 * Parcelable record of a member: employee id, Chinese and English names, department id and name,
 * extension number and user id, all as strings. The values are set once in the public constructor
 * and exposed only through getters. writeToParcel writes the seven fields in a fixed order, and
 * the private Parcel constructor, reached via CREATOR, reads them back in exactly that order.
 * Adding or reordering a field means changing both together.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class MemberInfo implements Parcelable {
    private String mEmployeeId;
    private String mChineseName;
    private String mEnglishName;
    private String mDepartmentId;
    private String mDepartmentName;
    private String mExtensionNumber;
    private String mMemberUserId;

    public MemberInfo(String employeeId,
                      String chineseName,
                      String englishName,
                      String  departmentId,
                      String departmentName,
                      String extensionNumber,
                      String memberUserId) {
        mEmployeeId = employeeId;
        mChineseName = chineseName;
        mEnglishName = englishName;
        mDepartmentId = departmentId;
        mDepartmentName = departmentName;
        mExtensionNumber = extensionNumber;
        mMemberUserId = memberUserId;
    }

    public String getEmployeeId() {
        return mEmployeeId;
    }

    public String getChineseName() {
        return mChineseName;
    }

    public String getEnglishName() {
        return mEnglishName;
    }

    public String getDepartmentId() {
        return mDepartmentId;
    }

    public String getDepartmentName() {
        return mDepartmentName;
    }

    public String getExtensionNumber() {
        return mExtensionNumber;
    }

    public String getMemberUserId() {
        return mMemberUserId;
    }

    /**
     * Reads in the same order that writeToParcel writes: employee id, Chinese name, English name,
     * department id, department name, extension and user id. If a read throws, the exception is
     * logged and the later fields stay null.
     */
    private MemberInfo(Parcel in) {
        try {
            mEmployeeId = in.readString();
            mChineseName = in.readString();
            mEnglishName = in.readString();
            mDepartmentId = in.readString();
            mDepartmentName = in.readString();
            mExtensionNumber = in.readString();
            mMemberUserId = in.readString();
        } catch (Exception e) {
            Log.e("parcelable error", "Commodity:" + e.toString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmployeeId);
        dest.writeString(mChineseName);
        dest.writeString(mEnglishName);
        dest.writeString(mDepartmentId);
        dest.writeString(mDepartmentName);
        dest.writeString(mExtensionNumber);
        dest.writeString(mMemberUserId);
    }

    /**
     * Returns 0 because every field is a String and none is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MemberInfo> CREATOR = new Creator<MemberInfo>() {

        @Override
        public MemberInfo createFromParcel(Parcel source) {
            return new MemberInfo(source);
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };
}
