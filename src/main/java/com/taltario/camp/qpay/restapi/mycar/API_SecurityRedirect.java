/*
 * Asks a security endpoint, using a bearer token and an API key header, whether the user must be
 * redirected, and reports the redirect URL, its type, the days left before the password expires
 * and a message. It extends a different RESTAPI base that takes a base address, and posts the user
 * id and language with custom headers. onHandleResponse funnels outcomes into one callback, using
 * false, empty strings and -1 as failure values, but a 200 reply with code 409 and a null response
 * produce no callback. A counter makes the first 401 since the last 200 report quietly with an
 * empty message.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.restapi.RESTAPI;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class API_SecurityRedirect extends RESTAPI
{
    public interface API_SecurityRedirectCallBack
    {
        /**
         * Despite its name, passwordExpiredDate carries whole days left: 0 once past, -1 when
         * unknown.
         */
        void handleResponse(Context context, Boolean needRedirect, String redirectUrl, String redirectType,long passwordExpiredDate, String message);
    }

    // ==================================================================================

    private static final String API = "CampApp/SecurityRedirect";
    private static final String PARA_USERID = "UserId";
    private static final String PARA_LANGUAGE = "Language";

    /**
     * The user id is set once in the constructor and sent as the UserId parameter.
     */
    private String mUserID;
    /**
     * Sent with every request; nothing in this class changes it.
     */
    private String mLanguage = "zh-tw";

    private Context mContext;
    private API_SecurityRedirectCallBack mCallBack;

    public API_SecurityRedirect(Context context, String userId, boolean showLoading)
    {
        // This base class takes the base address and the endpoint path as separate arguments.
        super(context, "https://api.backend.example/mobileapi/api/", API, showLoading);
        mContext = context;
        mUserID = userId;
    }

    public void setCallBack(API_SecurityRedirectCallBack callBack)
    {
        mCallBack = callBack;
    }

    /**
     * Counts 401 replies since the last 200: at 0 the next 401 is reported with an empty message,
     * at 1 later 401s go through the decrypt path.
     */
    int count = 0;

    @Override
    public void onHandleResponse(Pair<Integer, String> response)
    {
        try{

            if(mCallBack != null)
            {
                if(response != null)
                {
                    if(response.first == 200)
                    {
                        // Any 200 reply re-arms the quiet first-401 handling.
                        count = 0;
                        String jsonStr = response.second;
                        try{
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            // A missing or non-numeric code throws here, and the inner catch
                            // reports the exception's message.
                            int code = jsonObject.getInt("code");

                            // On a 200 response code 0 reports the data; any other code except 409 reports an error.
                            if (code == 0)
                            {
                                Gson gson = new Gson();

                                // The same body is parsed again to reach the data object; each of
                                // its five fields must be present or the inner catch runs.
                                JSONObject _json = new JSONObject(jsonStr).getJSONObject("data");
                                String redirectUrl = _json.getString("RedirectUrl");
                                String message = _json.getString("Message");
                                Boolean needRedirectUrl = _json.getBoolean("NeedRedirect");
                                String redirectType = _json.getString("RedirectType");
                                String passwordEpiredDate = _json.getString("PasswordExpiredDate");

                                // days until the password expires, -1 if unknown
                                long daysBetween = -1;
                                // An empty date string leaves the day count at -1.
                                if (!TextUtils.isEmpty(passwordEpiredDate)) {
                                    try {
                                        // The date is parsed with this pattern in the device's
                                        // default time zone.
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date nowDate = Calendar.getInstance().getTime();
                                        Date epiredDate = dateFormat.parse(passwordEpiredDate);
                                        long diff = epiredDate.getTime() - nowDate.getTime();
                                        // TimeUnit truncates toward zero, so 36 hours left gives 1
                                        // day and 20 hours gives 0; a past date is clamped to 0,
                                        // and a parse failure leaves -1.
                                        daysBetween = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                        if (daysBetween < 0)
                                            daysBetween = 0;

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                mCallBack.handleResponse(
                                        mContext,
                                        needRedirectUrl,
                                        redirectUrl,
                                        redirectType,
                                        daysBetween,
                                        message);
                            }
                            else if(new JSONObject(jsonStr).getInt("code") != 409)
                            {
                                String errMessage = mContext.getString(R.string.error_message_connect_failed3);
                                mCallBack.handleResponse(mContext, false, "", "", -1, errMessage);
                            }
                        }
                        catch(Exception ex)
                        {
                            mCallBack.handleResponse(mContext, false, "", "", -1, ex.getMessage());
                        }
                    }
                    else
                    {
                        String errMesssage;
                        // The first 401 since the last 200 sends an empty message and returns;
                        // count then stays 1 until a 200 resets it.
                        if(401 == response.first)
                        {
                            if(count == 0){
                                count++;
                                mCallBack.handleResponse(mContext, false, "", "",-1, "");
                                return;
                            }
                        }

                        try{
                            // The decrypted text only picks the message: a non-null result gives
                            // message 5 for 401 or 6 for other statuses, while null gives message
                            // 3.
                            String errorDecrypt = new CommonFunction().DecryptAES(response.second);
                            errMesssage = errorDecrypt != null ?
                                    (401 == response.first ?
                                            mContext.getString(R.string.error_message_connect_failed5) : mContext.getString(R.string.error_message_connect_failed6))
                                    : mContext.getString(R.string.error_message_connect_failed3);
                        }catch (Exception ex){
                            // The exception's own message is passed on and may be null.
                            errMesssage = ex.getMessage();
                        }
                        mCallBack.handleResponse(mContext, false, "", "",-1, errMesssage);
                    }
                }
            }
        }catch (Exception ex){
            // Any exception not caught above is reported with its message and the usual failure
            // values.
            mCallBack.handleResponse(mContext, false, "", "", -1, ex.getMessage());
        }
    }

    public void post()
    {
        ArrayList<Pair<String, Object>> paras = new ArrayList<>();
        ArrayList<RESTHeader> header = new ArrayList<>();
        // The stored token for "CAMP" becomes the bearer credential in the Authorization header.
        String tokenKey = UserTokenHelper.getUserToken(mContext, "CAMP");
        // The key header is sent with every request, next to the bearer token.
        header.add(new RESTHeader("x-api-key", "YOUR_API_KEY"));
        header.add(new RESTHeader("Authorization", "Bearer " + tokenKey));

        ArrayList<Pair<String, Object>> afterEncryptPara = null;
        // afterEncryptPara refers to the same list as paras, so the user id and language added
        // next are part of what is posted.
        afterEncryptPara = paras;
        paras.add(new Pair<>(PARA_USERID, mUserID));
        paras.add(new Pair<>(PARA_LANGUAGE, mLanguage));

        // This postData overload takes the parameters and headers, with no loading text.
        super.postData(afterEncryptPara, header);
    }
}
