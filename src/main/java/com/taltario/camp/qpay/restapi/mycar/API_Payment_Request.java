/*
 * Sends an encrypted payment request and turns the encrypted reply into a CodeModel. The caller
 * sets a callback with setCallBack and then calls post. post builds a JSON body, encrypts it, and
 * posts it with authentication and locale headers. The base class hands the status and body to
 * onHandleResponse, which decrypts the reply, maps it to a model or an error text, may log the
 * user out, and passes both to the callback. The count field is the only state kept between
 * responses.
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
import com.taltario.camp.qpay.data.CodeModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_Payment_Request extends RESTAPI {

    private static final String API = "Payment/1001-0110001818/Request";
    private API_Payment_RequestCallBack mCallBack;
    private Context mContext;

    private String mQRCodeType;
    private String mDescription;
    private String mHasAmount;
    private String mAmount;
    private String mCheckNO;
    private String mNumber;

    public API_Payment_Request(Context context, String QRCodeType, String Description, String HasAmount, String Amount, String CheckNO, String Number, boolean isCaching) {

        super(context, API, isCaching);
        this.mContext = context;
        this.mQRCodeType = QRCodeType;
        this.mDescription = Description;
        this.mHasAmount = HasAmount;
        this.mAmount = Amount;
        this.mCheckNO = CheckNO;
        this.mNumber = Number;
    }

    public void setCallBack(API_Payment_RequestCallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * Tracks whether a 401 has already been seen on this instance. The first 401 only sets it to 1
     * and is reported with an empty message. A later 401 falls through to the
     * decrypt-and-read-message branch, and any 200 sets it back to 0.
     */
    int count = 0;
    @Override
    public void onHandleResponse(Pair<Integer, String> cmpResponse) {

        // With no callback set, nothing runs, including the logout checks.
        if (mCallBack == null)
            return ;

        CodeModel qrData_Payment_Request = null;

        String errorMessage = "";
        if (cmpResponse != null) {
            if (200 == cmpResponse.first) {

                count = 0;

                String dResults = new CommonFunction().DecryptAES(cmpResponse.second);

                try {

                    // The decrypted body is parsed again for each read. Code 0 maps the object
                    // under data with Gson, and any other code yields the message field as the
                    // error.
                    if(new JSONObject(dResults).getInt("code") == 0){
                        qrData_Payment_Request = new Gson().fromJson(new JSONObject(dResults).getJSONObject("data").toString(), CodeModel.class);
                        qrData_Payment_Request.setPointSummaryCollection(qrData_Payment_Request.getPointSummaryCollection());
                    }
                    else{
                        errorMessage = new JSONObject(dResults).getString("message");
                    }

                } catch (Exception e) {
                    // Decryption or parsing failures, including a missing data or message key, are
                    // reported through the exception text, which may be null.
                    errorMessage = e.getMessage();
                }

            } else {
                if(401 == cmpResponse.first && count == 0){
                    count += 1;
                }
                else if(409 == cmpResponse.first) {
                    performLogout(mContext);
                }
                else {
                    try {

                        String dResults = new CommonFunction().DecryptAES(cmpResponse.second);

                        // A null decrypt result gets the connection-failed text from resources
                        // instead of a server message.
                        if(dResults == null)
                            errorMessage = mContext.getString(R.string.error_message_connect_failed3);
                        else
                            errorMessage = new JSONObject(dResults).getString("message");

                    } catch (Exception e) {
                        errorMessage = e.getMessage();
                    }
                }
            }

            // Runs after every non-null response, whatever its status. An error text holding 1202,
            // from a server message or an exception, triggers the two-argument logout.
            if (errorMessage != null && errorMessage.contains("1202"))
                performLogout(mContext, true);
        }

        // A null response arrives here as a null model with an empty message.
        mCallBack.handleResponse(mContext, qrData_Payment_Request, errorMessage);
    }

    public void post() {

        AppSharedSystemPreference mSharedSystemPref = new AppSharedSystemPreference(mContext);
        String CompanyId = mSharedSystemPref.getCompanyID();
        AppSharedRouteData mSharedRouteData = new AppSharedRouteData(mContext.getApplicationContext(),CompanyId);

        String uniquePsuedoID = new CommonFunction().getUniquePsuedoID();
        // Each value is written between quotes, so every field, Amount and HasAmount included,
        // goes out as a JSON string.
        String strBody = "{\"QRCodeType\":\"" + mQRCodeType + "\","
                +"\"Description\":\"" + mDescription + "\","
                +"\"HasAmount\":\"" + mHasAmount + "\","
                +"\"Amount\":\"" + mAmount + "\","
                +"\"CheckNO\":\"" + mCheckNO + "\","
                +"\"Number\":\"" + mNumber + "\","
                +"\"MobileDeviceID\":\"" + uniquePsuedoID + "\","
                +"\"AuthToken\":\"" + mSharedRouteData.getAuthToken() + "\"}";


        // Builds the raw offset, which leaves out daylight saving, as signed hours padded to three
        // characters plus minutes. UTC+8 gives 8 and 0, so 00800. UTC-3:30 is -12600000 ms, giving
        // hours -3 and minutes abs(-210 % 60) = 30, so -0330.
        int timeZone = TimeZone.getDefault().getRawOffset();
        int hours = timeZone / (60 * 60 * 1000);
        int mins = Math.abs(timeZone / (60 * 1000) % 60);
        String Offset = String.format("%03d", hours) + String.format("%02d", mins);
        com.syriza.cmp.library.AppSharedSystemPreference mSharedSystemPreference = new com.syriza.cmp.library.AppSharedSystemPreference(mContext);
        List<RESTHeader> reqHeaderLst = new ArrayList<RESTHeader>();
        reqHeaderLst.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        reqHeaderLst.add(new RESTHeader("X-API-Authorize","QPayKey"));
        reqHeaderLst.add(new RESTHeader("X-Client-Identifier","QPayApp"));
        reqHeaderLst.add(new RESTHeader("Offset",Offset));
        reqHeaderLst.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        reqHeaderLst.add(new RESTHeader("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext,"QPAY")));
        reqHeaderLst.add(new RESTHeader("AuthToken", mSharedRouteData.getAuthToken()));
        reqHeaderLst.add(new RESTHeader("AppType", "E"));

        // postData sends the encrypted body rather than the JSON text.
        String base64Body = new CommonFunction().EncryptAES(strBody);
        super.postData(base64Body, mContext.getResources().getString(R.string.loading_data), reqHeaderLst);
    }



    public interface API_Payment_RequestCallBack {
        public void handleResponse(Context context, CodeModel qrData_Payment_Request, String errorMessage);
    }
}
