/*
 * Requests the deposit log for an order number, payment number and date range, and hands the reply
 * to a caller-supplied callback as a DepositModel. The constructor stores the four filter values
 * and setCallBack registers the receiver. post builds a JSON body from the filter values, encrypts
 * it and sends it with auth, language and time-zone headers. onHandleResponse takes the reply as a
 * status and body pair, decrypts the body, picks either data or an error message, may log the user
 * out, and then calls the callback once. The callback must be set before the reply is handled.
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
import com.taltario.camp.qpay.data.DepositModel;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_Deposit_GetDepositLog extends RESTAPI {
    private static final String API = "Deposit/1001-0110001818/GetDepositLog";
    /**
     * Counts 401 replies since the last 200 reply. Only a 200 reply resets it to 0.
     */
    int count = 0;
    private Context mContext;
    private String mOrderNO, mPaymentNO, mStartDate, mEndDate;
    public interface API_Deposit_GetDepositLogCallBack {
        void handleResponse(Context context, DepositModel data, String message);
    }

    private API_Deposit_GetDepositLogCallBack mCallBack;


    public API_Deposit_GetDepositLog(Context context,String OrderNO,String PaymentNO,String StartDate,String EndDate, boolean isShowDialog) {
        super(context, API, isShowDialog);
        mContext = context;
        mOrderNO = OrderNO;
        mPaymentNO = PaymentNO;
        mStartDate = StartDate;
        mEndDate = EndDate;
    }

    public void setCallBack(API_Deposit_GetDepositLogCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> responseData) {
        // Without a callback nothing below runs, not even the logout calls.
        if(mCallBack != null) {
            DepositModel data = null;
            String errMsg = "";
            if(responseData != null) {
                // On a 200 reply the decrypted body must be JSON whose code is 0 for success; any
                // other code puts the body's message field into errMsg.
                if(responseData.first == 200) {
                    count = 0;
                    String rawData = responseData.second;
                    CommonFunction comm = new CommonFunction();
                    rawData = comm.DecryptAES(rawData);
                    try {
                        if(new JSONObject(rawData).getInt("code") == 0) {
                            Gson gson = new Gson();
                            data = gson.fromJson(new JSONObject(rawData).getJSONObject("data").toString(), DepositModel.class);

                        }
                        else {
                            errMsg = new JSONObject(rawData).getString("message");
                        }
                    }
                    catch (Exception e) {
                        // Any decrypt or parse failure lands here. The exception message, which
                        // can be null, becomes errMsg, and data stays null.
                        errMsg = e.getMessage();
                    }
                }
                else {
                    // Only the first 401 after a success is absorbed: count goes from 0 to 1 and
                    // the callback gets null data with an empty message. A second 401 in a row
                    // falls to the last branch and reports the body's message.
                    if(401 == responseData.first && count == 0) {
                        count++;
                    }
                    else if(409 == responseData.first) {
                        // A 409 logs out, and the callback below still gets null data with an
                        // empty message.
                        performLogout(mContext);
                    }
                    else {
                        try {
                            String rawData = responseData.second;
                            CommonFunction comm = new CommonFunction();
                            rawData = comm.DecryptAES(rawData);
                            if(rawData == null) {
                                errMsg = mContext.getString(R.string.error_message_connect_failed3);
                            }
                            else {
                                errMsg = new JSONObject(rawData).getString("message");
                            }
                        }
                        catch (Exception e) {
                            errMsg = e.getMessage();
                        }
                    }
                }
                // Error code 1202 in the message forces a logout
                if(errMsg != null && errMsg.contains("1202")) {
                    performLogout(mContext, true);
                }

            }
            // Runs once for every reply, including a null responseData, which yields null data and
            // an empty message.
            mCallBack.handleResponse(mContext, data, errMsg);
        }
    }

    public void post() {

        // The body keys are OrderNO, PaymentNO, StartDate and mEndDate. Values are joined in as
        // they are, so a null field becomes the text null.
        String content = "{"+
                "\"OrderNO\":\""+mOrderNO+"\","+
                "\"PaymentNO\":\""+mPaymentNO+"\","+
                "\"StartDate\":\""+mStartDate+"\","+
                "\"mEndDate\":\""+mEndDate+"\""+
                "}";

        // Device's raw UTC offset as hours and minutes
        TimeZone tz = TimeZone.getDefault();
        // getRawOffset leaves out daylight saving. For +5:30 it gives 330 minutes, formatted as
        // 005 followed by 30, so the Offset header is 00530; -3:30 gives -210 minutes, which
        // becomes -03 followed by 30, or -0330.
        int offMinutes = tz.getRawOffset() / (1000*60);
        String offsetHours = String.format("%03d", offMinutes/60)+String.format("%02d", Math.abs(offMinutes%60));
        AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(mContext);
        List<RESTHeader> headers = new ArrayList<RESTHeader>();
        headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        headers.add(new RESTHeader("Offset", offsetHours));
        headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        headers.add(new RESTHeader("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext, "QPAY")));
        headers.add(new RESTHeader("AppType", "E"));
        // The encrypted body is sent together with the loading-text resource and the header list.
        super.postData(new CommonFunction().EncryptAES(content), mContext.getResources().getString(R.string.loading_data), headers);
    }
}
