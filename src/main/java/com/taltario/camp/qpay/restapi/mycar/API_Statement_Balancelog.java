/*
 * Fetches a balance log for one order and payment over an optional date range. post builds a JSON
 * request, encrypts it with EncryptAES and sends it through the base class with a fixed set of
 * headers. onHandleResponse decrypts the reply and passes either a TransactionLogModel list or an
 * error text to the registered callback. The callback must be set before the reply arrives,
 * because without it the handler does nothing, not even the logout paths. The count field persists
 * across replies so that a first 401 passes quietly.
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

public class API_Statement_Balancelog extends RESTAPI {

    private static final String API = "Statement/1001-0110001818/Balancelog";

    public interface API_Statement_BalancelogCallBack {
        public void handleResponse(Context pContext, ArrayList<TransactionLogModel> data, String errorMessage);
    }

    private API_Statement_BalancelogCallBack mCallBack;
    private Context mContext;
    private String mOrderNO;
    private String mPaymentNO;
    private String mStartDate;
    private String mEndDate;
    /**
     * Counts 401 replies since the last 200. At 0 the next 401 is passed through quietly; any
     * higher value sends a further 401 down the generic error branch.
     */
    int count = 0;

    public API_Statement_Balancelog(Context context, String orderNO, String paymentNO, String startDate, String endDate, boolean isAsync) {
        super(context, API, isAsync);
        mContext = context;
        mOrderNO = orderNO;
        mPaymentNO = paymentNO;
        // An empty date stays empty rather than being converted; a null date throws here because
        // equals is called on it.
        mStartDate = startDate.equals("")?"":new CommonFunction().ConvertToDateString(startDate);
        mEndDate  =  endDate.equals("")?"": new CommonFunction().ConvertToDateString(endDate);
    }

    public void setCallBack(API_Statement_BalancelogCallBack callback) {
        mCallBack = callback;
    }

    /**
     * Whenever a callback is set it runs exactly once per reply; a null response yields null data
     * and an empty error text.
     */
    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if (mCallBack != null) {
            ArrayList<TransactionLogModel> data = null;
            String errorMessage = "";

            if (response != null) {
                if (response.first == 200) {
                    count = 0;
                    String body = new CommonFunction().DecryptAES(response.second);
                    try {
                        // Code 0 means success and the data array is mapped into the list; any
                        // other code puts the server's message into errorMessage.
                        if (new JSONObject(body).getInt("code") == 0){
                            data = new Gson().fromJson(new JSONObject(body).getJSONArray("data").toString(), new TypeToken<ArrayList<TransactionLogModel>>() {
                            }.getType());
                        }else {
                            errorMessage = new JSONObject(body).getString("message");
                        }

                    } catch (Exception e) {
                       errorMessage=e.getMessage();
                    }
                } else if(401 == response.first && count == 0){
                    count++;
                }else if (409 == response.first){
                    performLogout(mContext);
                } else {
                    try {
                        String body = new CommonFunction().DecryptAES(response.second);
                        // A null decryption result is reported with the generic connection-failed
                        // text instead of failing in the JSON parser.
                        if (null == body){
                            errorMessage = mContext.getString(R.string.error_message_connect_failed3);
                        }else {
                            errorMessage = new JSONObject(body).getString("message");
                        }
                    } catch (Exception e) {
                        errorMessage=e.getMessage();
                    }
                }
                // Checked after every branch, so any error text containing 1202, from a 200 reply
                // or an error reply, calls performLogout with the extra flag before the callback
                // runs.
                if (errorMessage != null && errorMessage.contains("1202")) {
                    performLogout(mContext, true);
                }

            }
            mCallBack.handleResponse(mContext, data, errorMessage);
        }
    }

    public void post() {
        String CompanyID = new AppSharedSystemPreference(mContext).getCompanyID();
        AppSharedRouteData appSharedRouteData = new AppSharedRouteData(mContext.getApplicationContext(), CompanyID);
        String body = "{\"OrderNO\":\""+mOrderNO+"\",\"PaymentNO\":\""+mPaymentNO+"\",\"StartDate\":\""+mStartDate+"\",\"EndDate\":\""+mEndDate+"\",\"AuthToken\":\""+appSharedRouteData.getAuthToken()+"\"}";
        // getRawOffset is the zone's standard offset in milliseconds and leaves out daylight
        // saving.
        int offset = TimeZone.getDefault().getRawOffset();
        int offset_h = offset / (1000 * 60 * 60);
        int offset_m = Math.abs(offset / (1000 * 60) % 60);

        // UTC+8 gives 28800000 ms, so hours 8 and minutes 0 become "00800". UTC-3:30 gives
        // -12600000 ms, so hours -3 and minutes abs(-30)=30 become "-0330".
        String sTimeZone = String.format("%03d", offset_h) + String.format("%02d", offset_m);

        com.syriza.cmp.library.AppSharedSystemPreference appSharedSystemPreference = new com.syriza.cmp.library.AppSharedSystemPreference(mContext);

        ArrayList<RESTHeader> Headers = new ArrayList<>();
        Headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        Headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        Headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        Headers.add(new RESTHeader("Offset", sTimeZone));
        Headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        String token = UserTokenHelper.getUserToken(mContext, "QPAY");
        Headers.add(new RESTHeader("Authorization", "Bearer " + token));
        Headers.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));
        Headers.add(new RESTHeader("AuthToken", appSharedRouteData.getAuthToken()));
        Headers.add(new RESTHeader("AppType", "E"));
        // AuthToken travels both inside the encrypted body and as a plain header.
        super.postData(new CommonFunction().EncryptAES(body), mContext.getResources().getString(R.string.loading_data), Headers);
    }

}
