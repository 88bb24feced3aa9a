/*
 * Parcelable pair of a point type and an integer point amount, used to pass one detail entry
 * between Android components. writeToParcel writes the string and then the int. The private Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class TransactionLogDetailInfo implements Parcelable {
    private String mPointType;
    private int mPointAmount;

    public TransactionLogDetailInfo(String pointType,int pointAmount)
    {
        mPointType = pointType;
        mPointAmount = pointAmount;
    }

    public String getPointType()
    {
        return this.mPointType;
    }

    public int getPointAmount()
    {
        return this.mPointAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPointType);
        dest.writeInt(mPointAmount);
    }

    public static final Creator<TransactionLogDetailInfo> CREATOR = new Creator<TransactionLogDetailInfo>() {
        @Override
        public TransactionLogDetailInfo createFromParcel(Parcel in) {
            return new TransactionLogDetailInfo(in);
        }

        @Override
        public TransactionLogDetailInfo[] newArray(int size) {
            return new TransactionLogDetailInfo[size];
        }
    };

    private TransactionLogDetailInfo(Parcel in) {
        // If reading throws, the error is logged and the object is still returned with whatever
        // was read so far, so a missing type stays null and a missing amount stays 0.
        try {
            mPointType = in.readString();
            mPointAmount = in.readInt();
        } catch (Exception e) {
            Log.e("parcelable error", "Commodity:"+e.toString());
        }
    }
}
