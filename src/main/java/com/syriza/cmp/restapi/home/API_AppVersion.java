/*
 * Asks the server for the app's current version with a GET request. The request goes to the core
 * base URL plus a fixed path, with the app name appended. The JSON reply is parsed, and the
 * version string and a forced-update flag are passed to a registered callback. Callers set the
 * callback with setCallBack before calling get. The response override does nothing when no
 * callback is set.
 */
package com.syriza.cmp.restapi.home;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.R;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.AppTrackerHelper;
import com.syriza.cmp.restapi.RESTAPI;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class API_AppVersion extends RESTAPI {
	private final static String TAG = "API_AppVersion";

	private Context mContext;
	
	private static final String API = "CAMPApp/AppVersion?platform=2&ID=";
	private static final String PARA_APPVERSION = "AppVersion";

	private String mAppName;
	private String mSERVICE_URL;
	private API_AppVersionCallBack mCallBack;


	public API_AppVersion(Context context, String appName) {
		super(context, getServiceURL_DEFAULT_SERVICE_URL1_CORE(context), API);

		mContext = context;
		mAppName = appName;
		
		// Full request URL, with the app name placed after the trailing ID= parameter; an app name
		// of "abc" makes the URL end in "&ID=abc". Both get overloads send to this URL.
		mSERVICE_URL = getServiceURL_DEFAULT_SERVICE_URL1_CORE(context) + API + mAppName;
	}

	public void setCallBack(API_AppVersionCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public void onHandleResponse(Pair<Integer, String> response) {
		if (mCallBack != null) {
			String needUpgradeVersion = null;
			boolean forcedUpdate = false;
			// A null response or any non-200 status skips parsing, so the callback gets a null
			// version and false.
			if (response != null && response.first == HttpURLConnection.HTTP_OK) {
				try {
					JSONObject json = new JSONObject(response.second);
					// getString throws if AppVersion is missing, which jumps to the catch with the
					// version still null. ForcedUpdate is optional: optString yields an empty
					// string when it is absent, so only an exact "Y" sets the flag.
					needUpgradeVersion = json.getString(PARA_APPVERSION);
					forcedUpdate = "Y".equals(json.optString("ForcedUpdate"));
				} catch (Exception e) {
			        Log.e(TAG, e.getLocalizedMessage(), e);

			        //report it to the error tracker
			    	AppSharedSystemPreference sharedPreference = new AppSharedSystemPreference(mContext);
			    	String userId = sharedPreference.getCurrentUser();
					AppTrackerHelper.recordErrorLow(mContext, userId, "checkUpdate, Fail to parse content, ex:" + e.getMessage() + ", content:" + response.second);
				}
			} 
			// Runs once per response on success and failure alike; a null version is how callers
			// see that the check failed.
			mCallBack.handleResponse(mContext, needUpgradeVersion, forcedUpdate);
		}
	}
	
	public void get() {
        super.getDataForURL(mSERVICE_URL, null, null);
    }

	public void get(boolean showProgressDialog) {
		String progressMessage = null;
		
		if (showProgressDialog) {
			// The message is loaded only when a dialog is wanted; otherwise null is passed, as in
			// the no-argument get.
			progressMessage = mContext.getString(R.string.process_message_check);
		}
        super.getDataForURL(mSERVICE_URL, progressMessage, null);
        
	}

	/**
	 * This is the interface which will be called after the app version was checked
	 */
	public interface API_AppVersionCallBack {
		/**
		 * @param context
		 * @param showVersion app version returned by server, null if failed
		 * @param forcedUpdate 
		 */
		public void handleResponse(Context context, String showVersion, boolean forcedUpdate);
	}
}
