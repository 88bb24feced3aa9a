/*
 * Saves the invoice choice for a transaction: transaction ID, payment number, print type, buyer ID
 * and buyer display name. post packs these and the caller's auth token into a JSON string,
 * encrypts it, and posts it with identity, locale, time-zone and token headers, using the save
 * hint as the loading text. onHandleResponse decrypts the reply; when its code is 0 it maps the
 * "data" array to a list of TransactionLogModel, and in any other outcome it leaves the list null
 * and reports a message. Replies are handled only after setCallBack has supplied a callback.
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
import com.taltario.camp.qpay.data.TransactionLogModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/*----------------------- 儲存發票資料 -----------------------*/
public class API_INVOICE_SaveInvoice extends RESTAPI {
    private static final String API = "Statement/1001-0110001818/SaveInvoiceData";

    private Context mContext;
    private API_INVOICE_SaveInvoiceCallBack mCallBack;
    /**
     * The 401 counter follows the same rule as the other requests: it is reset on a 200, the first
     * 401 returns an empty message, and the next one is parsed as an error.
     */
    int count = 0;

    private String mTransactionID; // 申請電子發票之消費金額編號
    private String mPaymentNO; // 繳費單號
    private String mInvoiceType; // 列印種類
    private String mInvoiceBuyerID; // 統編或手機條碼
    private String mInvoiceBuyerName; // 統編或手機條碼顯示名稱
    private String mAuthToken; // AuthToken

    public void setCallBack(API_INVOICE_SaveInvoiceCallBack callBack) {
        mCallBack = callBack;
    }

    public interface API_INVOICE_SaveInvoiceCallBack {
        /**
         * The list is null on any failure. The String carries the server message or exception text
         * and is empty on a plain success.
         */
        void handleResponse(Context context, ArrayList<TransactionLogModel> messageModel, String status);
    }

    public API_INVOICE_SaveInvoice(Context context,
                                   String TransactionID, // 申請電子發票之消費金額編號
                                   String PaymentNO, // 繳費單號
                                   String InvoiceType, // 列印種類
                                   String InvoiceBuyerID, // 統編或手機條碼
                                   String InvoiceBuyerName, // 統編或手機條碼顯示名稱
                                   String AuthToken, // AuthToken
                                   boolean showLoading) {
        super(context, API, showLoading);

        mContext = context;
        mTransactionID = TransactionID; // 申請電子發票之消費金額編號
        mPaymentNO = PaymentNO; // 繳費單號
        mInvoiceType = InvoiceType; // 列印種類
        mInvoiceBuyerID = InvoiceBuyerID; // 統編或手機條碼
        mInvoiceBuyerName = InvoiceBuyerName; // 統編或手機條碼顯示名稱
        mAuthToken = AuthToken; // AuthToken
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        // With no callback set nothing runs, including the 409 and "1202" logouts.
        if (mCallBack != null) {
            ArrayList<TransactionLogModel> result = null;
            String returnMessage = "";

            if (response != null) {
                if ( response.first == 200) {
                    count = 0;
                    String strAESPwd = new CommonFunction().DecryptAES(response.second);
                    try {
                        int code = new JSONObject(strAESPwd).getInt("code");
                        if (code == 0) {
                            // The TypeToken keeps the generic element type, so Gson builds
                            // TransactionLogModel objects instead of untyped maps. A "data" value
                            // that is not an array throws, and its text becomes the message.
                            result = new Gson().fromJson(
                                    new JSONObject(strAESPwd).getJSONArray("data").toString(), new TypeToken<ArrayList<TransactionLogModel>>(){ }.getType());
                        } else {
                            returnMessage = new JSONObject(strAESPwd).getString("message");
                        }
                    } catch (Exception ex) {
                        returnMessage = ex.getMessage();
                    }
                }
                else {
                    // A repeated 401 drops into the else branch and is decoded for its message.
                    if (401 == response.first && count == 0) {
                        count += 1;
                    }
                    else if (409 == response.first) {
                        // A 409 logs out at once, and the callback still runs afterwards with a
                        // null list and an empty message.
                        performLogout(mContext);
                    }
                    else {
                        try {
                            String strAESPwd = new CommonFunction().DecryptAES(response.second);
                            if (strAESPwd == null) {
                                // A null decryption result maps to the localized
                                // connection-failure text.
                                returnMessage = mContext.getString(R.string.error_message_connect_failed3);
                            } else {
                                returnMessage = new JSONObject(strAESPwd).getString("message");
                            }
                        } catch (Exception ex) {
                            returnMessage = ex.getMessage();
                        }
                    }
                }

                // This check applies to messages from both the success and error paths, and to
                // exception text.
                if (returnMessage != null && returnMessage.contains("1202")) {
                    performLogout(mContext, true);
                }
            }
            mCallBack.handleResponse(mContext, result, returnMessage);
        }
    }

    public void post() {
        // The company ID from preferences selects which AppSharedRouteData store is read, and that
        // store is built on the application context.
        AppSharedSystemPreference preference = new AppSharedSystemPreference(mContext);
        String CompanyCode = preference.getCompanyID();
        AppSharedRouteData mRouteData = new AppSharedRouteData(mContext.getApplicationContext(), CompanyCode);

        // The fields are concatenated in this order with values inserted as given, so a null field
        // is written as the text null inside quotes.
        String postJson = "{"
            + "\"TransactionID\":\"" + mTransactionID + "\", " // 申請電子發票之消費金額編號
            + "\"PaymentNO\":\"" + mPaymentNO + "\"," // 繳費單號
            + "\"InvoiceType\":\"" + mInvoiceType + "\"," // 列印種類
            + "\"InvoiceBuyerID\":\"" + mInvoiceBuyerID + "\"," // 統編或手機條碼
            + "\"InvoiceBuyerName\":\"" + mInvoiceBuyerName + "\"," // 統編或手機條碼顯示名稱
            + "\"AuthToken\":\"" + mAuthToken + "\"}"; // AuthToken

        //Timezone
        int TimeZone_offset = TimeZone.getDefault().getRawOffset();
        // This uses the same raw-offset conversion as the other requests and ignores daylight
        // saving. UTC+9 (32,400,000 ms) gives 9.
        int nHours = TimeZone_offset / (60 * 60 * 1000);
        // Math.abs is taken before formatting here, so -210 minutes becomes 30 rather than -30.
        int nMins = Math.abs(TimeZone_offset / (60 * 1000) % 60);
        // UTC+9 yields "00900" and UTC-3:30 yields "-0330".
        String Timezone = String.format("%03d", nHours) + String.format("%02d", nMins);

        new com.syriza.cmp.library.AppSharedSystemPreference(mContext);

        ArrayList<RESTHeader> headers = new ArrayList<>();
        headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        headers.add(new RESTHeader("Offset", Timezone));
        headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        headers.add(new RESTHeader("Authorization", "Bearer "+ UserTokenHelper.getUserToken(mContext, "QPAY")));
        headers.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));

        headers.add(new RESTHeader("AuthToken", mRouteData.getAuthToken()));
        headers.add(new RESTHeader("AppType", "E"));

        headers.add(new RESTHeader("AuthToken", mAuthToken));

        //編碼
        String AES256Pwd = new CommonFunction().EncryptAES(postJson);

        // This request shows the save hint instead of the loading-data text used by the read
        // requests.
        String loadingHint = mContext.getResources().getString(R.string.loading_save_hint);
        // The encrypted body is posted to the SaveInvoiceData path given to the base constructor.
        super.postData(AES256Pwd, loadingHint, headers);
    }
}
