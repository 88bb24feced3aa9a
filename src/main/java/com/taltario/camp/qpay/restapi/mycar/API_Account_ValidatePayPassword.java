/*
 * Checks a pay password with the account service and reports an error counter and an error text to
 * one registered callback. post wraps the password in a JSON body, encrypts it, and sends it with
 * the shared headers plus an AuthToken read from route data for the stored company ID.
 * onHandleResponse decrypts the reply, maps code 0, code 402 and other codes to a counter and a
 * message, and may force a logout. It then calls back whenever a callback is set.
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

/**
 * Account.1001-0110001818.ValidatePayPassword
 */

public class API_Account_ValidatePayPassword extends RESTAPI {

    /**
     * The first 401 sets this to 1 and a 200 clears it, so only a second 401 in a row has its body
     * decoded.
     */
    int count = 0;
    private String mPayPassword;

    private Context mContext;
    private final static String API = "Account/1001-0110001818/ValidatePayPassword";

    private API_Account_ValidatePayPasswordCallBack mCallBack;

    public API_Account_ValidatePayPassword(Context context, String password, boolean isShowProcessDialog) {
        super(context, API, isShowProcessDialog);
        this.mContext = context;
        this.mPayPassword = password;
    }

    public void setCallBack(API_Account_ValidatePayPasswordCallBack cb) {
        this.mCallBack = cb;
    }

    @Override
    public void onHandleResponse(final Pair<Integer, String> responseBody) {
        if (mCallBack != null) {
            // The callback receives this default of -1 whenever no counter was decided: any
            // non-200 status, a code other than 0 or 402, or a parse failure.
            int passwordErrorCount = -1;
            String errorMessage = "";
            if (responseBody != null) {
                if (responseBody.first == 200) {
                    count = 0;
                    String decrypted = new CommonFunction().DecryptAES(responseBody.second);
                    try {
                        if (new JSONObject(decrypted).getInt("code") == 0) {
                            passwordErrorCount = 0;
                        }else if(new JSONObject(decrypted).getInt("code") == 402) {
                            passwordErrorCount = new JSONObject(decrypted).getJSONObject("data").getInt("passwordErrorCount");
                        } else {
                            errorMessage = new JSONObject(decrypted).getString("message");
                        }
                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                    }
                } else {
                    if (401 == responseBody.first && 0 == count) {
                        count++;
                    } else if (409 == responseBody.first) {
                        performLogout(mContext);
                    } else {
                        try {
                            String decrypted = new CommonFunction().DecryptAES(responseBody.second);
                            if (decrypted != null) {
                                errorMessage = new JSONObject(decrypted).getString("message");
                            } else {
                                errorMessage = mContext.getString(R.string.error_message_connect_failed3);
                            }
                        } catch (Exception e) {
                            errorMessage = e.getMessage();
                        }
                    }
                }

                //檢查是否需要強制登出系統
                if (errorMessage != null && errorMessage.contains("1202")) {
                    performLogout(mContext, true);
                }
            }
            mCallBack.handleResponse(mContext, passwordErrorCount, errorMessage);
        }
    }

    public void post() {
        // Quoting escapes the password so that special characters stay inside the string value; a
        // null password is sent as the text "null".
        String params = "{\"PayPassword\":" + JSONObject.quote(String.valueOf(mPayPassword)) + "}";

        //mAuthToken
        String companyID = new AppSharedSystemPreference(mContext).getCompanyID();
        // The AuthToken is read from route data keyed by the company ID in this app's own system
        // preference. The later unused syriza preference is not the source.
        AppSharedRouteData appSharedRouteData = new AppSharedRouteData(mContext.getApplicationContext(), companyID);

        /*時區設定Timezone*/
        TimeZone tz = TimeZone.getDefault();
        // Hours are padded to three characters and minutes to two: UTC+9 is 540 minutes, giving
        // "009" + "00" = "00900".
        long timeZone = tz.getRawOffset() / 1000 / 60; // 偏差值
        String offset = String.format("%03d", timeZone / 60) + String.format("%02d", Math.abs(timeZone % 60));

        new com.syriza.cmp.library.AppSharedSystemPreference(mContext);

        /*傳外加的headers*/
        ArrayList<RESTHeader> restHeaders = new ArrayList<>();
        restHeaders.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        restHeaders.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        restHeaders.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        restHeaders.add(new RESTHeader("Offset", offset));
        restHeaders.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        restHeaders.add(new RESTHeader("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext, "QPAY")));
        restHeaders.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));
        // Besides the shared header set, this call sends AuthToken, taken from the route data
        // built for the stored company ID.
        restHeaders.add(new RESTHeader("AuthToken", appSharedRouteData.getAuthToken()));
        restHeaders.add(new RESTHeader("AppType", "E"));

        super.postData(new CommonFunction().EncryptAES(params), mContext.getResources().getString(R.string.loading_data), restHeaders);
    }

    /**
     * count is -1 when no counter was decided, 0 on success and the server's value on code 402;
     * errorMessage is empty in the latter two cases.
     */
    public static abstract interface API_Account_ValidatePayPasswordCallBack {
        public void handleResponse(Context context, int count, String errorMessage);
    }
}
