/*
 * Fetches a single FAQ entry by its id and hands it to a callback as a FaqCollectionModel. post
 * reads the company ID from the app's own preference class and opens the route data for that
 * company. It then sends the id and the route auth token in an encrypted body, with the same token
 * repeated as a header. onHandleResponse decrypts the reply, takes data when the code is 0 or a
 * message otherwise, handles 401, 409 and 1202 cases, and calls the callback once if one was set.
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
import com.taltario.camp.qpay.data.FaqCollectionModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_FAQ_FAQDetail extends RESTAPI {
    private static final String API = "FAQ/1001-0110001818/FAQDetail";
    /**
     * Counts consecutive 401 replies. It is reset to 0 on any 200 reply.
     */
    int count = 0;
    private Context mContext;
    /**
     * The entry identifier, sent as the id field of the body.
     */
    private String mId;
    public interface API_FAQ_FAQDetailCallBack {
        void handleResponse(Context context, FaqCollectionModel data, String message);
    }

    private API_FAQ_FAQDetailCallBack mCallBack;


    public API_FAQ_FAQDetail(Context context, String Id, boolean isShowDialog) {
        super(context, API, isShowDialog);
        mContext = context;
        mId = Id;
    }

    public void setCallBack(API_FAQ_FAQDetailCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> responseData) {
        if(mCallBack != null) {
            FaqCollectionModel data = null;
            String errMsg = "";
            if(responseData != null) {
                if(responseData.first == 200) {
                    count = 0;
                    String rawData = responseData.second;
                    CommonFunction comm = new CommonFunction();
                    rawData = comm.DecryptAES(rawData);
                    try {
                        // Success needs both a 200 status and a code of 0 inside the decrypted
                        // JSON.
                        if(new JSONObject(rawData).getInt("code") == 0) {
                            Gson gson = new Gson();
                            // new FaqCollectionModel().getClass() requires a no-argument
                            // constructor and creates an instance only to name the class for Gson.
                            data = gson.fromJson(new JSONObject(rawData).getJSONObject("data").toString(), new FaqCollectionModel().getClass());

                        }
                        else {
                            errMsg = new JSONObject(rawData).getString("message");
                        }
                    }
                    catch (Exception e) {
                        // A parse or decrypt failure leaves data null, and the exception text,
                        // possibly null, is passed on as the message.
                        errMsg = e.getMessage();
                    }
                }
                else {
                    // On the first 401 after a success, the callback gets null data and an empty
                    // message. Any later 401 in a row reads the error body instead.
                    if(401 == responseData.first && count == 0) {
                        count++;
                    }
                    else if(409 == responseData.first) {
                        // A 409 logs out, and the callback still receives null data with an empty
                        // message.
                        performLogout(mContext);
                    }
                    else {
                        try {
                            String rawData = responseData.second;
                            CommonFunction comm = new CommonFunction();
                            rawData = comm.DecryptAES(rawData);
                            if(rawData == null) {
                                // A null result from decrypting an error body becomes the
                                // connect-failed string resource.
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
                    // Any errMsg containing 1202, including exception text, logs out with the
                    // extra true argument. The callback is still called afterwards.
                    performLogout(mContext, true);
                }

            }
            mCallBack.handleResponse(mContext, data, errMsg);
        }
    }

    public void post() {

        // This AppSharedSystemPreference is the app's own library class, not the syriza class
        // created further down. Its company ID selects which route data is read.
        String companyId  = new AppSharedSystemPreference(mContext).getCompanyID();
        // Route data is opened with the application context and the company ID. Its auth token is
        // read twice, once for the body and once for the AuthToken header.
        AppSharedRouteData appSharedRouteData = new AppSharedRouteData(mContext.getApplicationContext(),companyId);
        // The body keys are id and AuthToken. Values are concatenated as they are, so a null
        // becomes the text null.
        String content = "{"+
                "\"id\":\""+mId+"\","+
                "\"AuthToken\":\""+appSharedRouteData.getAuthToken()+"\""+
                "}";
        // Device's raw UTC offset as hours and minutes
        TimeZone tz = TimeZone.getDefault();
        // A raw offset of -5:00 is -300 minutes; -300/60 formats as -05 and the remainder as 00,
        // giving -0500.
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
        // The route auth token travels both here and in the encrypted body.
        headers.add(new RESTHeader("AuthToken", appSharedRouteData.getAuthToken()));
        headers.add(new RESTHeader("AppType", "E"));
        super.postData(new CommonFunction().EncryptAES(content), mContext.getResources().getString(R.string.loading_data), headers);
    }
}
