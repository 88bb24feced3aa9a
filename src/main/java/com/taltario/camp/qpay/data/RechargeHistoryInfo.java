/*
 * Holds one recharge or consumption history record as twelve strings, stored as given with no
 * parsing or checks, so any field may be null. A record leaves the class by two routes: JSON text
 * built from the getters, for one record or a whole list, and an Android Parcel that is written
 * and read field by field in a fixed order through CREATOR. filterRechargeHistoryList narrows a
 * list by a substring of the consumption date.
 */
package com.taltario.camp.qpay.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeHistoryInfo implements Parcelable {
    private String mTransactionLogId;       //交易序號
    private String mStoreName;              //商家名稱
    private String mConsumptionDate;        //消費日期
    private String mConsumptionAmount;      //消費金額
    private String mTransactionState;       //交易狀態
    private String mRemark;                 //備註
    private String mModifyDate;             //修改日期
    private String mModifyUser;             //修改人員
    private String mCreateDate;             //建立日期
    private String mCreateUser;             //建立人員
    private String mExpenditure;            //入帳點數
    private String mTransactionDetail;      //交易詳情

    /**
     * The last two parameters come as transactionDetail then expenditure, the reverse of the field
     * order above. Positional callers must follow this order, since both are strings and a swap
     * still compiles.
     */
    public RechargeHistoryInfo(String TransactionLogId, String StoreName, String ConsumptionDate, String ConsumptionAmount, String TransactionState, String Remark, String ModifyDate, String ModifyUser, String CreateDate, String CreateUser, String transactionDetail, String expenditure) {
        mTransactionLogId = TransactionLogId;
        mStoreName = StoreName;
        mConsumptionDate = ConsumptionDate;
        mConsumptionAmount = ConsumptionAmount;
        mTransactionState = TransactionState;
        mRemark = Remark;
        mModifyDate = ModifyDate;
        mModifyUser = ModifyUser;
        mCreateDate = CreateDate;
        mCreateUser = CreateUser;
        mExpenditure = expenditure;
        mTransactionDetail = transactionDetail;
    }

    public String getTransactionLogId() {
        return mTransactionLogId;
    }

    public String getStoreName() {
        return mStoreName;
    }

    public String getConsumptionDate() {
        return mConsumptionDate;
    }

    public String getConsumptionAmount() {
        return mConsumptionAmount;
    }

    public String getTransactionState() {
        return mTransactionState;
    }

    public String getRemark() {
        return mRemark;
    }

    public String getModifyDate() {
        return mModifyDate;
    }

    public String getModifyUser() {
        return mModifyUser;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public String getCreateUser() {
        return mCreateUser;
    }

    public String getExpenditure() {
        return mExpenditure;
    }

    public String getTransactionDetail() {
        return mTransactionDetail;
    }

    /**
     * Uses the same keys as the list variant, so a single record and a list entry have the same
     * shape. org.json's put drops a key whose value is null, so the output can lack keys instead
     * of holding JSON null. On JSONException the stack trace is printed and an empty string is
     * returned instead of JSON.
     */
    public String toJSONString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TransactionLogId", getTransactionLogId());
            jsonObject.put("StoreName", getStoreName());
            jsonObject.put("ConsumptionDate", getConsumptionDate());
            jsonObject.put("ConsumptionAmount", getConsumptionAmount());
            jsonObject.put("TransactionState", getTransactionState());
            jsonObject.put("Remark", getRemark());
            jsonObject.put("ModifyDate", getModifyDate());
            jsonObject.put("ModifyUser", getModifyUser());
            jsonObject.put("CreateDate", getCreateDate());
            jsonObject.put("CreateUser", getCreateUser());
            jsonObject.put("TransactionDetail", getTransactionDetail());
            jsonObject.put("Expenditure", getExpenditure());
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Turns each record into one JSON object and appends it in list order. A record whose put
     * throws is skipped, and the rest of the array is still built. An empty list yields "[]", and
     * a null list throws NullPointerException at size().
     */
    public static String toJSONString(ArrayList<RechargeHistoryInfo> rechargeHistoryInfoArrayList) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < rechargeHistoryInfoArrayList.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("TransactionLogId", rechargeHistoryInfoArrayList.get(i).getTransactionLogId());
                jsonObject.put("StoreName", rechargeHistoryInfoArrayList.get(i).getStoreName());
                jsonObject.put("ConsumptionDate", rechargeHistoryInfoArrayList.get(i).getConsumptionDate());
                jsonObject.put("ConsumptionAmount", rechargeHistoryInfoArrayList.get(i).getConsumptionAmount());
                jsonObject.put("TransactionState", rechargeHistoryInfoArrayList.get(i).getTransactionState());
                jsonObject.put("Remark", rechargeHistoryInfoArrayList.get(i).getRemark());
                jsonObject.put("ModifyDate", rechargeHistoryInfoArrayList.get(i).getModifyDate());
                jsonObject.put("ModifyUser", rechargeHistoryInfoArrayList.get(i).getModifyUser());
                jsonObject.put("CreateDate", rechargeHistoryInfoArrayList.get(i).getCreateDate());
                jsonObject.put("CreateUser", rechargeHistoryInfoArrayList.get(i).getCreateUser());
                jsonObject.put("TransactionDetail", rechargeHistoryInfoArrayList.get(i).getTransactionDetail());
                jsonObject.put("Expenditure", rechargeHistoryInfoArrayList.get(i).getExpenditure());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    /**
     * When filterString is empty, the same list instance is returned, not a copy, so changing the
     * result also changes the input. Otherwise a new list is returned with the records whose
     * consumption date contains filterString anywhere, in their original order. The test is a
     * plain substring match: a filter "05" keeps every date holding those two characters at any
     * position. A null filterString, or a null date when filtering, throws NullPointerException.
     */
    public static ArrayList<RechargeHistoryInfo> filterRechargeHistoryList(ArrayList<RechargeHistoryInfo> rechargeHistoryInfoArrayList, String filterString) {
        ArrayList<RechargeHistoryInfo> newRechargeHistoryInfoArrayList = new ArrayList<>();
        if (!filterString.equals("")) {
            for (RechargeHistoryInfo info : rechargeHistoryInfoArrayList) {
                if (info.getConsumptionDate().contains(filterString)){
                    newRechargeHistoryInfoArrayList.add(info);
                }
            }
            return newRechargeHistoryInfoArrayList;
        } else {
            return rechargeHistoryInfoArrayList;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with transaction detail
     * before expenditure. Changing either side alone would shift every later field. An exception
     * is logged and leaves the fields not yet read as null.
     */
    private RechargeHistoryInfo(Parcel in) {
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
            Log.e("parcelable error", "OrderInfo:" + e.toString());
        }
    }

    /**
     * This write order is the layout that the private Parcel constructor depends on.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mTransactionLogId);
        out.writeString(mStoreName);
        out.writeString(mConsumptionDate);
        out.writeString(mConsumptionAmount);
        out.writeString(mTransactionState);
        out.writeString(mRemark);
        out.writeString(mModifyDate);
        out.writeString(mModifyUser);
        out.writeString(mCreateDate);
        out.writeString(mCreateUser);
        out.writeString(mTransactionDetail);
        out.writeString(mExpenditure);
    }

    /**
     * Lets Android rebuild records, and arrays of them, from a Parcel. Parcelable requires this
     * exact field name.
     */
    public static final Parcelable.Creator<RechargeHistoryInfo> CREATOR = new Parcelable.Creator<RechargeHistoryInfo>() {
        public RechargeHistoryInfo createFromParcel(Parcel in) {
            return new RechargeHistoryInfo(in);
        }

        public RechargeHistoryInfo[] newArray(int size) {
            return new RechargeHistoryInfo[size];
        }
    };
}
