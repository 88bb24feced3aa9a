/*
 * Loads the signed-in user's profile and hands it to a callback as a UserDataModel. The
 * constructor keeps showDetail and an auth token. post sends them with the device ID, the app
 * version and an AutoLogin flag in an encrypted body, adding headers whose Authorization value
 * depends on whether a user token is stored. onHandleResponse differs from the other requests: it
 * detects 409 as a code inside a 200 reply, has no 1202 check, and wraps everything in an outer
 * catch that reports failures through the callback.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.UserTokenHelper;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.UserDataModel;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_GetUserProfile extends RESTAPI {
    private static final String API = "Account/1001-0110001818/GetUserProfile";
    /**
     * Counts consecutive 401 replies. A 200 reply resets it.
     */
    int count = 0;
    /**
     * mAuthToken goes into both the body and the AuthToken header; mShowDetail is sent as the
     * showDetail body field.
     */
    private String mAuthToken, mShowDetail;
    private String mAutoLogin;
    private String mRawContentToPost;
    private boolean mIsShowProcessDialog;
    private Context mContext;

    public interface API_GetUserProfileCallBack {
        void handleResponse(Context context, UserDataModel userDataModel, String message);
    }

    private API_GetUserProfileCallBack mCallBack;


    public API_GetUserProfile(Context context, String AutoLogin, String showDetail, String content, String authToken, boolean isShowDialog) {
        super(context, API, isShowDialog);
        mContext = context;
        mIsShowProcessDialog = isShowDialog;
        // AutoLogin is always sent as N, whatever the AutoLogin argument holds.
        mAutoLogin = "N";
        mRawContentToPost = content;
        mShowDetail = showDetail;
        mAuthToken = authToken;
    }

    public void setCallBack(API_GetUserProfileCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> responseData) {
        // Any exception escaping the handling below, including one thrown by the callback itself,
        // is caught by the outer catch.
        try {
            if (mCallBack != null) {
                UserDataModel userDataModel = null;
                String errMsg = "";
                if (responseData != null) {
                    if (responseData.first == 200) {
                        count = 0;
                        String rawData = responseData.second;
                        CommonFunction comm = new CommonFunction();
                        rawData = comm.DecryptAES(rawData);
                        try {
                            // A code of 0 inside a 200 reply is the only path that produces a
                            // non-null userDataModel.
                            if (new JSONObject(rawData).getInt("code") == 0) {
                                Gson gson = new Gson();
                                userDataModel = gson.fromJson(new JSONObject(rawData).getJSONObject("data").toString(), UserDataModel.class);
                                userDataModel.setPointSummaryCollection(userDataModel.getPointSummaryCollection());
                            } else {
                                // Here 409 comes as the JSON code inside a 200 reply rather than
                                // as the HTTP status. It logs out and leaves errMsg empty.
                                if (new JSONObject(rawData).getInt("code") == 409) {
                                    performLogout(mContext);
                                } else {
                                    errMsg = new JSONObject(rawData).getString("message");
                                }

                            }
                        } catch (Exception e) {
                            // Decrypt or parse failures, and a missing data object, put the
                            // exception message, possibly null, into errMsg.
                            errMsg = e.getMessage();
                        }
                    } else {
                        // The first 401 after a success gives null data and an empty message. This
                        // class has no HTTP 409 branch, so a 409 status is reported through its
                        // body's message like any other error.
                        if (401 == responseData.first && count == 0) {
                            count++;
                        } else {
                            try {
                                String rawData = responseData.second;
                                CommonFunction comm = new CommonFunction();
                                rawData = comm.DecryptAES(rawData);
                                if (rawData == null) {
                                    // A null decryption of the error body becomes the
                                    // connect-failed string resource.
                                    errMsg = mContext.getString(R.string.error_message_connect_failed3);
                                } else {
                                    errMsg = new JSONObject(rawData).getString("message");
                                }
                            } catch (Exception e) {
                                errMsg = e.getMessage();
                            }
                        }
                    }

                }
                // Reached once per reply when a callback is set, including a null responseData,
                // which gives null data and an empty message.
                mCallBack.handleResponse(mContext, userDataModel, errMsg);
            }
        } catch (Exception e) {
            // Reports null data and the exception message prefixed by ten > characters. If the
            // exception came from the callback, the callback is called a second time.
            mCallBack.handleResponse(mContext, null, ">>>>>>>>>>" + e.getMessage());
        }
    }

    public void post() {
        List<Pair<String, String>> lstString = new ArrayList<>();
        lstString.add(new Pair<String, String>("mobileDeviceID", Build.SERIAL));
        lstString.add(new Pair<String, String>("AutoLogin", mAutoLogin));
        String content = "";
        String mobileDeviceID = Build.SERIAL;
        // The device ID sent in the body and in the MobileDeviceID header is the value from
        // getUniquePsuedoID.
        mobileDeviceID = new CommonFunction().getUniquePsuedoID();
        // The version name is an empty string if the package lookup fails.
        String versionName = getVersionName(mContext);
        // The body keys are mobileDeviceID, AutoLogin, showDetail, AppVersion and AuthToken.
        // Values are concatenated as they are, so a null becomes the text null.
        content += "{\"mobileDeviceID\":\"" + mobileDeviceID + "\", \"AutoLogin\":\"" + mAutoLogin + "\", \"showDetail\":\""+mShowDetail+"\", \"AppVersion\":\"" + versionName + "\",\"AuthToken\":\"" +mAuthToken+"\"}";

        // Device's raw UTC offset as hours and minutes
        TimeZone tz = TimeZone.getDefault();
        // A raw offset of +1:00 gives 60 minutes, formatted as 001 followed by 00, so 00100.
        int offMinutes = tz.getRawOffset() / (1000 * 60);
        String offsetHours = String.format("%03d", offMinutes / 60) + String.format("%02d", Math.abs(offMinutes % 60));

        AppSharedSystemPreference appSharedSystemPreference2 = new AppSharedSystemPreference(mContext);
        List<RESTHeader> lstHeader = new ArrayList<RESTHeader>();
        lstHeader.add(new RESTHeader("x-api-key", getApiKey(mContext)));
        lstHeader.add(new RESTHeader("X-API-Authorize", "QPayKey"));
        lstHeader.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
        lstHeader.add(new RESTHeader("Offset", offsetHours));
        lstHeader.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
        // Without a stored user token the Authorization header is sent empty
        if (appSharedSystemPreference2.getUserToken() == null || appSharedSystemPreference2.getUserToken().isEmpty()) {
            lstHeader.add(new RESTHeader("Authorization", ""));
        } else {
            // With a stored token, the Bearer value comes from UserTokenHelper, not from the
            // preference value that was checked above.
            lstHeader.add(new RESTHeader("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext, "QPAY")));
        }
        // Logs only whether a token exists, not its value; an empty token still logs true.
        Log.d("ALEX-APIS", "has user token: " + (appSharedSystemPreference2.getUserToken() != null));
        lstHeader.add(new RESTHeader("MobileDeviceID", mobileDeviceID));
        // The auth token passed to the constructor is sent again as a header, next to its copy in
        // the body.
        lstHeader.add(new RESTHeader("AuthToken", mAuthToken));
        lstHeader.add(new RESTHeader("AppType", "E"));

        super.postData(new CommonFunction().EncryptAES(content), mContext.getResources().getString(R.string.loading_data), lstHeader);
    }

    /**
     * Reads the versionName of this app's own package through PackageManager. It returns an empty
     * string when the package is not found; otherwise it returns whatever versionName holds, which
     * may be null.
     */
    public String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
