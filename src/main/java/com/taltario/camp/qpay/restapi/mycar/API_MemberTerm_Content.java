/*
 * Fetches the member terms content. post takes the auth token from the route data stored for the
 * current company, sends it encrypted in the body and as a header, and adds the shared identity,
 * locale and time-zone headers. onHandleResponse decrypts the reply; on code 0 it maps the "data"
 * object to a MemberTermModel, and otherwise it passes the server or exception message along. The
 * request and error handling match the Agree request, except that a model is returned instead of a
 * boolean, and handling happens only once a callback has been set.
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
import com.taltario.camp.qpay.data.MemberTermModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/*----------------------- 会员条款内容查询 -----------------------*/
public class API_MemberTerm_Content extends RESTAPI {
    private static final String API = "MemberTerm/1001-0110001818/Content";

    private Context mContext;
    private API_MemberTerm_ContentCallBack mCallBack;
    /**
     * The 401 counter is cleared by a 200 and lets one 401 return an empty message; later ones are
     * parsed as errors.
     */
    int count = 0;

    public void setCallBack(API_MemberTerm_ContentCallBack callBack) {
        mCallBack = callBack;
    }

    public interface API_MemberTerm_ContentCallBack {
        /**
         * The model is null unless a 200 reply had code 0 and a mappable "data" object.
         */
        void handleResponse(Context context, MemberTermModel messageModel, String status);
    }

    public API_MemberTerm_Content(Context context, boolean showLoading) {
        super(context, API, showLoading);

        mContext = context;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        // Without a callback the reply is dropped and no logout check runs.
        if (mCallBack != null) {
            MemberTermModel result = null;
            String returnMessage = "";

            if (response != null) {
                if (response.first == 200) {
                    count = 0;
                    JSONObject jsonObj = null;

                    String strAESPwd = new CommonFunction().DecryptAES(response.second);
                    try {
                        // The decrypted text is parsed again for each field read. A missing
                        // "code", "data" or "message" throws, and the exception text becomes the
                        // message.
                        int code = new JSONObject(strAESPwd).getInt("code");
                        if (code == 0) {
                            jsonObj = new JSONObject(strAESPwd).getJSONObject("data");
                            // Gson maps the "data" object after it is re-serialized to a string.
                            result = new Gson().fromJson(jsonObj.toString(), MemberTermModel.class);
                        } else {
                            returnMessage = new JSONObject(strAESPwd).getString("message");
                        }
                    } catch (Exception ex) {
                        returnMessage = ex.getMessage();
                    }
                }
                else {
                    // A repeated 401 is not counted again and goes to the generic error branch.
                    if (401 == response.first && count == 0) {
                        count += 1;
                    }
                    else if (409 == response.first) {
                        // A 409 logs out, and the callback still gets a null model and an empty
                        // message.
                        performLogout(mContext);
                    }
                    else {
                        try {
                            String strAESPwd = new CommonFunction().DecryptAES(response.second);
                            if (strAESPwd == null) {
                                // A null decryption result is reported as the localized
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

                // This runs on every non-null reply, so "1202" anywhere in the message or
                // exception text forces the flagged logout.
                if (returnMessage != null && returnMessage.contains("1202")) {
                    performLogout(mContext, true);
                }
            }
            mCallBack.handleResponse(mContext, result, returnMessage);
        }
    }


    public void post() {
        AppSharedSystemPreference preference = new AppSharedSystemPreference(mContext);
        String CompanyCode = preference.getCompanyID();
        // Route data is keyed by company ID and built on the application context.
        AppSharedRouteData mRouteData = new AppSharedRouteData(mContext.getApplicationContext(), CompanyCode);
        String UniquePsuedoID = new CommonFunction().getUniquePsuedoID();
        String AuthToken = mRouteData.getAuthToken();

        String postJson = "{"
                + "\"AuthToken\":\"" + AuthToken + "\"}";

        //Timezone
        int TimeZone_offset = TimeZone.getDefault().getRawOffset();
        // The raw offset ignores daylight saving. UTC-5 (-18,000,000 ms) gives -5 hours.
        int nHours = TimeZone_offset / (60 * 60 * 1000);
        int nMins = Math.abs(TimeZone_offset / (60 * 1000) % 60);
        // UTC-5 formats as "-0500" and UTC+8 as "00800".
        String Timezone = String.format("%03d", nHours) + String.format("%02d", nMins);

        new com.syriza.cmp.library.AppSharedSystemPreference(mContext);

        ArrayList<RESTHeader> headers = new ArrayList<>();
        headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        headers.add(new RESTHeader("Offset", Timezone));
        headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        headers.add(new RESTHeader("Authorization", "Bearer "+ UserTokenHelper.getUserToken(mContext, "QPAY")));
        headers.add(new RESTHeader("MobileDeviceID", UniquePsuedoID));

        // This header carries the same stored token as the body field.
        headers.add(new RESTHeader("AuthToken", AuthToken));
        headers.add(new RESTHeader("AppType", "E"));

        String loadingHint = mContext.getResources().getString(R.string.loading_data);
        //编码
        String AES256Pwd = new CommonFunction().EncryptAES(postJson);

        // The encrypted token payload is posted with the loading-data hint.
        super.postData(AES256Pwd, loadingHint, headers);
    }
}
