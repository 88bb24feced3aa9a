/*
 * Posts an encrypted empty JSON object to the account service's ResetPasswordErrorCount endpoint
 * and reports a success flag and an error text to one registered callback. A caller constructs the
 * object, sets the callback with setCallBack and calls post. The base class later hands the HTTP
 * status and body to onHandleResponse, which decrypts the body, reads its code and message, may
 * force a logout, and then calls back. The count field carries state between responses on the same
 * instance.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.UserTokenHelper;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Account.1001-0110001818.ResetPasswordErrorCount
 */
public class API_Account_ResetPasswordErrorCount extends RESTAPI {

    /**
     * A 200 resets this to 0 and the first 401 raises it to 1, so a second 401 in a row falls
     * through to the branch that decodes the error body.
     */
    int count = 0;
    private Context mContext;
    private boolean mIsShowProcessDialog;

    private final static String API = "Account/1001-0110001818/ResetPasswordErrorCount";

    private API_Account_ResetPasswordErrorCountCallBack mCallBack;

    public API_Account_ResetPasswordErrorCount(Context context, boolean isShowProcessDialog) {
        super(context, API, isShowProcessDialog);
        mContext = context;
        mIsShowProcessDialog = isShowProcessDialog;
    }

    public void setCallBack(API_Account_ResetPasswordErrorCountCallBack cb) {
        this.mCallBack = cb;
    }

    @Override
    public void onHandleResponse(final Pair<Integer, String> responseBody){
        // Without a callback the response is ignored entirely, including the 409 and "1202"
        // logouts.
        if(mCallBack != null){
            String errorMessage = "";
            boolean isSuccess = false;
            if(responseBody != null){
                if(responseBody.first == 200){
                    count = 0;
                    String decrypted = new CommonFunction().DecryptAES(responseBody.second);

                    try{
                        if(new JSONObject(decrypted).getInt("code") == 0){
                            isSuccess = true;
                        }else{
                            errorMessage = new JSONObject(decrypted).getString("message");
                        }
                    }catch(Exception e){
                        errorMessage = e.getMessage();
                    }
                }else {
                    // A first 401 and a 409 leave the message empty and isSuccess false, but the
                    // callback below still runs.
                    if (401 == responseBody.first && 0 == count) {
                        count++;
                    } else if (409 == responseBody.first) {
                        performLogout(mContext);
                    }else{
                        try{
                            String decrypted = new CommonFunction().DecryptAES(responseBody.second);
                            if(decrypted != null){
                                errorMessage = new JSONObject(decrypted).getString("message");
                            }else{
                                errorMessage = mContext.getString(R.string.error_message_connect_failed3);
                            }
                        }catch(Exception e){
                            errorMessage = e.getMessage();
                        }
                    }
                }

                //檢查是否需要強制登出系統
                if(errorMessage != null && errorMessage.contains("1202")){
                    // This check runs after every branch, so "1202" anywhere in a server message
                    // or in an exception's text triggers it; the null check covers getMessage
                    // returning null.
                    performLogout(mContext,true);
                }
            }
            mCallBack.handleResponse(mContext, isSuccess,  errorMessage);
        }
    }

    public void post() {
        /*時區設定Timezone*/
        TimeZone tz1 = TimeZone.getDefault();
        // The raw offset ignores daylight saving. For UTC+8, 28800000 ms becomes 480 minutes,
        // giving "008" and "00", so the header is "00800"; for UTC-3:30, -210 minutes gives "-03"
        // and abs(-30), so the header is "-0330".
        long timeZone1 = tz1.getRawOffset() / 1000 / 60; // 偏差值
        String offset1 = String.format("%03d", timeZone1 / 60) + String.format("%02d", Math.abs(timeZone1 % 60));

        new AppSharedSystemPreference(mContext);

        /*傳外加的headers*/
        ArrayList<RESTHeader> restHeaders = new ArrayList<>();
        restHeaders.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        restHeaders.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        restHeaders.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        restHeaders.add(new RESTHeader("Offset", offset1));
        restHeaders.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        restHeaders.add(new RESTHeader("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext, "QPAY")));
        restHeaders.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));
        restHeaders.add(new RESTHeader("AppType", "E"));
        // The body is the encrypted text of "{}", so the request carries no fields, and only the
        // headers identify the user and device.
        super.postData(new CommonFunction().EncryptAES("{}"),mContext.getResources().getString(R.string.loading_data), restHeaders);
    }

    /**
     * success is true only for HTTP 200 with code 0; otherwise errorMessage holds the server
     * message or an exception's text, or stays empty for a first 401 or a 409.
     */
    public static abstract interface API_Account_ResetPasswordErrorCountCallBack{
        public void handleResponse(Context context, boolean isSuccess, String errorMessage);
    }
}
