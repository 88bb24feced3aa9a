/*
 * Submits an overtime application (date, schedule time, line-stop key and cost department) as
 * plain form pairs and tells the callback whether the server accepted it. Unlike the account
 * calls, neither the body nor the reply is encrypted and no extra headers are passed.
 * onHandleResponse reads the data field as a boolean on 200 and the Message field otherwise, and
 * shows a toast when either cannot be parsed.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class API_AddOverTimeApply extends RESTAPI {
    private String mOverTimeDate;
    private String mScheduleTime;
    private String mLineStopKey;
    private String mCostDept;

    private Context mContext;
    private final static String API = "AddOverTimeApply";

    private API_AddOverTimeApplyCallBack mCallBack;

    public API_AddOverTimeApply(Context context, String date , String time , String lineStopKey,String costDept, boolean isShowProcessDialog) {
        super(context, API, isShowProcessDialog);
        this.mContext = context;
        this.mOverTimeDate = date;
        this.mScheduleTime = time;
        this.mLineStopKey = lineStopKey;
        this.mCostDept = costDept;
    }

    public void setCallBack(API_AddOverTimeApplyCallBack cb) {
        this.mCallBack = cb;
    }

    @Override
    public void onHandleResponse(final Pair<Integer, String> responseBody){
        if(mCallBack != null){
            String errorMessage = "";
            // This stays false unless a 200 reply has a data value whose lowercase text is "true":
            // both {"data":true} and {"data":"True"} give true, and anything else gives false.
            Boolean data = false;
            if(responseBody != null){
                if (responseBody.first == 200) {
                    try {
                        data = new JSONObject(responseBody.second).getString("data").toLowerCase(Locale.TAIWAN).equals("true");
                    } catch (Exception e) {
                        // After the toast the callback still runs, with false and an empty
                        // message.
                        Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        // Error replies are read from a capitalised Message key, unlike the
                        // lowercase message of the encrypted account calls.
                        errorMessage = new JSONObject(responseBody.second).getString("Message");
                    } catch (Exception e) {
                        Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_LONG).show();
                    }
                }
            }
            mCallBack.handleResponse(mContext, data ,errorMessage);
        }
    }

    public void post() {
        ArrayList<Pair<String, String>> params = new ArrayList<>();

        params.add(new Pair("OverTimeDate", mOverTimeDate));
        params.add(new Pair("ScheduleTime", mScheduleTime));
        params.add(new Pair("LineStopKey", mLineStopKey));
        params.add(new Pair("CostDept", mCostDept));


        // Null is passed for the extra header list, so none of the token or device headers used by
        // the account calls are added here.
        super.postData(params, mContext.getResources().getString(R.string.loading_data), null);
    }

    public static abstract interface API_AddOverTimeApplyCallBack{
        public void handleResponse(Context context, Boolean success , String errorMessage);
    }
}
