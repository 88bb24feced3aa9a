/*
 * Base for REST calls whose replies are wrapped in a CmpJson envelope. The three protected helpers
 * parse with data type "1" for an object, "2" for an array or "3" for a string, and return that
 * payload or null. They share handleResponseCmpJson. It returns the envelope only for HTTP 200
 * with a non-empty body that parses and reports success. Any failure message it collects is
 * logged, recorded through AppTrackerHelper with the current user and, if mIsShowErrorMessage is
 * set, shown as a toast.
 */
package com.syriza.cmp.restapi;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.data.CmpJson;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.AppTrackerHelper;
import com.syriza.cmp.library.QLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public abstract class CmpJsonRESTAPI extends RESTAPI {
    public CmpJsonRESTAPI(Context context, String servicePath, String apiName) {
        super(context, servicePath, apiName);
    }

    public CmpJsonRESTAPI(Context context, String servicePath, String apiName, boolean isShowProgressDialog) {
        super(context, servicePath, apiName, isShowProgressDialog);
    }

    protected String handleResponseCmpJsonStringData(Pair<Integer, String> response) {
        String stringData = null;
        CmpJson cmpJson = handleResponseCmpJson(response, "3");
        if (cmpJson != null) {
            stringData = cmpJson.getStringData();
        }
        return stringData;
    }

    protected JSONObject handleResponseCmpJsonObjectData(Pair<Integer, String> response) {
        JSONObject jsonObjectData = null;
        CmpJson cmpJson = handleResponseCmpJson(response, "1");
        if (cmpJson != null) {
            jsonObjectData = cmpJson.getData();
        }
        return jsonObjectData;
    }

    protected JSONArray handleResponseCmpJsonArrayData(Pair<Integer, String> response) {
        JSONArray jsonArrayData = null;
        CmpJson cmpJson = handleResponseCmpJson(response, "2");
        if (cmpJson != null) {
            jsonArrayData = cmpJson.getArrayData();
        }
        return jsonArrayData;
    }

    private CmpJson handleResponseCmpJson(Pair<Integer, String> response, String dataType) {
        CmpJson cmpJson = null;
        String message = null;
        // A null response or a status other than 200 returns null without setting a message, so
        // nothing is logged, recorded or toasted.
        if (response != null && response.first == HttpURLConnection.HTTP_OK) {
            if (response.second != null && response.second.length() > 0) {
                try {
                    CmpJson parsed = new CmpJson(response.second, dataType);
                    if (!parsed.isSuccess()) {
                        message = parsed.getErrorMessage();
                    } else {
                        cmpJson = parsed;
                    }
                }
                catch (Exception ex) {
                    // A null exception message leaves message null, so this failure is also
                    // silent.
                    message = ex.getMessage();
                }
            }
            else {
                message = "Response content is empty!";
            }

        }

        if (message != null) {
            QLog.d("CmpJsonRESTAPI", "handleResponseCmpJson url :" + SERVICE_URL);
            QLog.d("CmpJsonRESTAPI", "handleResponseCmpJson message :" + message);

            String currentUser = new AppSharedSystemPreference(mContext).getCurrentUser();
            // The recorded text starts with the service URL, so the tracker shows which endpoint
            // failed.
            AppTrackerHelper.recordErrorLow(mContext, currentUser, ("" + SERVICE_URL + ", handleResponseCmpJson: " + message));

            if (mIsShowErrorMessage) {
                // Resource ids above 0 count as set; with both set the toast reads prefix +
                // message + suffix.
                if (mErrorMessageId_Prefix > 0) {
                    message = mContext.getString(mErrorMessageId_Prefix) + message;
                }
                if (mErrorMessageId_Suffix > 0) {
                    message = message + mContext.getString(mErrorMessageId_Suffix);
                }

                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        }

        return cmpJson;
    }
}
