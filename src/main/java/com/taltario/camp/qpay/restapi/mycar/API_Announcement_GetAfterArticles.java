/*
 * Sends an AES-encrypted JSON body of one date field plus the route's AuthToken, with the QPay
 * header set, and turns the encrypted reply into an article list or an error text for the
 * callback. post builds and sends the request; the reply comes back through onHandleResponse,
 * which decrypts it, reads "code", and may log out on a 409 or on 1202 in the message. The 401
 * counter is shared across replies on one instance. GetPreviousArticles reuses all of this through
 * the protected constructor, changing only the path and the date field name.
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
import com.taltario.camp.qpay.data.AnnouncementModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Fetches the articles newer than CreateDate (the stored after-date, "yyyy/MM/dd HH:mm:ss"),
 * newest first, including the ones modified or deleted since, which carry modifyOrDeletePost "M"
 * or "D".
 */
public class API_Announcement_GetAfterArticles extends RESTAPI {
    private static final String API = "Announcement/1001-0110001818/GetAfterArticles";

    private Context mContext;
    private API_Announcement_GetAfterArticlesCallBack mCallBack;
    /**
     * Counts 401 replies since the last 200 on this instance.
     */
    int count = 0;

    /**
     * The body field that carries the date, and its value.
     */
    private final String mDateField;
    private final String mDate;

    /**
     * Must be set before the reply is handled, since onHandleResponse drops the reply, logouts
     * included, while mCallBack is null.
     */
    public void setCallBack(API_Announcement_GetAfterArticlesCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * announcementModels is null on every failure; errorMessage is "" on success, on a 409 and on
     * a first 401.
     */
    public interface API_Announcement_GetAfterArticlesCallBack {
        void handleResponse(Context context, ArrayList<AnnouncementModel> announcementModels, String errorMessage);
    }

    public API_Announcement_GetAfterArticles(Context context, String CreateDate, boolean showLoading) {
        this(context, API, "CreateDate", CreateDate, showLoading);
    }

    /**
     * For GetPreviousArticles, which has the same request and reply under its own path and date
     * field.
     */
    protected API_Announcement_GetAfterArticles(Context context, String api, String dateField, String date, boolean showLoading) {
        super(context, api, showLoading);

        mContext = context;
        mDateField = dateField;
        mDate = date;
    }

    /**
     * Nothing runs without a callback. Every failure reaches the callback with a null list.
     */
    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if (mCallBack != null) {
            ArrayList<AnnouncementModel> result = null;
            String returnMessage = "";

            if (response != null) {
                if (response.first == 200) {
                    count = 0;
                    // If decryption yields null, the JSONObject parse below throws, and the catch
                    // reports the connect-failed string instead of the exception text.
                    String strAESPwd = new CommonFunction().DecryptAES(response.second);
                    try {
                        // A missing or non-integer "code" throws and ends in the catch with the
                        // parser's message.
                        int code = new JSONObject(strAESPwd).getInt("code");
                        // On code 0, "data" is the JSON array of articles.
                        if (code == 0) {
                            result = new Gson().fromJson(
                                    new JSONObject(strAESPwd).getJSONArray("data").toString(), new TypeToken<ArrayList<AnnouncementModel>>(){ }.getType());
                        } else {
                            returnMessage = new JSONObject(strAESPwd).getString("message");
                        }
                    } catch (Exception ex) {
                        returnMessage = strAESPwd == null ? mContext.getString(R.string.error_message_connect_failed3) : ex.getMessage();
                    }
                }
                else {
                    // The first 401 since the last 200 yields an empty message.
                    if (401 == response.first && count == 0) {
                        // count stays at 1 until a 200 resets it, so two 401 replies in a row give
                        // "" first and the server's decrypted message second.
                        count += 1;
                    }
                    else if (409 == response.first) {
                        // A 409 logs out and still reports "" with a null list.
                        performLogout(mContext);
                    }
                    else {
                        try {
                            String strAESPwd = new CommonFunction().DecryptAES(response.second);
                            if (strAESPwd == null) {
                                returnMessage = mContext.getString(R.string.error_message_connect_failed3);
                            } else {
                                returnMessage = new JSONObject(strAESPwd).getString("message");
                            }
                        } catch (Exception ex) {
                            returnMessage = ex.getMessage();
                        }
                    }
                }

                // Error code 1202 in the message forces a logout
                if (returnMessage.contains("1202")) {
                    performLogout(mContext, true);
                }
            }
            // Reached for a null response too, then with a null list and "".
            mCallBack.handleResponse(mContext, result, returnMessage);
        }
    }

    public void post() {
        AppSharedSystemPreference preference = new AppSharedSystemPreference(mContext);
        String CompanyCode = preference.getCompanyID();
        AppSharedRouteData mRouteData = new AppSharedRouteData(mContext.getApplicationContext(), CompanyCode);
        String AuthToken = mRouteData.getAuthToken();

        // Builds {"<dateField>":"<date>","AuthToken":"<token>"}; quote escapes the values, and
        // String.valueOf turns a null date or token into the text "null".
        String postJson = "{"
                + JSONObject.quote(mDateField) + ":" + JSONObject.quote(String.valueOf(mDate)) + ","
                + "\"AuthToken\":" + JSONObject.quote(String.valueOf(AuthToken)) + "}";

        //Timezone
        int TimeZone_offset = TimeZone.getDefault().getRawOffset();
        // UTC+8 is sent as "00800".
        int nHours = TimeZone_offset / (60 * 60 * 1000);
        int nMins = Math.abs(TimeZone_offset / (60 * 1000) % 60);
        String Timezone = String.format("%03d", nHours) + String.format("%02d", nMins);

        ArrayList<RESTHeader> headers = new ArrayList<>();
        headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        headers.add(new RESTHeader("Offset", Timezone));
        headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        headers.add(new RESTHeader("Authorization", "Bearer "+ UserTokenHelper.getUserToken(mContext, "QPAY")));
        // The AuthToken goes in both the body and this header.
        headers.add(new RESTHeader("AuthToken", AuthToken));
        headers.add(new RESTHeader("AppType", "E"));

        String loadingHint = mContext.getResources().getString(R.string.loading_data);
        //編碼
        String AES256Pwd = new CommonFunction().EncryptAES(postJson);

        // The encrypted string is the whole body handed to the base class with the loading text
        // and headers.
        super.postData(AES256Pwd, loadingHint, headers);
    }
}
