/*
 * Submits a traffic application (effective date, line key, stop key and round type) as plain form
 * pairs and reports to the callback whether the server accepted it. Neither the body nor the reply
 * is encrypted, and no extra headers are passed. onHandleResponse reads data as a boolean on 200
 * and Message otherwise; a parse failure shows a short toast and the callback still runs.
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

public class API_AddTrafficApply extends RESTAPI {
    private String mEffectiveDate;
    private String mLineKey;
    private String mStopKey;
    private String mRoundType;

    private Context mContext;
    private final static String API = "AddTrafficApply";

    private API_AddTrafficApplyCallBack mCallBack;

    public API_AddTrafficApply(Context context, String date , String lineKey , String stopKey, String roundType, boolean isShowProcessDialog) {
        super(context, API, isShowProcessDialog);
        this.mContext = context;
        this.mEffectiveDate = date;
        this.mLineKey = lineKey;
        this.mStopKey = stopKey;
        this.mRoundType = roundType;
    }

    public void setCallBack(API_AddTrafficApplyCallBack cb) {
        this.mCallBack = cb;
    }

    @Override
    public void onHandleResponse(final Pair<Integer, String> responseBody){
        if(mCallBack != null){
            String errorMessage = "";
            // This is true only when a 200 reply's data value lowercases to "true"; a missing data
            // key or a value such as "yes" leaves it false.
            Boolean data = false;
            if(responseBody != null){
                if (responseBody.first == 200) {
                    try {
                        data = new JSONObject(responseBody.second).getString("data").toLowerCase(Locale.TAIWAN).equals("true");
                    } catch (Exception e) {
                        // On failure the short toast is the only error signal, and errorMessage
                        // stays empty.
                        Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        // Statuses other than 200 read the capitalised Message key; without that
                        // key the toast shows and errorMessage stays empty.
                        errorMessage = new JSONObject(responseBody.second).getString("Message");
                    } catch (Exception e) {
                        Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            mCallBack.handleResponse(mContext, data ,errorMessage);
        }
    }

    public void post() {
        ArrayList<Pair<String, String>> params = new ArrayList<>();

        params.add(new Pair("EffectiveDate", mEffectiveDate));
        params.add(new Pair("LineKey", mLineKey));
        params.add(new Pair("StopKey", mStopKey));
        params.add(new Pair("RoundType", mRoundType));

        super.postData(params, mContext.getResources().getString(R.string.loading_data), null);
    }

    public static abstract interface API_AddTrafficApplyCallBack{
        /**
         * success is false whenever errorMessage is set, but it is also false for a 200 reply
         * whose data is not true, which comes with an empty message.
         */
        public void handleResponse(Context context, Boolean success , String errorMessage);
    }
}
