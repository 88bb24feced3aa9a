/*
 * Confirms a payment in three steps. The constructor fixes a timestamp, a check number and the
 * fields that depend on the QR code type. post escapes them into a JSON body, encrypts it and
 * sends it with authentication headers. onHandleResponse decrypts the reply into a
 * PaymentConfirmModel or an error message for the callback. The AuthToken is read from route data
 * keyed by the stored company ID and is sent both in the body and as a header. The count field
 * lets the first 401 after a 200 pass without a message, and its state lasts as long as the
 * instance.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.os.Build;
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

public class API_Payment_Confirm extends RESTAPI {
    private static final String API = "Payment/1001-0110001818/Confirm";
    private Context mContext;
    private API_Payment_ConfirmCallBack mCallBack;
    private String mTransactionID;
    private String mHasAmount;
    private String mAmount;
    private String mCheckNO;
    private String mDescription;
    private String mCounterID;
    private String mDate;
    /**
     * The constructor overwrites every one of these initial values.
     */
    private String mReferenceID = "";
    private String mOrderNO = "";
    private String mSourceType = "";
    private String mQRCodeType = "2";
    private String mPayeeAccountID;
    private String mCreateType = "3";
    private String mExpiryDate = "";
    private String mEffectiveDate = "";
    private String mSourceDeviceID;
    private String mAssignPointType;

    public API_Payment_Confirm(Context context, String mTransactionID, String ReferenceID, String orderNO, String sourceType, String mHasAmount, String mAmount,
                               String CounterID, String Description, String counterID, String mQRCodeType, String PayeeAccountID,
                               String CreateType, String ExpiryDate, String EffectiveDate, String SourceDeviceID, boolean isLoading) {
        super(context, API, isLoading);
        this.mContext = context;
        this.mTransactionID = mTransactionID;
        this.mHasAmount = mHasAmount;
        this.mAmount = mAmount;
        // mDate must be set before mCheckNO, because the check number is built from it. The same
        // mDate is later sent unchanged in the body.
        this.mDate = new CommonFunction().dateNowForCheckNO();
        // The input is the fixed path segment, then PayeeAccountID when the QR code type is "5"
        // (any case) or counterID otherwise, then mDate and the amount. For example, type "2",
        // counterID "C1" and amount "100" give segment + "C1" + mDate + "100". mQRCodeType must be
        // non-null here, or equalsIgnoreCase throws.
        this.mCheckNO = new CommonFunction().checkNumberForPayment("1001-0110001818" + (mQRCodeType.equalsIgnoreCase("5") ? PayeeAccountID : counterID) + mDate + this.mAmount);
        this.mDescription = Description;
        // For type "5", CounterID is sent blank, and counterID also plays no part in the check
        // number.
        this.mCounterID = mQRCodeType.equalsIgnoreCase("5") ? "" : counterID;
        this.mReferenceID = ReferenceID;
        this.mOrderNO = orderNO;
        this.mSourceType = sourceType;
        this.mQRCodeType = mQRCodeType;
        this.mPayeeAccountID = PayeeAccountID;
        this.mCreateType = CreateType;
        this.mExpiryDate = ExpiryDate;
        this.mEffectiveDate = EffectiveDate;
        this.mSourceDeviceID = SourceDeviceID;
        // There are three outcomes: type "5" with an empty sourceType gives "C", type "5" with any
        // other sourceType gives "P", and any other type gives "". sourceType is only read for
        // type "5", so a null sourceType matters only then.
        this.mAssignPointType = mQRCodeType.equalsIgnoreCase("5") && sourceType.isEmpty() ? "C" : mQRCodeType.equalsIgnoreCase("5") ? "P" : "";
    }

    public void setCallBack(API_Payment_ConfirmCallBack callback) {
        this.mCallBack = callback;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> result) {
        if (mCallBack != null) {
            PaymentConfirmModel data = null;
            String message = "";
            if (result != null) {
                if (result.first == 200) {
                    // A success clears the 401 allowance, so a later 401 on this instance is again
                    // tolerated once.
                    count = 0;
                    // Decryption runs before the try, and the catch below covers the JSON parsing
                    // and model building.
                    String response = new CommonFunction().DecryptAES(result.second);
                    try {
                        // Code 0 is the branch that yields a model from the data object. Any other
                        // code yields the server's message field.
                        if (new JSONObject(response).getInt("code") == 0) {
                            Gson gson = new Gson();
                            data = gson.fromJson(new JSONObject(response).getJSONObject("data").toString(), PaymentConfirmModel.class);
                            data.setPointSummaryCollection(data.getPointSummaryCollection());
                        } else
                            message = new JSONObject(response).getString("message");
                    } catch (Exception ex) {
                        // A non-JSON body or a missing field ends here, and the exception text,
                        // which may be null, becomes the message.
                        message = ex.getMessage();
                    }
                } else {
                    // The first 401 since the last 200 is swallowed: the callback gets null data
                    // and an empty message. A second 401 falls through to the generic branch.
                    if (401 == result.first && count == 0) {
                        count++;
                    } else if (409 == result.first) {
                        // A 409 triggers the one-argument logout and leaves the message empty.
                        performLogout(mContext);
                    } else {
                        try {
                            String response = new CommonFunction().DecryptAES(result.second);
                            // A null decryption result maps to the generic connect-failed string.
                            message = response == null ? mContext.getString(R.string.error_message_connect_failed3) : new JSONObject(response).getString("message");
                        } catch (Exception ex) {
                            message = ex.getMessage();
                        }
                    }
                }
                // This check runs after every branch, so "1202" in a server message or in
                // exception text leads to the two-argument logout. The callback still runs
                // afterwards.
                if (message != null && message.contains("1202")) {
                    performLogout(mContext, true);
                }
            }
            mCallBack.handleResponse(mContext, data, message);
        }
    }

    public void post() {
        String api = Build.SERIAL;
        AppSharedSystemPreference appSystem = new AppSharedSystemPreference(mContext);
        String companyID = appSystem.getCompanyID();
        AppSharedRouteData appRoute = new AppSharedRouteData(mContext.getApplicationContext(), companyID);
        String mobiledeviceid = new CommonFunction().getUniquePsuedoID();
        // The field names and order form the request body. Every value, including the AuthToken
        // from the company's route data, passes through quote.
        String json = "{\"TransactionID\":" + quote(mTransactionID) + ", \"HasAmount\":" + quote(mHasAmount) + "," +
                "\"Amount\":" + quote(mAmount) + ",\"CheckNO\":" + quote(mCheckNO) + ",\"MobileDeviceID\":" + quote(mobiledeviceid) + "," +
                "\"Description\":" + quote(mDescription) + ",\"CounterID\":" + quote(mCounterID) + ",\"Date\":" + quote(mDate) + "," +
                "\"QRCodeType\":" + quote(mQRCodeType) + ",\"ReferenceID\":" + quote(mReferenceID) + ",\"OrderNO\":" + quote(mOrderNO) + "," +
                "\"SourceType\":" + quote(mSourceType) + ",\"PayeeAccountID\":" + quote(mPayeeAccountID) + ",\"CreateType\":" + quote(mCreateType) + "," +
                "\"ExpiryDate\":" + quote(mExpiryDate) + ",\"EffectiveDate\":" + quote(mEffectiveDate) + ",\"SourceDeviceID\":" + quote(mSourceDeviceID) + "," +
                "\"AssignPointType\":" + quote(mAssignPointType) + ",\"AuthToken\":" + quote(appRoute.getAuthToken()) + "}";


        TimeZone tz = TimeZone.getDefault();
        int rawOffsetInMillis = tz.getRawOffset();
        // Builds a signed hours string plus absolute minutes from the raw offset, which leaves out
        // daylight saving. UTC+8 gives "008"+"00" = "00800" and +5:30 gives "00530". -5:30 gives
        // "-05"+"30" = "-0530", because integer division truncates toward zero and the minutes are
        // made absolute.
        String offset = String.format("%03d", rawOffsetInMillis / 3600000) + String.format("%02d", Math.abs((rawOffsetInMillis / 60000) % 60));

        com.syriza.cmp.library.AppSharedSystemPreference appSharedPreference = new com.syriza.cmp.library.AppSharedSystemPreference(mContext);
        List<RESTHeader> headers = new ArrayList<RESTHeader>();
        headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        headers.add(new RESTHeader("Offset", offset));
        headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        // The bearer token is fetched on each call under the "QPAY" key.
        headers.add(new RESTHeader("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext, "QPAY")));
        // This uses the same device-ID source as the MobileDeviceID field in the body.
        headers.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));
        headers.add(new RESTHeader("AuthToken", appRoute.getAuthToken()));
        headers.add(new RESTHeader("AppType", "E"));

        // The whole JSON body is encrypted before posting, which matches the decryption in
        // onHandleResponse. The pay hint is passed as the loading text.
        super.postData(new CommonFunction().EncryptAES(json), mContext.getResources().getString(R.string.loading_pay_hint), headers);
    }

    /**
     * Only ever 0 or 1, because it is incremented only from 0 and reset on each 200.
     */
    int count = 0;

    /**
     * String.valueOf turns null into "null", so an unset field is sent as the text "null", not
     * JSON null. JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes.
     */
    private static String quote(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    public interface API_Payment_ConfirmCallBack {
        void handleResponse(Context context, PaymentConfirmModel transactionID, String error);
    }
}
