/*
 * Queries a payment transaction by ID. post escapes the transaction ID and the route AuthToken
 * into a small JSON body, encrypts it and sends it with authentication headers. onHandleResponse
 * decrypts the reply into a ScanCodeModel or an error message for the callback. A 200 resets the
 * count field, the first 401 after that is reported with no message, 409 logs out, and any message
 * containing "1202" forces the two-argument logout. The callback must be set before post for a
 * result to be delivered.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.UserTokenHelper;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.ScanCodeModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_Payment_Query extends RESTAPI {
    private static final String API = "Payment/1001-0110001818/Query";
    private Context mContext;
    private API_Payment_QueryCallBack mCallBack;
    private String mTransactionID;

    public API_Payment_Query(Context context, String TransactionID, boolean isLoading) {
        super(context, API, isLoading);
        this.mContext = context;
        this.mTransactionID = TransactionID;
    }

    public void setCallBack(API_Payment_QueryCallBack callback) {
        this.mCallBack = callback;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> result) {
        if (mCallBack != null) {
            // Data stays null unless code 0 parses, and the message stays empty for a null result,
            // a tolerated 401 or a 409.
            ScanCodeModel data = null;
            String message = "";
            if (result != null) {
                if (result.first == 200) {
                    // A success resets the 401 allowance for later calls on this instance.
                    count = 0;
                    String response = new CommonFunction().DecryptAES(result.second);
                    try {
                        // Code 0 carries the model in the data object. Any other code carries the
                        // server's message, read from the same decrypted text.
                        if (new JSONObject(response).getInt("code") == 0) {
                            Gson gson = new Gson();
                            data = gson.fromJson(new JSONObject(response).getJSONObject("data").toString(), ScanCodeModel.class);
                            data.setPointSummaryCollection(data.getPointSummaryCollection());
                        } else
                            message = new JSONObject(response).getString("message");
                    } catch (Exception ex) {
                        // A non-JSON body or a missing data or message field lands here, and the
                        // exception text becomes the message.
                        message = ex.getMessage();
                    }
                } else {
                    // The first 401 since the last 200 reports null data and an empty message. A
                    // repeat 401 falls into the generic branch below.
                    if (401 == result.first && count == 0) {
                        count++;
                    } else if (409 == result.first) {
                        performLogout(mContext);
                    } else {
                        try {
                            String response = new CommonFunction().DecryptAES(result.second);
                            // A null decryption result maps to the generic connect-failed text.
                            // Otherwise the server's message field is used, and a missing field
                            // becomes the exception text.
                            message = response == null ? mContext.getString(R.string.error_message_connect_failed3) : new JSONObject(response).getString("message");
                        } catch (Exception ex) {
                            message = ex.getMessage();
                        }
                    }
                }
                // This runs for every non-null result, including exception text, before the
                // callback is called.
                if (message != null && message.contains("1202")) {
                    performLogout(mContext, true);
                }
            }

            mCallBack.handleResponse(mContext, data, message);
        }
    }

    public void post() {
        List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("TransactionID", mTransactionID));

        AppSharedSystemPreference appSystem = new AppSharedSystemPreference(mContext);
        String companyID = appSystem.getCompanyID();
        // The AuthToken is looked up from route data for the stored company ID. It is sent both
        // inside the encrypted body and as a header.
        AppSharedRouteData appRoute = new AppSharedRouteData(mContext.getApplicationContext(), companyID);
        String json = "{\"TransactionID\":" + quote(mTransactionID) + ",\"AuthToken\":" + quote(appRoute.getAuthToken()) + "}";

        TimeZone tz = TimeZone.getDefault();
        int rawOffsetInMillis = tz.getRawOffset();
        // Signed hours plus absolute minutes from the raw offset, without daylight saving. For
        // example, UTC+8 gives "00800" and UTC-5:30 gives "-0530".
        String offset = String.format("%03d", rawOffsetInMillis / 3600000) + String.format("%02d", Math.abs((rawOffsetInMillis / 60000) % 60));

        com.syriza.cmp.library.AppSharedSystemPreference appSharedPreference = new com.syriza.cmp.library.AppSharedSystemPreference(mContext);
        List<RESTHeader> headers = new ArrayList<RESTHeader>();
        headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        headers.add(new RESTHeader("Offset", offset));
        headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        headers.add(new RESTHeader("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext, "QPAY")));
        // Unlike the confirm and result requests, no MobileDeviceID header is sent here.
        headers.add(new RESTHeader("AuthToken", appRoute.getAuthToken()));
        headers.add(new RESTHeader("AppType", "E"));

        // The encrypted JSON string is the request body, and loading_data is the loading text.
        super.postData(new CommonFunction().EncryptAES(json), mContext.getResources().getString(R.string.loading_data), headers);
    }

    /**
     * Only ever 0 or 1, and kept per instance.
     */
    int count = 0;

    /**
     * String.valueOf turns null into "null", so an unset ID is sent as that text. quote adds the
     * surrounding quotes and escaping.
     */
    private static String quote(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    public interface API_Payment_QueryCallBack {
        void handleResponse(Context context, ScanCodeModel transactionID, String error);
    }
}
