/*
 * Fetches the FAQ list and hands it to a callback as a FAQListModel. post looks up the company ID
 * and that company's route data, then sends an encrypted body holding only the route auth token.
 * The headers carry auth, time zone, language, device ID and the same auth token. onHandleResponse
 * decrypts the reply, returns data when the code is 0 or a message otherwise, logs out on a 409
 * status or a 1202 message, and calls the callback once when one is set.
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
import com.taltario.camp.qpay.data.FAQListModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_FAQ_FAQList extends RESTAPI {
    private static final String API = "FAQ/1001-0110001818/FAQList";
    /**
     * Counts 401 replies since the last 200 reply, which resets it to 0.
     */
    int count = 0;
    private Context mContext;
    public interface API_FAQ_FAQListCallBack {
        void handleResponse(Context context, FAQListModel data, String message);
    }

    private API_FAQ_FAQListCallBack mCallBack;


    public API_FAQ_FAQList(Context context, boolean isShowDialog) {
        super(context, API, isShowDialog);
        mContext = context;
    }

    public void setCallBack(API_FAQ_FAQListCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> responseData) {
        // If no callback was set by the time the reply arrives, the reply is dropped with no
        // logout.
        if(mCallBack != null) {
            FAQListModel data = null;
            String errMsg = "";
            if(responseData != null) {
                if(responseData.first == 200) {
                    count = 0;
                    String rawData = responseData.second;
                    CommonFunction comm = new CommonFunction();
                    rawData = comm.DecryptAES(rawData);
                    try {
                        // The JSON code, not the HTTP status alone, decides success: a 200 reply
                        // with a non-zero code yields the message field.
                        if(new JSONObject(rawData).getInt("code") == 0) {
                            Gson gson = new Gson();
                            // Gson needs FAQListModel to have a no-argument constructor, because
                            // one instance is created just to get its class.
                            data = gson.fromJson(new JSONObject(rawData).getJSONObject("data").toString(), new FAQListModel().getClass());

                        }
                        else {
                            errMsg = new JSONObject(rawData).getString("message");
                        }
                    }
                    catch (Exception e) {
                        // When the body cannot be decrypted or parsed, the exception message,
                        // which may be null, becomes errMsg.
                        errMsg = e.getMessage();
                    }
                }
                else {
                    // The first 401 after a success yields null data and an empty message. A
                    // second consecutive 401 goes on to read the error body.
                    if(401 == responseData.first && count == 0) {
                        count++;
                    }
                    else if(409 == responseData.first) {
                        // An HTTP 409 triggers a logout, with an empty message passed to the
                        // callback.
                        performLogout(mContext);
                    }
                    else {
                        try {
                            String rawData = responseData.second;
                            CommonFunction comm = new CommonFunction();
                            rawData = comm.DecryptAES(rawData);
                            if(rawData == null) {
                                // If the error body decrypts to null, the connect-failed string
                                // resource is used instead.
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
                    // The substring test fires on 1202 anywhere in the message, and the callback
                    // below still runs.
                    performLogout(mContext, true);
                }

            }
            // Called once per reply, with data non-null only on a 200 reply whose code is 0.
            mCallBack.handleResponse(mContext, data, errMsg);
        }
    }

    public void post() {
        // The company ID comes from the app's own preference class and picks the
        // AppSharedRouteData to read.
        String companyId  = new AppSharedSystemPreference(mContext).getCompanyID();
        AppSharedRouteData appSharedRouteData = new AppSharedRouteData(mContext.getApplicationContext(),companyId);
        // The only body field is AuthToken, taken from the route data.
        String content = "{"+
                "\"AuthToken\":\""+appSharedRouteData.getAuthToken()+"\""+
                "}";

        // Device's raw UTC offset as hours and minutes
        TimeZone tz = TimeZone.getDefault();
        // For +9:30, offMinutes is 570: 570/60 gives 009 and the remainder gives 30, so the header
        // value is 00930.
        int offMinutes = tz.getRawOffset() / (1000*60);
        String offsetHours = String.format("%03d", offMinutes/60)+String.format("%02d", Math.abs(offMinutes%60));
        com.syriza.cmp.library.AppSharedSystemPreference appSharedSystemPreference = new com.syriza.cmp.library.AppSharedSystemPreference(mContext);
        List<RESTHeader> headers = new ArrayList<RESTHeader>();
        headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        headers.add(new RESTHeader("Offset", offsetHours));
        headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        headers.add(new RESTHeader("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext, "QPAY")));
        headers.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));
        // The same route auth token is sent again as a header, next to the one in the body.
        headers.add(new RESTHeader("AuthToken", appSharedRouteData.getAuthToken()));
        headers.add(new RESTHeader("AppType", "E"));
        super.postData(new CommonFunction().EncryptAES(content), mContext.getResources().getString(R.string.loading_data), headers);
    }
}
