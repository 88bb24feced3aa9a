/*
 * Submits a password validation name to the account service and hands the callback either a
 * ValidatePayModel parsed from the reply or an error text. post quotes the name into a one-field
 * JSON body, encrypts it and sends it with the shared headers. onHandleResponse decrypts the
 * reply, converts its data object with Gson on code 0, may force a logout, and then calls back.
 * The count field is state kept between responses on the same instance.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.UserTokenHelper;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.ValidatePayModel;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Account.1001-0110001818.ValidatePayValidateName
 */

public class API_Account_ValidatePayValidateName extends RESTAPI {

    /**
     * The first 401 sets this to 1 and a 200 clears it, so only a second 401 in a row has its body
     * decoded.
     */
    int count = 0;
    private String mPasswordValidateName;

    private Context mContext;
    private final static String API = "Account/1001-0110001818/ValidatePayValidateName";

    private API_Account_ValidatePayValidateNameCallBack mCallBack;

    public API_Account_ValidatePayValidateName(Context context, String passwordValidateName, boolean isShowProcessDialog) {
        super(context, API, isShowProcessDialog);
        this.mContext = context;
        this.mPasswordValidateName = passwordValidateName;
    }

    public void setCallBack(API_Account_ValidatePayValidateNameCallBack cb) {
        this.mCallBack = cb;
    }

    @Override
    public void onHandleResponse(final Pair<Integer, String> responseBody) {
        if (mCallBack != null) {
            // This stays null unless the reply is HTTP 200 with code 0 and a data object that Gson
            // can map, so callers must check it before use.
            ValidatePayModel model = null;
            String errorMessage = "";
            if (responseBody != null) {
                if (responseBody.first == 200) {
                    count = 0;
                    String decrypted = new CommonFunction().DecryptAES(responseBody.second);
                    try {
                        if (new JSONObject(decrypted).getInt("code") == 0) {
                            // The data object is turned back into text so Gson can map it; a
                            // missing data key throws, and the catch turns that into an error
                            // message with model still null.
                            model = new Gson().fromJson(new JSONObject(decrypted).getJSONObject("data").toString(), ValidatePayModel.class);
                        } else {
                            errorMessage = new JSONObject(decrypted).getString("message");
                        }
                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                    }
                } else {
                    // A first 401 and a 409 both call back with a null model and an empty message,
                    // so callers cannot tell them apart.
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
                    // This is checked after every branch, so an exception's text containing "1202"
                    // also logs out; null messages are skipped.
                    performLogout(mContext, true);
                }
            }
            mCallBack.handleResponse(mContext, model, errorMessage);
        }
    }

    public void post() {
        String params = "{\"PasswordValidateName\":" + JSONObject.quote(String.valueOf(mPasswordValidateName)) + "}";

        /*時區設定Timezone*/
        TimeZone tz = TimeZone.getDefault();
        // UTC+0 gives 0 minutes, so the header is "000" + "00" = "00000".
        long timeZone = tz.getRawOffset() / 1000 / 60; // 偏差值
        String offset = String.format("%03d", timeZone / 60) + String.format("%02d", Math.abs(timeZone % 60));

        new AppSharedSystemPreference(mContext);

        /*傳外加的headers*/
        ArrayList<RESTHeader> restHeaders = new ArrayList<>();
        restHeaders.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        restHeaders.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        restHeaders.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        restHeaders.add(new RESTHeader("Offset", offset));
        restHeaders.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        restHeaders.add(new RESTHeader("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext, "QPAY")));
        restHeaders.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));
        restHeaders.add(new RESTHeader("AppType", "E"));

        super.postData(new CommonFunction().EncryptAES(params), mContext.getResources().getString(R.string.loading_data), restHeaders);
    }

    /**
     * Receives the model on success, or null with an error message; the message itself can be null
     * when a caught exception had none.
     */
    public static abstract interface API_Account_ValidatePayValidateNameCallBack {
        public void handleResponse(Context context, ValidatePayModel model, String errorMessage);
    }
}
