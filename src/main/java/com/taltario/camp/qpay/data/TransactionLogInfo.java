/*
 * Carries one transaction log record as twelve strings: log id, store name, consumption date and
 * amount, state, remark, the modify and create audit fields, detail and expenditure. Instances
 * come from the public constructor or are restored from a Parcel, and they can be rendered to JSON
 * one at a time or as a list, using the same twelve keys. filterTransactionLogList keeps the
 * records whose consumption date contains a given text. Parcel writing and reading share one field
 * order that ends with detail and then expenditure, which matches the constructor's parameter
 * order.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionLogInfo implements Parcelable{
    private String mTransactionLogId;
    private String mStoreName;
    private String mConsumptionDate;
    private String mConsumptionAmount;
    private String mTransactionState;
    private String mRemark;
    private String mModifyDate;
    private String mModifyUser;
    private String mCreateDate;
    private String mCreateUser;
    private String mExpenditure;
    private String mTransactionDetail;

    /**
     * The last two parameters are transactionDetail and then expenditure, the reverse of the order
     * in which the fields are declared.
     */
    public TransactionLogInfo(String transactionLogId,
                              String storeName,
                              String consumptionDate,
                              String consumptionAmount,
                              String transactionState,
                              String remark,
                              String modifyDate,
                              String modifyUser,
                              String createDate,
                              String createUser,
                              String transactionDetail,
                              String expenditure
    ) {
        this.mTransactionLogId = transactionLogId;
        this.mStoreName = storeName;
        this.mConsumptionDate = consumptionDate;
        this.mConsumptionAmount = consumptionAmount;
        this.mTransactionState = transactionState;
        this.mRemark = remark;
        this.mModifyDate = modifyDate;
        this.mModifyUser = modifyUser;
        this.mCreateDate = createDate;
        this.mCreateUser = createUser;
        this.mExpenditure = expenditure;
        this.mTransactionDetail = transactionDetail;

    }
    public String getTransactionLogId() { return mTransactionLogId; }

    public String getStoreName() { return mStoreName; }

    public String getConsumptionDate() { return mConsumptionDate; }

    public String getConsumptionAmount() { return mConsumptionAmount; }

    public String getTransactionState() { return mTransactionState; }

    public String getRemark() { return mRemark; }

    public String getModifyDate() { return mModifyDate; }

    public String getModifyUser() { return mModifyUser; }

    public String getCreateDate() { return mCreateDate; }

    public String getCreateUser() { return mCreateUser; }

    public String getExpenditure() { return mExpenditure; }

    public String getTransactionDetail() { return mTransactionDetail; }
    /**
     * Builds one JSONObject whose keys are the field names without the m prefix. In Android's
     * org.json, putting a null value removes the key, so null fields are left out of the result
     * rather than written as JSON null. If a put throws JSONException, the stack trace is printed
     * and an empty string is returned instead of partial JSON.
     */
    public String toJSONString()
    {
        JSONObject json = new JSONObject();
        try {
            json.put("TransactionLogId", getTransactionLogId());
            json.put("StoreName",getStoreName());
            json.put("ConsumptionDate",getConsumptionDate());
            json.put("ConsumptionAmount",getConsumptionAmount());
            json.put("TransactionState",getTransactionState());
            json.put("Remark",getRemark());
            json.put("ModifyDate",getModifyDate());
            json.put("ModifyUser",getModifyUser());
            json.put("CreateDate",getCreateDate());
            json.put("CreateUser",getCreateUser());
            json.put("TransactionDetail",getTransactionDetail());
            json.put("Expenditure",getExpenditure());
            return json.toString();
        } catch (JSONException e){
            e.printStackTrace();

        }
        return "";
    }
    /**
     * Produces a JSON array with one object per record, using the same keys as the single-record
     * form. A JSONException on one record prints its trace and drops only that record, because the
     * object is added to the array only after all twelve puts succeed. An empty list gives "[]",
     * and a null list throws NullPointerException.
     */
    public static String toJSONString(ArrayList<TransactionLogInfo> transactionLogList)
    {

        JSONArray jsonArray = new JSONArray();
        for(int i = 0 ;i<transactionLogList.size();i++)
        {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("TransactionLogId", transactionLogList.get(i).getTransactionLogId());
                jsonObject.put("StoreName", transactionLogList.get(i).getStoreName());
                jsonObject.put("ConsumptionDate", transactionLogList.get(i).getConsumptionDate());
                jsonObject.put("ConsumptionAmount", transactionLogList.get(i).getConsumptionAmount());
                jsonObject.put("TransactionState", transactionLogList.get(i).getTransactionState());
                jsonObject.put("Remark", transactionLogList.get(i).getRemark());
                jsonObject.put("ModifyDate", transactionLogList.get(i).getModifyDate());
                jsonObject.put("ModifyUser", transactionLogList.get(i).getModifyUser());
                jsonObject.put("CreateDate", transactionLogList.get(i).getCreateDate());
                jsonObject.put("CreateUser", transactionLogList.get(i).getCreateUser());
                jsonObject.put("TransactionDetail",transactionLogList.get(i).getTransactionDetail());
                jsonObject.put("Expenditure", transactionLogList.get(i).getExpenditure());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return jsonArray.toString();
    }
    /**
     * With a non-empty filter, returns a new list holding, in input order, each record whose
     * consumption date contains filterDateTime as a substring. For example, the filter "ab" keeps
     * a record dated "xaby" and drops one dated "xayb". With an empty filter, the input list
     * itself is returned rather than a copy, so changes to the result also change the caller's
     * list. A null filter, or a record with a null consumption date, throws NullPointerException.
     */
    public static ArrayList<TransactionLogInfo> filterTransactionLogList(ArrayList<TransactionLogInfo> transactionLogList,String filterDateTime)
    {
        ArrayList<TransactionLogInfo> rtnFilterTransactionLogList = new ArrayList<>();
        if(!filterDateTime.equals(""))
        {
            for (TransactionLogInfo tempTransLog : transactionLogList) {
                if (tempTransLog.getConsumptionDate().contains(filterDateTime))
                    rtnFilterTransactionLogList.add(tempTransLog);
            }
        }
        else
            rtnFilterTransactionLogList = transactionLogList;
        return rtnFilterTransactionLogList;

    }

    /**
     * Zero declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format. The private Parcel constructor reads the same twelve strings
     * in the same sequence, so reordering, adding or removing a field needs the same change in
     * both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTransactionLogId);
        dest.writeString(mStoreName);
        dest.writeString(mConsumptionDate);
        dest.writeString(mConsumptionAmount);
        dest.writeString(mTransactionState);
        dest.writeString(mRemark);
        dest.writeString(mModifyDate);
        dest.writeString(mModifyUser);
        dest.writeString(mCreateDate);
        dest.writeString(mCreateUser);
        dest.writeString(mTransactionDetail);
        dest.writeString(mExpenditure);
    }

    public static final Creator<TransactionLogInfo> CREATOR = new Creator<TransactionLogInfo>() {
        @Override
        public TransactionLogInfo createFromParcel(Parcel in) {
            return new TransactionLogInfo(in);
        }

        @Override
        public TransactionLogInfo[] newArray(int size) {
            return new TransactionLogInfo[size];
        }
    };

    private TransactionLogInfo(Parcel in) {
        // A read failure is logged under the OrderInfo label, and the fields after the failing one
        // stay null instead of the whole unparcel failing.
        try {
            mTransactionLogId = in.readString();
            mStoreName = in.readString();
            mConsumptionDate = in.readString();
            mConsumptionAmount = in.readString();
            mTransactionState = in.readString();
            mRemark = in.readString();
            mModifyDate = in.readString();
            mModifyUser = in.readString();
            mCreateDate = in.readString();
            mCreateUser = in.readString();
            mTransactionDetail = in.readString();
            mExpenditure = in.readString();
        } catch (Exception e) {
            Log.e("parcelable error", "OrderInfo:"+e.toString());
        }
    }
}
