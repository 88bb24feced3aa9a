/*
 * Queries the invoice-issuing rule for a tax ID or mobile barcode keyword. post builds a small
 * JSON body from the keyword and auth token, encrypts it with CommonFunction.EncryptAES and sends
 * it through the base class with identity, locale and time-zone headers. onHandleResponse takes a
 * status code and encrypted body pair, decrypts the body, and on code 0 maps its "data" object to
 * an InvoiceRuleModel; in other cases it collects a message string. setCallBack must be called
 * first, because without a callback the handler does nothing, not even its logout checks.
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
import com.taltario.camp.qpay.data.InvoiceRuleModel;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/*----------------------- 開立發票規則查詢 (統編或手機條碼) -----------------------*/
public class API_INVOICE_GetInvoiceRule extends RESTAPI {
    private static final String API = "Statement/1001-0110001818/getInvoiceRuleData";

    private Context mContext;
    private API_Deposit_GetInvoiceRuleCallBack mCallBack;
    /**
     * Counts 401 replies in a row and is reset to 0 by any 200. Only the first 401 after a success
     * skips message parsing: it reaches the callback with a null model and an empty message.
     */
    int count = 0;

    private String mKeyword; // 統編或手機條碼
    private String mAuthToken; // AuthToken

    public void setCallBack(API_Deposit_GetInvoiceRuleCallBack callBack) {
        mCallBack = callBack;
    }

    public interface API_Deposit_GetInvoiceRuleCallBack {
        void handleResponse(Context context, InvoiceRuleModel messageModel, String status);
    }

    public API_INVOICE_GetInvoiceRule(Context context, String Keyword, String AuthToken, boolean showLoading) {
        super(context, API, showLoading);

        mContext = context;
        mKeyword = Keyword;
        mAuthToken = AuthToken;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        // Everything below, including both logout checks, is skipped when no callback is set.
        if (mCallBack != null) {
            InvoiceRuleModel result = null;
            String returnMessage = "";

            if (response != null) {
                // The body is AES-encrypted JSON with an integer "code", a "data" object when the
                // code is 0, and a "message" otherwise. Any parse or mapping failure puts the
                // exception text into returnMessage instead.
                if ( response.first == 200) {
                    count = 0;
                    JSONObject jsonObj = null;
                    String strAESPwd = new CommonFunction().DecryptAES(response.second);
                    try {
                        int code = new JSONObject(strAESPwd).getInt("code");
                        if (code == 0) {
                            jsonObj = new JSONObject(strAESPwd).getJSONObject("data");
                            result = new Gson().fromJson(jsonObj.toString(), InvoiceRuleModel.class);
                        } else {
                            returnMessage = new JSONObject(strAESPwd).getString("message");
                        }
                    } catch (Exception ex) {
                        returnMessage = ex.getMessage();
                    }
                }
                else {
                    // A second 401 in a row fails this test and falls to the generic branch below,
                    // where its decrypted message is read like any other error.
                    if (401 == response.first && count == 0) {
                        count += 1;
                    }
                    else if (409 == response.first) {
                        // A 409 calls performLogout without the extra flag and leaves the message
                        // empty.
                        performLogout(mContext);
                    }
                    else {
                        try {
                            String strAESPwd = new CommonFunction().DecryptAES(response.second);
                            // A body that decrypts to null gets the localized connection-failure
                            // string.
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

                // This check runs after every non-null response, success or error. A server
                // message or exception text containing "1202" triggers performLogout with the true
                // flag.
                if (returnMessage != null && returnMessage.contains("1202")) {
                    performLogout(mContext, true);
                }
            }
            // The callback runs for every response, including null. The result is non-null only
            // when a 200 reply had code 0 and mapped cleanly.
            mCallBack.handleResponse(mContext, result, returnMessage);
        }
    }

    public void post() {
        // StartDate is always sent as an empty string; the keyword and token are placed in the
        // text as given.
        String postJson = "{"
                + "\"StartDate\":\"" + "" + "\", "
                + "\"Keyword\":\"" + mKeyword + "\","
                + "\"AuthToken\":\"" + mAuthToken + "\"}";

        //Timezone
        int TimeZone_offset = TimeZone.getDefault().getRawOffset();
        // getRawOffset excludes daylight saving, and integer division truncates toward zero. UTC+8
        // (28,800,000 ms) gives 8 hours, and UTC-3:30 (-12,600,000 ms) gives -3.
        int nHours = TimeZone_offset / (60 * 60 * 1000);
        // The minute remainder keeps the offset's sign, e.g. -210 % 60 = -30, so Math.abs is
        // applied when formatting.
        int nMins = TimeZone_offset / (60 * 1000) % 60;
        // Hours are padded to three characters and minutes to two: UTC+8 gives "00800", UTC+5:30
        // gives "00530", and UTC-3:30 gives "-0330".
        String Timezone = String.format("%03d", nHours) + String.format("%02d", Math.abs(nMins));

        new AppSharedSystemPreference(mContext);

        ArrayList<RESTHeader> headers = new ArrayList<>();
        headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        headers.add(new RESTHeader("Offset", Timezone));
        headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        // The bearer token comes from UserTokenHelper under the "QPAY" key, separately from the
        // AuthToken passed to the constructor.
        headers.add(new RESTHeader("Authorization", "Bearer "+ UserTokenHelper.getUserToken(mContext, "QPAY")));
        headers.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));
        headers.add(new RESTHeader("AppType", "E"));

        // The caller-supplied auth token is sent both in the encrypted body and as this header.
        headers.add(new RESTHeader("AuthToken", mAuthToken));

        //編碼
        String AES256Pwd = new CommonFunction().EncryptAES(postJson);
        // The encrypted string is the whole request payload, and the loading-data string is the
        // progress hint.
        super.postData(AES256Pwd, mContext.getResources().getString(R.string.loading_data), headers);
    }
}
