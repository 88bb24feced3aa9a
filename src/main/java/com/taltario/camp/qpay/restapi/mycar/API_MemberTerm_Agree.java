/*
 * Records that the member has agreed to the member terms. post reads the stored auth token for the
 * current company and sends it, encrypted, as the only body field and also as a header, alongside
 * the common identity, locale and time-zone headers. onHandleResponse treats a decrypted code of 0
 * as success and hands true to the callback; every other case hands false, with a message where
 * one is available. The token is read inside post rather than held in a field, so each post uses
 * whatever token is stored at that moment.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.UserTokenHelper;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/*----------------------- 会员条款 - 已同意 -----------------------*/
public class API_MemberTerm_Agree extends RESTAPI {
    private static final String API = "MemberTerm/1001-0110001818/Agree";

    private Context mContext;
    private API_MemberTerm_AgreeCallBack mCallBack;
    /**
     * The 401 counter works as in the other requests: it is zeroed by a 200, and the first 401
     * passes through with an empty message.
     */
    int count = 0;

    public void setCallBack(API_MemberTerm_AgreeCallBack callBack) {
        mCallBack = callBack;
    }

    public interface API_MemberTerm_AgreeCallBack {
        /**
         * The boolean is true only for a 200 reply whose code is 0. The string holds the server or
         * exception message and is empty on success.
         */
        void handleResponse(Context context, boolean messageModel, String status);
    }

    /**
     * Only the context and loading flag are needed, because the token comes from stored route data
     * when post runs.
     */
    public API_MemberTerm_Agree(Context context, boolean showLoading) {
        super(context, API, showLoading);

        mContext = context;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if (mCallBack != null) {
            // The result starts false, so null, 401, 409 and failed replies all report false.
            boolean result = false;
            String returnMessage = "";

            if (response != null) {
                if (response.first == 200) {
                    count = 0;

                    String strAESPwd = new CommonFunction().DecryptAES(response.second);
                    try {
                        // No "data" field is read; the code alone decides success.
                        int code = new JSONObject(strAESPwd).getInt("code");
                        if (code == 0) {
                            result = true;
                        } else {
                            returnMessage = new JSONObject(strAESPwd).getString("message");
                        }
                    } catch (Exception ex) {
                        returnMessage = ex.getMessage();
                    }
                }
                else {
                    // A second consecutive 401 reaches the else branch, and its message is parsed.
                    if (401 == response.first && count == 0) {
                        count += 1;
                    }
                    else if (409 == response.first) {
                        // A 409 logs out and then still reports false with an empty message.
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

                // Any message containing "1202", including exception text, also forces the flagged
                // logout.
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
        // The company ID decides which route data store supplies the auth token.
        AppSharedRouteData mRouteData = new AppSharedRouteData(mContext.getApplicationContext(), CompanyCode);
        String UniquePsuedoID = new CommonFunction().getUniquePsuedoID();
        // The same token value goes into the body and the AuthToken header, so the two always
        // match.
        String AuthToken = mRouteData.getAuthToken();

        String postJson = "{"
                + "\"AuthToken\":\"" + AuthToken + "\"}";

        //Timezone
        int TimeZone_offset = TimeZone.getDefault().getRawOffset();
        // The offset is converted as in the other requests: UTC+8 gives 8 hours and 0 minutes,
        // formatted as "00800".
        int nHours = TimeZone_offset / (60 * 60 * 1000);
        int nMins = Math.abs(TimeZone_offset / (60 * 1000) % 60);
        String Timezone = String.format("%03d", nHours) + String.format("%02d", nMins);

        new com.syriza.cmp.library.AppSharedSystemPreference(mContext);

        ArrayList<RESTHeader> headers = new ArrayList<>();
        headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        headers.add(new RESTHeader("Offset", Timezone));
        headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        headers.add(new RESTHeader("Authorization", "Bearer "+ UserTokenHelper.getUserToken(mContext, "QPAY")));
        // The device ID computed once above is reused here.
        headers.add(new RESTHeader("MobileDeviceID", UniquePsuedoID));

        headers.add(new RESTHeader("AuthToken", AuthToken));
        headers.add(new RESTHeader("AppType", "E"));

        String loadingHint = mContext.getResources().getString(R.string.loading_data);
        //编码
        String AES256Pwd = new CommonFunction().EncryptAES(postJson);

        // The encrypted string is posted to the Agree path with the loading-data hint.
        super.postData(AES256Pwd, loadingHint, headers);
    }
}
