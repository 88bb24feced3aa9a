/*
 * Posts the app name, platform, user id, app version, an optional device token and a browser-style
 * language to the InitAPP endpoint on the core base URL. It turns the JSON reply into one callback
 * with the account state, the server's app version and a set of Y/N flags. A CmpJson code of "0"
 * marks success and fills every value, while any other code passes only the server message. A
 * non-200 status, a null response or a parse error leaves every value at its default of false or
 * null.
 */
package com.syriza.cmp.restapi.home;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.CmpJson;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.restapi.RESTAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class API_InitAPP extends RESTAPI {
	private static final String API = "CampApp/InitAPP";
	
	private API_InitAPPCallBack mCallBack;
	
    private String mAppName;
    private String mAppPlatform;
    private String mUserId;
    private String mAppVersion;
    private String mDeviceToken;

	public API_InitAPP(Context context, String userId, String appPlatform, String appName, String appVersion, String deviceToken) {
		super(context, RESTAPI.getServiceURL_DEFAULT_SERVICE_URL1_CORE(context), API);
		this.mUserId = userId;
		this.mAppPlatform = appPlatform;
		this.mAppName = appName;
		this.mAppVersion = appVersion;
		this.mDeviceToken = deviceToken;
 	}

	public void setCallBack(API_InitAPPCallBack callBack) {
		mCallBack = callBack;
	}


	@Override
	public void onHandleResponse(Pair<Integer, String> response) {
		// With no callback set, the reply is ignored, and nothing is stored on the instance.
		if (mCallBack != null) {
            String message = null;
            boolean isSuccessful = false;
            boolean accountStatus = false; //true if Y
            String passwordModifyDate= null;
            String modifyDate = null; 
            String appVersion = null;
            boolean forcedUpdate = false;
            boolean hasDevice = false;
            boolean needResetPassword = false;
            String needResetPasswordMsg = null;
            boolean needModifyMobile = false;
            boolean passwordIsExpired = false;
            boolean needAcceptAgreement = false;
            boolean allowExtendPassword = false;
            String allowExtendPasswordMsg = null;
            
			// The defaults above are what the callback gets on a null response or a non-200
			// status: isSuccessful is false and message is null, just as after a parse error.
			if (response != null && response.first == HttpURLConnection.HTTP_OK) {
				try {
					CmpJson json = new CmpJson(response.second, "1");
					if (json.getCode().equals("0")) {
						JSONObject object = json.getData();
						// isSuccessful is set before the reads below; if a getString call throws,
						// the catch turns it back to false along with every other value.
						isSuccessful = true;
			            // AccountStatus, PasswordModifyDate, ModifyDate and AppVersion are
			            // required, since getString throws when any of them is missing. The rest
			            // are optional: optString returns an empty string for an absent key, so
			            // each flag is true only for an exact "Y", and "y" or "N" both give false.
			            accountStatus = "Y".equals(object.getString("AccountStatus"));
			            passwordModifyDate = object.getString("PasswordModifyDate");
			            modifyDate = object.getString("ModifyDate");
			            appVersion = object.getString("AppVersion");
			            forcedUpdate = "Y".equals(object.optString("ForcedUpdate"));
			            // With null as the fallback, a missing HasDevice gives null, which
			            // "Y".equals also treats as false, so the result matches the other flags.
			            hasDevice = "Y".equals(object.optString("HasDevice", null));
			            needResetPassword = "Y".equals(object.optString("NeedResetPassword"));
			            // On success the two message fields default to an empty string, but on an
			            // error code or an exception they stay null, so callers checking for no
			            // message must handle both.
			            needResetPasswordMsg = object.optString("NeedResetPasswordMsg", "");
			            needModifyMobile = "Y".equals(object.optString("NeedModifyMobile"));
			            passwordIsExpired = "Y".equals(object.optString("PasswordIsExpired"));
			            needAcceptAgreement = "Y".equals(object.optString("NeedAcceptAgreement"));
			            allowExtendPassword = "Y".equals(object.optString("AllowExtendPassword"));
			            allowExtendPasswordMsg = object.optString("AllowExtendPasswordMsg", "");
                    } else {
                        // Only a non-"0" code passes the server message on; all flags keep their
                        // defaults and isSuccessful stays false.
                        message = json.getMessage(); 
                    }

				} catch (Exception e) {
                    //discard any partially parsed values
                    isSuccessful = false;
                    message = null;
                    accountStatus = false;
                    passwordModifyDate = null;
                    modifyDate = null;
                    appVersion = null;
                    forcedUpdate = false;
                    hasDevice = false;
                    needResetPassword = false;
                    needResetPasswordMsg = null;
                    needModifyMobile = false;
                    passwordIsExpired = false;
                    needAcceptAgreement = false;
                    allowExtendPassword = false;
                    allowExtendPasswordMsg = null;
				}
			} 
			
			// The arguments follow the order of API_InitAPPCallBack, so any change here must match
			// that interface.
			mCallBack.handleResponse(mContext, isSuccessful, message, 
					accountStatus, passwordModifyDate, modifyDate, appVersion, forcedUpdate, 
					hasDevice, needResetPassword, needResetPasswordMsg, needModifyMobile, 
					passwordIsExpired, needAcceptAgreement, allowExtendPassword, allowExtendPasswordMsg);
		}
	}
	
	public void post() {
        ArrayList<RESTHeader> headers = new ArrayList<RESTHeader>();
        headers.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        headers.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        headers.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));

        ArrayList<Pair<String, String>> requestKeyValuePairs = new ArrayList<Pair<String, String>>();
        requestKeyValuePairs.add(new Pair<String, String>("appName", mAppName));
        requestKeyValuePairs.add(new Pair<String, String>("platform", mAppPlatform));
        requestKeyValuePairs.add(new Pair<String, String>("userId", mUserId));
        requestKeyValuePairs.add(new Pair<String, String>("appVersion", mAppVersion));
        // The token pair is left out entirely when no device token is known.
        if (mDeviceToken != null) {
            requestKeyValuePairs.add(new Pair<String, String>("token", mDeviceToken));
        }
        // The language is computed when the request is sent, not in the constructor.
        requestKeyValuePairs.add(new Pair<String, String>("language", CommonUtilities.getLanguageLikeBrowser()));
        
        super.postData(requestKeyValuePairs, null, headers);
	}

	/**
	 * This is the interface which will be called after the app initialization call returned
	 */
	public interface API_InitAPPCallBack {
		/**
		 * @param context passing back Context for when Interface Callback invoke
		 * @param isSuccessfull true if the call succeeded
		 * @param message error message
		 * @param accountStatus true if account status is Y
		 * @param passwordModifyDate passwordModifyDate
		 * @param modifyDate modifyDate
		 * @param appVersion appVersion
		 * @param forcedUpdate forcedUpdate
		 * @param hasDevice hasDevice
		 * @param needResetPassword needResetPassword
		 * @param needResetPasswordMsg needResetPasswordMsg
		 * @param needModifyMobile needModifyMobile
		 * @param passwordIsExpired passwordIsExpired
		 * @param needAcceptAgreement needAcceptAgreement
		 * @param allowExtendPassword allowExtendPassword
		 * @param allowExtendPasswordMsg allowExtendPasswordMsg
		 */
		public void handleResponse(Context context, boolean isSuccessfull, String message, 
				boolean accountStatus, String passwordModifyDate, String modifyDate, String appVersion, boolean forcedUpdate, 
				boolean hasDevice, boolean needResetPassword, String needResetPasswordMsg, boolean needModifyMobile, 
				boolean passwordIsExpired, boolean needAcceptAgreement, boolean allowExtendPassword, String allowExtendPasswordMsg);
	}
	
}
