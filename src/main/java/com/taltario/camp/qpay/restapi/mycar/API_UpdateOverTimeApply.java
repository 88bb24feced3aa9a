/*
 * Posts four form fields for an overtime application with no extra headers, then reads the plain
 * JSON reply into a boolean from its data field, plus any error text, and hands both to the
 * callback; if no callback is set the reply is ignored.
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

public class API_UpdateOverTimeApply extends RESTAPI {

    private static final String API = "UpdateOverTimeApply";

    public interface API_UpdateOverTimeApplyCallBack {
        public void handleResponse(Context pContext, Boolean canCall, String errorMessage);
    }

    private API_UpdateOverTimeApplyCallBack mCallBack;
    private Context mContext;
    private String mLineStopKey ;
    private String mOverTimeApplyKey ;
    private String mOverTimeDate ;
    private String mScheduleTime ;

    public API_UpdateOverTimeApply(Context context, String LineStopKey,String OverTimeApplyKey,String OverTimeDate,String ScheduleTime, boolean isAsync) {
        super(context, API, isAsync);
        mContext = context;
        mLineStopKey=LineStopKey;
        mOverTimeApplyKey=OverTimeApplyKey;
        mOverTimeDate=OverTimeDate;
        mScheduleTime=ScheduleTime;
    }

    public void setCallBack(API_UpdateOverTimeApplyCallBack callback) {
        mCallBack = callback;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if (mCallBack != null) {
            // Stays false unless a 200 reply's data string equals "true" ignoring case, so "TRUE"
            // counts but a missing field or "1" does not.
            Boolean canCall = false;
            String errorMessage = "";

            if (response != null) {
                if (response.first == 200) {
                    try {
                        canCall = new JSONObject(response.second).getString("data").toLowerCase(Locale.TAIWAN).equals("true");
                    } catch (Exception e ) {
                        // A parse failure only shows this toast; the callback still follows with
                        // false and an empty error.
                        Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        // Error replies use the capitalised "Message" key. A null response skips
                        // both branches and reports false with an empty error.
                        errorMessage = new JSONObject(response.second).getString("Message");
                    } catch (Exception e ) {
                        Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_LONG).show();
                    }
                }
            }
            mCallBack.handleResponse(mContext, canCall, errorMessage);
        }
    }

    public void post() {
        ArrayList<Pair<String, String>> fields = new ArrayList<>();
        fields.add(new Pair<String, String>("LineStopKey", mLineStopKey));
        fields.add(new Pair<String, String>("OverTimeApplyKey", mOverTimeApplyKey));
        fields.add(new Pair<String, String>("ScheduleTime", mScheduleTime));
        fields.add(new Pair<String, String>("OverTimeDate", mOverTimeDate));
        super.postData(fields, mContext.getResources().getString(R.string.loading_data), null);
    }

}
