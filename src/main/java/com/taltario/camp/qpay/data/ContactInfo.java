/*
 * Parcelable value holding a contact's name, phone number and user id, so it can be passed between
 * Android components. writeToParcel and the private Parcel constructor must keep the same field
 * order (name, phone, user id) because a Parcel is read back in the order it was written. CREATOR
 * is the entry point Android uses to rebuild instances.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class ContactInfo implements Parcelable {
    private String mName;
    private String mPhoneNumber;
    private String mContactUserId;

    public ContactInfo(String name, String phone, String userId) {
        mName = name;
        mPhoneNumber = phone;
        mContactUserId = userId;
    }

    public String getName() {
        return mName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getContactUserId() {
        return mContactUserId;
    }

    /**
     * If a read fails, the error is logged and any field not yet read stays null.
     */
    private ContactInfo(Parcel in) {
        try {
            mName = in.readString();
            mPhoneNumber = in.readString();
            mContactUserId = in.readString();
        } catch (Exception e) {
            Log.e("parcelable error", "Commodity:" + e.toString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mPhoneNumber);
        dest.writeString(mContactUserId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {

        @Override
        public ContactInfo createFromParcel(Parcel source) {
            return new ContactInfo(source);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
}
