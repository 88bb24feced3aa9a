/*
 * Asks for the outcome of a payment by transaction ID and QR code type, and returns a
 * PaymentConfirmModel or an error message through the callback. post escapes both values plus the
 * route AuthToken into a JSON body, encrypts it and sends it with authentication and device
 * headers. onHandleResponse decrypts the reply and takes either the data or the message, depending
 * on its code field. The count field tolerates one 401 between successes, 409 logs out, and a
 * message containing "1202" forces the two-argument logout. Nothing is reported if no callback is
 * set when the reply arrives.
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
import com.taltario.camp.qpay.data.PaymentConfirmModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_Payment_QueryPaymentResult extends RESTAPI {
    private static final String API = "Payment/1001-0110001818/QueryPaymentResult";
    private Context mContext;
    private API_Payment_QueryPaymentResultCallBack mCallBack;
    private String mTransactionID;
    private String mQRCodeType;

    public API_Payment_QueryPaymentResult(Context context, String TransactionID, String QRCodeType, boolean isLoading) {
        super(context, API, isLoading);
        this.mContext = context;
        this.mTransactionID = TransactionID;
        this.mQRCodeType = QRCodeType;
    }

    public void setCallBack(API_Payment_QueryPaymentResultCallBack callback) {
        this.mCallBack = callback;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> result) {
        if (mCallBack != null) {
            // Data stays null unless code 0 parses, and the message stays empty for a null result,
            // a tolerated 401 or a 409.
            PaymentConfirmModel data = null;
            String message = "";
            if (result != null) {
                if (result.first == 200) {
                    // A success re-arms the single tolerated 401 for later calls on this instance.
                    count = 0;
                    // Decryption runs before the try, and the catch below covers only the JSON and
                    // model steps.
                    String response = new CommonFunction().DecryptAES(result.second);
                    try {
                        // Code 0 yields a model from the data object. Any other code yields the
                        // server's message field.
                        if (new JSONObject(response).getInt("code") == 0) {
                            Gson gson = new Gson();
                            data = gson.fromJson(new JSONObject(response).getJSONObject("data").toString(), PaymentConfirmModel.class);
                            data.setPointSummaryCollection(data.getPointSummaryCollection());
                        } else
                            message = new JSONObject(response).getString("message");
                    } catch (Exception ex) {
                        // A non-JSON body or a missing data or message field ends here, with the
                        // exception text as the message.
                        message = ex.getMessage();
                    }
                } else {
                    // The first 401 since the last 200 is passed on as null data with an empty
                    // message. A second 401 drops to the generic branch.
                    if (401 == result.first && count == 0) {
                        count++;
                    } else if (409 == result.first) {
                        // A 409 logs out with the one-argument form and reports an empty message.
                        performLogout(mContext);
                    } else {
                        try {
                            String response = new CommonFunction().DecryptAES(result.second);
                            // A null decryption result maps to the generic connect-failed string.
                            // Otherwise the server's message field is used.
                            message = response == null ? mContext.getString(R.string.error_message_connect_failed3) : new JSONObject(response).getString("message");
                        } catch (Exception ex) {
                            message = ex.getMessage();
                        }
                    }
                }
                // This check sees server messages and exception text alike, and it runs before the
                // callback.
                if (message != null && message.contains("1202")) {
                    performLogout(mContext, true);
                }
            }

            // The callback is called even after a logout has been started.
            mCallBack.handleResponse(mContext, data, message);
        }
    }

    public void post() {
        AppSharedSystemPreference appSystem = new AppSharedSystemPreference(mContext);
        String companyID = appSystem.getCompanyID();
        AppSharedRouteData appRoute = new AppSharedRouteData(mContext.getApplicationContext(), companyID);
        // Both values pass through quote, so a null QR code type goes out as the string "null".
        String json = "{\"TransactionID\":" + quote(mTransactionID) + ",\"QRCodeType\":" + quote(mQRCodeType) + "," +
                "\"AuthToken\":" + quote(appRoute.getAuthToken()) + "}";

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
        // The device ID header is sent here, as in the confirm request, but not in the plain query
        // request.
        headers.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));
        headers.add(new RESTHeader("AuthToken", appRoute.getAuthToken()));
        headers.add(new RESTHeader("AppType", "E"));

        // The body is encrypted before posting, which matches the decryption in onHandleResponse.
        super.postData(new CommonFunction().EncryptAES(json), mContext.getResources().getString(R.string.loading_data), headers);
    }

    /**
     * Only ever 0 or 1, because it is incremented only from 0 and reset on each 200.
     */
    int count = 0;

    private static String quote(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    public interface API_Payment_QueryPaymentResultCallBack {
        void handleResponse(Context context, PaymentConfirmModel PaymentCollection, String error);
    }
}
