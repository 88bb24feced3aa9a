/*
 * Posts four form parameters (effective date, line key, stop key, round type) to the
 * OutTrafficApply endpoint and turns the reply into a true/false result plus an error message for
 * a caller-supplied callback. The base RESTAPI class performs the request and later calls
 * onHandleResponse with the status code and body. Set the callback before calling post, because a
 * reply that arrives with no callback is dropped.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class API_OutTrafficApply extends RESTAPI {
    private static final String API = "OutTrafficApply";
    private Context mContext;
    private API_OutTrafficApplyCallBack mCallBack;
    private String mEffectiveDate, mLineKey, mStopKey, mRoundType;

    public API_OutTrafficApply(Context context, String effectiveDate, String lineKey, String stopKey, String roundType, boolean isLoading) {
        super(context, API, isLoading);
        this.mContext = context;
        this.mEffectiveDate = effectiveDate;
        this.mLineKey = lineKey;
        this.mStopKey = stopKey;
        this.mRoundType = roundType;
    }

    public void setCallBack(API_OutTrafficApplyCallBack callback) {
        this.mCallBack = callback;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> result) {
        // With no callback the whole response is ignored, including the error toasts below.
        if (mCallBack != null) {
            // These defaults reach the callback when result is null or parsing fails: false and an
            // empty message.
            Boolean data = false;
            String message = "";
            if (result != null) {
                if (result.first == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.second);
                        // getString returns the field's text whether the server sends a JSON
                        // boolean or a string, so true, "True" and "TRUE" all give true. The fixed
                        // locale keeps the lowercasing independent of the device language.
                        data = jsonObject.getString("data").toLowerCase(Locale.TAIWAN).equals("true");
                    } catch (Exception ex) {
                        // A malformed body or a missing data field shows a toast, and the callback
                        // still receives false.
                        Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();

                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result.second);
                        // Error bodies here are plain JSON with a capitalised Message field,
                        // unlike the encrypted bodies of the payment requests.
                        message = jsonObject.getString("Message");

                    } catch (Exception ex) {
                        Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();

                    }
                }
            }
            mCallBack.handleResponse(mContext, data, message);
        }
    }

    public void post() {
        List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("EffectiveDate", mEffectiveDate));
        parameters.add(new Pair<String, String>("LineKey", mLineKey));
        parameters.add(new Pair<String, String>("StopKey", mStopKey));
        parameters.add(new Pair<String, String>("RoundType", mRoundType));
        // The parameters are sent as name/value pairs with no extra headers, and loading_data is
        // passed as the loading text.
        super.postData(parameters, mContext.getResources().getString(R.string.loading_data), null);
    }

    public interface API_OutTrafficApplyCallBack {
        void handleResponse(Context context, Boolean result, String error);
    }
}
