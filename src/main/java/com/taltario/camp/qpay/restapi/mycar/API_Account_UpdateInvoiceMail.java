/*
 * Sends an invoice mail address, a validation phone number and a mail-consent value to the account
 * service's UPDATEINVOICEMAIL endpoint and passes only an error text back to the registered
 * callback. post builds a JSON body from the three constructor values, encrypts it and posts it
 * with the shared header set. The base class then delivers the HTTP status and body to
 * onHandleResponse, which decrypts and reads the body, may log the user out, and calls back unless
 * it returned early. The count field keeps state across responses on the same instance.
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
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Account.1001-0110001818.UPDATEINVOICEMAIL
 */

public class API_Account_UpdateInvoiceMail extends RESTAPI {

    /**
     * The first 401 sets this to 1 and any 200 sets it back to 0; while it is 1, a further 401 is
     * decoded like other errors instead of returning silently.
     */
    int count = 0;
    private String mInvoiceMail;
    private String mAgreeMailStatus;
    private String mPhoneNumber;

    private Context mContext;
    private final static String API = "Account/1001-0110001818/UPDATEINVOICEMAIL";

    private API_Account_UpdateInvoiceMailCallBack mCallBack;

    public API_Account_UpdateInvoiceMail(Context context, String invoice, String phoneNumber, String agree, boolean isShowProcessDialog) {
        super(context, API, isShowProcessDialog);
        this.mContext = context;
        this.mInvoiceMail = invoice;
        this.mAgreeMailStatus = agree;
        this.mPhoneNumber = phoneNumber;
    }

    public void setCallBack(API_Account_UpdateInvoiceMailCallBack cb) {
        this.mCallBack = cb;
    }

    /**
     * Nothing is handled without a callback, including the 409 and "1202" logouts. Code 0 leaves
     * the message empty. Other codes pass the server message, and parse failures pass the
     * exception text. A first 401, which the base class answers with the expired-session dialog,
     * and a 409 do not call back, since an empty message means the address was saved.
     */
    @Override
    public void onHandleResponse(final Pair<Integer, String> responseBody) {
        if (mCallBack != null) {
            String errorMessage = "";
            if (responseBody != null) {
                if (responseBody.first == 200) {
                    count = 0;
                    String decrypted = new CommonFunction().DecryptAES(responseBody.second);
                    try {
                        if (new JSONObject(decrypted).getInt("code") == 0) {
                            new Gson();
                            new JSONObject(decrypted);
                        } else {
                            errorMessage = new JSONObject(decrypted).getString("message");
                        }
                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                    }
                } else {
                    if (401 == responseBody.first && 0 == count) {
                        count++;
                        return;
                    } else if (409 == responseBody.first) {
                        performLogout(mContext);
                        return;
                    } else {
                        try {
                            // Error bodies are also decrypted before parsing; when decryption
                            // yields null, the user sees the generic connect-failed text instead
                            // of a parse exception.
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
            // errorMessage can be null here when a caught exception carried no message.
            mCallBack.handleResponse(mContext, errorMessage);
        }
    }

    public void post() {
        // String.valueOf turns a null field into the text "null", and JSONObject.quote adds the
        // quotes and escapes, so an input of x"y is sent as "x\"y" and stays a single string
        // value.
        String params = "{\"InvoiceMail\":" + JSONObject.quote(String.valueOf(mInvoiceMail)) + "," +
                "\"ValidatePhoneNumber\":" + JSONObject.quote(String.valueOf(mPhoneNumber)) + "," +
                "\"AgreeMailStatus\":" + JSONObject.quote(String.valueOf(mAgreeMailStatus)) + "}";

        /*時區設定Timezone*/
        TimeZone tz1 = TimeZone.getDefault();
        // This is minutes east of UTC without daylight saving: UTC+5:30 gives 330, so the header
        // is "005" + "30" = "00530".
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

        super.postData(new CommonFunction().EncryptAES(params), mContext.getResources().getString(R.string.loading_data), restHeaders);
    }

    /**
     * Only the error text is passed, with no separate flag, so callers treat an empty string as
     * success.
     */
    public static abstract interface API_Account_UpdateInvoiceMailCallBack {
        public void handleResponse(Context context, String errorMessage);
    }
}
