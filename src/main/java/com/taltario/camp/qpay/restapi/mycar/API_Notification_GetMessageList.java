/*
 * Fetches notification messages, filtered by a creation date given at construction. post combines
 * that date with the auth token stored for the current company into a JSON body, encrypts it, and
 * posts it with the shared identity, locale, time-zone and token headers. onHandleResponse
 * decrypts the reply; when its code is 0 it maps the "data" array to a list of NoticeModel, and
 * otherwise the list stays null and a message is reported. Replies are handled only after
 * setCallBack.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.UserTokenHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.NoticeModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_Notification_GetMessageList extends RESTAPI {
    private static final String API = "Notification/1001-0110001818/GetMessageList";

    private Context mContext;
    private API_Notification_GetMessageListCallBack mCallBack;
    /**
     * The 401 rule is shared with the other requests: the counter resets on a 200, the first 401
     * yields an empty message, and the next one is parsed as an error.
     */
    int count = 0;

    /**
     * The date is sent unchanged as the CreateDate body field, in whatever format the caller
     * supplies.
     */
    private String mCreateDate;

    public void setCallBack(API_Notification_GetMessageListCallBack callBack) {
        mCallBack = callBack;
    }

    public interface API_Notification_GetMessageListCallBack {
        /**
         * The list is null on any failure, and the string is empty on success.
         */
        void handleResponse(Context context, ArrayList<NoticeModel> messageModel, String status);
    }

    public API_Notification_GetMessageList(Context context, String CreateDate, boolean showLoading) {
        super(context, API, showLoading);

        mContext = context;
        mCreateDate = CreateDate;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        // With no callback there is no parsing and no logout check.
        if (mCallBack != null) {
            ArrayList<NoticeModel> result = null;
            String returnMessage = "";

            if (response != null) {
                if ( response.first == 200) {
                    count = 0;
                    String strAESPwd = new CommonFunction().DecryptAES(response.second);
                    try {
                        int code = new JSONObject(strAESPwd).getInt("code");
                        if (code == 0) {
                            // The TypeToken preserves the NoticeModel element type for Gson. A
                            // non-array "data" throws, and its text becomes the message.
                            result = new Gson().fromJson(
                                    new JSONObject(strAESPwd).getJSONArray("data").toString(), new TypeToken<ArrayList<NoticeModel>>(){ }.getType());
                        } else {
                            returnMessage = new JSONObject(strAESPwd).getString("message");
                        }
                    } catch (Exception ex) {
                        returnMessage = ex.getMessage();
                    }
                }
                else {
                    // A second 401 in a row is decoded like any other error.
                    if (401 == response.first && count == 0) {
                        count += 1;
                    }
                    else if (409 == response.first) {
                        // A 409 logs out, and the callback still receives a null list and an empty
                        // message.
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

                // This catches "1202" in server messages and exception text alike.
                if (returnMessage != null && returnMessage.contains("1202")) {
                    performLogout(mContext, true);
                }
            }
            mCallBack.handleResponse(mContext, result, returnMessage);
        }
    }


    public void post() {
        AppSharedSystemPreference preference = new AppSharedSystemPreference(mContext);
        String CompanyCode = preference.getCompanyID();
        AppSharedRouteData mRouteData = new AppSharedRouteData(mContext.getApplicationContext(), CompanyCode);
        // The token is read at post time from route data keyed by the company ID, so the latest
        // stored token is used.
        String AuthToken = mRouteData.getAuthToken();

        // A null date is written as the text null inside quotes.
        String postJson = "{"
                + "\"CreateDate\":\"" + mCreateDate + "\","
                + "\"AuthToken\":\"" + AuthToken + "\"}";

        //Timezone
        int TimeZone_offset = TimeZone.getDefault().getRawOffset();
        int nHours = TimeZone_offset / (60 * 60 * 1000);
        // Minutes are made non-negative before formatting, so UTC-3:30 gives -3 hours and 30
        // minutes.
        int nMins = Math.abs(TimeZone_offset / (60 * 1000) % 60);
        // The result is "-0330" for UTC-3:30 and "00800" for UTC+8.
        String Timezone = String.format("%03d", nHours) + String.format("%02d", nMins);

        new com.syriza.cmp.library.AppSharedSystemPreference(mContext);

        ArrayList<RESTHeader> headers = new ArrayList<>();
        headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        headers.add(new RESTHeader("Offset", Timezone));
        headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        headers.add(new RESTHeader("Authorization", "Bearer "+ UserTokenHelper.getUserToken(mContext, "QPAY")));

        // This header carries the same stored token as the body.
        headers.add(new RESTHeader("AuthToken", AuthToken));
        headers.add(new RESTHeader("AppType", "E"));

        String loadingHint = mContext.getResources().getString(R.string.loading_data);
        //編碼
        String AES256Pwd = new CommonFunction().EncryptAES(postJson);

        // The encrypted body is posted with the loading-data hint.
        super.postData(AES256Pwd, loadingHint, headers);
    }
}
