/*
 * Fetches the deposit rules and hands them to a callback as a DepositRuleModel. post sends an
 * encrypted empty JSON object with auth, time-zone, language and device-ID headers.
 * onHandleResponse decrypts the reply and reads data when the code is 0, or a message otherwise.
 * It logs out on a 409 status or on a message containing 1202, and then calls the callback once.
 * Nothing is handled unless setCallBack was called first.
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
import com.taltario.camp.qpay.data.DepositRuleModel;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_Deposit_GetDepositRule extends RESTAPI {
    private static final String API = "Deposit/1001-0110001818/GetDepositRule";
    /**
     * Tracks 401 replies since the last 200 reply, so that only the first of a run is silently
     * absorbed.
     */
    int count = 0;
    private Context mContext;
    public interface API_Deposit_GetDepositRuleCallBack {
        void handleResponse(Context context, DepositRuleModel data, String message);
    }

    private API_Deposit_GetDepositRuleCallBack mCallBack;


    public API_Deposit_GetDepositRule(Context context, boolean isShowDialog) {
        super(context, API, isShowDialog);
        mContext = context;
    }

    public void setCallBack(API_Deposit_GetDepositRuleCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> responseData) {
        if(mCallBack != null) {
            DepositRuleModel data = null;
            String errMsg = "";
            if(responseData != null) {
                // A 200 reply resets the 401 counter before the body is decrypted and parsed.
                if(responseData.first == 200) {
                    count = 0;
                    String rawData = responseData.second;
                    CommonFunction comm = new CommonFunction();
                    rawData = comm.DecryptAES(rawData);
                    try {
                        if(new JSONObject(rawData).getInt("code") == 0) {
                            Gson gson = new Gson();
                            // fromJson reads only the data object, which is serialized back to
                            // text from the parsed JSON.
                            data = gson.fromJson(new JSONObject(rawData).getJSONObject("data").toString(), DepositRuleModel.class);

                        }
                        else {
                            errMsg = new JSONObject(rawData).getString("message");
                        }
                    }
                    catch (Exception e) {
                        // A null or malformed decrypted body ends here with null data. errMsg may
                        // itself become null if the exception has no message.
                        errMsg = e.getMessage();
                    }
                }
                else {
                    // On a first 401, count becomes 1 and the callback receives null data and an
                    // empty message; a repeated 401 is reported through the body's message
                    // instead.
                    if(401 == responseData.first && count == 0) {
                        count++;
                    }
                    else if(409 == responseData.first) {
                        // A 409 logs out without setting a message.
                        performLogout(mContext);
                    }
                    else {
                        try {
                            String rawData = responseData.second;
                            CommonFunction comm = new CommonFunction();
                            rawData = comm.DecryptAES(rawData);
                            // If DecryptAES gives null for an error reply, the connect-failed
                            // string resource becomes the message instead of a parse exception.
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
                    // This matches the digits anywhere in errMsg, including exception text. The
                    // callback below still runs after this logout.
                    performLogout(mContext, true);
                }

            }
            // Reached for every reply once a callback is set, even when responseData is null.
            mCallBack.handleResponse(mContext, data, errMsg);
        }
    }

    public void post() {

        // The request carries no fields: only an empty JSON object is encrypted and sent.
        String content = "{"+
                "}";

        // Device's raw UTC offset as hours and minutes
        TimeZone tz = TimeZone.getDefault();
        // For a raw offset of +8:00, offMinutes is 480, which formats as 008 followed by 00,
        // giving 00800.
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
        // The device ID comes from CommonFunction.getUniquePsuedoID. The deposit-log request sends
        // no such header.
        headers.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));
        headers.add(new RESTHeader("AppType", "E"));
        super.postData(new CommonFunction().EncryptAES(content), mContext.getResources().getString(R.string.loading_data), headers);
    }
}
