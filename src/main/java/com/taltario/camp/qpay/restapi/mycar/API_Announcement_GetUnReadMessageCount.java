package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.UserTokenHelper;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.MessageUnReadModel;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Fetches the unread counts of articles and notifications for the given AuthToken, which is sent
 * both in the body and as a header.
 */
public class API_Announcement_GetUnReadMessageCount extends RESTAPI {
    private static final String API = "Announcement/1001-0110001818/GetUnReadMessageCount";

    private Context mContext;
    private API_Announcement_GetUnReadMessageCountCallBack mCallBack;
    /**
     * Counts 401 replies since the last 200 on this instance.
     */
    int count = 0;

    private String mAuthToken;

    public void setCallBack(API_Announcement_GetUnReadMessageCountCallBack callBack) {
        mCallBack = callBack;
    }

    public interface API_Announcement_GetUnReadMessageCountCallBack {
        void handleResponse(Context context, MessageUnReadModel messageUnReadModel, String message);
    }

    public API_Announcement_GetUnReadMessageCount(Context context, String AuthToken, boolean showLoading) {
        super(context, API, showLoading);

        mContext = context;
        mAuthToken = AuthToken;
    }

    /**
     * Nothing runs without a callback. Every failure reaches the callback with a null model.
     */
    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if (mCallBack != null) {
            MessageUnReadModel result = null;
            String returnMessage = "";

            if (response != null) {
                if (response.first == 200) {
                    count = 0;
                    String strAESPwd = new CommonFunction().DecryptAES(response.second);
                    try {
                        int code = new JSONObject(strAESPwd).getInt("code");
                        // On code 0, "data" is the object with the "article" and "notification"
                        // counts.
                        if (code == 0) {
                            result = new Gson().fromJson(
                                    new JSONObject(strAESPwd).getJSONObject("data").toString(), MessageUnReadModel.class);
                        } else {
                            returnMessage = new JSONObject(strAESPwd).getString("message");
                        }
                    } catch (Exception ex) {
                        returnMessage = ex.getMessage();
                    }
                }
                else {
                    // The first 401 since the last 200 yields an empty message.
                    if (401 == response.first && count == 0) {
                        count += 1;
                    }
                    else if (409 == response.first) {
                        performLogout(mContext);
                    }
                    else {
                        try {
                            String strAESPwd = new CommonFunction().DecryptAES(response.second);
                            if (strAESPwd == null) {
                                returnMessage = mContext.getString(R.string.error_message_connect_failed3);
                            } else {
                                returnMessage = new JSONObject(strAESPwd).getString("message");
                            }
                        } catch (Exception ex) {
                            returnMessage = ex.getMessage();
                        }
                    }
                }

                // Error code 1202 in the message forces a logout
                if (returnMessage != null && returnMessage.contains("1202")) {
                    performLogout(mContext, true);
                }
            }
            mCallBack.handleResponse(mContext, result, returnMessage);
        }
    }

    public void post() {
        String postJson = "{"
                + "\"AuthToken\":" + JSONObject.quote(String.valueOf(mAuthToken)) + "}";

        //Timezone
        int TimeZone_offset = TimeZone.getDefault().getRawOffset();
        // UTC+8 is sent as "00800".
        int nHours = TimeZone_offset / (60 * 60 * 1000);
        int nMins = Math.abs(TimeZone_offset / (60 * 1000) % 60);
        String Timezone = String.format("%03d", nHours) + String.format("%02d", nMins);

        ArrayList<RESTHeader> headers = new ArrayList<>();
        headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        headers.add(new RESTHeader("Offset", Timezone));
        headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        headers.add(new RESTHeader("Authorization", "Bearer "+ UserTokenHelper.getUserToken(mContext, "QPAY")));
        headers.add(new RESTHeader("AuthToken", mAuthToken));
        headers.add(new RESTHeader("AppType", "E"));

        String loadingHint = mContext.getResources().getString(R.string.loading_data);
        //編碼
        String AES256Pwd = new CommonFunction().EncryptAES(postJson);

        super.postData(AES256Pwd, loadingHint, headers);
    }
}
