/*
 * Registers a device token with the server by posting the user id, old and new tokens, platform,
 * app name, service id and app version, then reports one boolean to a callback. A non-200 reply
 * makes a new instance with the attempt count raised by one. That instance copies the
 * invalid-platform list and the callback and posts again, so only the last attempt in the chain
 * calls back. A 200 reply is read as a boolean body, and an empty body counts as success.
 */
package com.syriza.cmp.restapi.home;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.library.QLog;
import com.syriza.cmp.restapi.RESTAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class API_RegisterDevice extends RESTAPI {
	private final static String TAG = "API_RegisterDevice";

    public static final String API = "CampApp/RegisterService";

 	private Context mContext;
	private API_RegisterDeviceCallBack mCallBack;
	
    private String mCampUserId;
    private String mOldDeviceToken;
    private String mNewDeviceToken;
	private String mAppPlatform;
	private String mServiceId;
	private String mInvalidTokenAppPlatforms;
	/**
	 * The attempt number of this request, which is logged and compared with MAX_ATTEMPTS to decide
	 * whether a failed reply is retried.
	 */
	private int mCount;
	private String mAppName;
	
	private String mAppVersion;
	
	private final static String PARA_USERID = "UserId";
	private final static String PARA_OLDDEVICETOKEN = "OldDeviceToken";
	private final static String PARA_NEWDEVICETOKEN = "NewDeviceToken";
	private final static String PARA_APPPLATFORM = "AppPlatform";
	private final static String PARA_APPNAME = "AppName";
	private final static String PARA_SERVICEID = "ServiceId";
	private final static String PARA_APPVERSION = "AppVersion";
	private final static String PARA_INVALIDTOKEN_APPPLATFORMS = "InvalidToken_AppPlatforms";

	/**
	 * Retries stop once mCount reaches this value. Starting at 1, a chain makes at most three
	 * requests (1, 2, 3) before the callback gets false; starting at 0, it makes four.
	 */
	private static final int MAX_ATTEMPTS = 3;

	/**
	 * Constructor
	 * @param context Context
	 */
	public API_RegisterDevice(Context context, String appPlatform, String serviceId, String campUserId, String oldDeviceToken, String newDeviceToken, int count) {
		// Uses the package name as the app name.
		this(context, appPlatform, serviceId, context.getPackageName(), campUserId, oldDeviceToken, newDeviceToken, count);
	}

	/**
	 * Constructor
	 * @param context Context
	 */
	public API_RegisterDevice(Context context, String appPlatform, String serviceId, String appName, String campUserId, String oldDeviceToken, String newDeviceToken, int count) {
		super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API);

		// Every attempt, retries included, gets this 60-second socket timeout because retries are
		// built through this constructor.
		super.setSocketTimeout(60000); //60 seconds
        
		mContext = context;
		this.mCampUserId = campUserId;
		this.mOldDeviceToken = oldDeviceToken;
		this.mNewDeviceToken = newDeviceToken;
		this.mCount = count;
		this.mAppPlatform = appPlatform;
		this.mServiceId = serviceId;
		this.mAppName = appName;
		
		// The app version is read at construction, so each retry reads it again rather than
		// copying it.
		mAppVersion = CommonUtilities.getAPPVersion(mContext);
	}

	/**
	 * Set the app platforms whose device tokens are invalid
	 * @param invalidTokenAppPlatforms
	 */
	public void setInvalidTokenAppPlatforms(String invalidTokenAppPlatforms) {
		mInvalidTokenAppPlatforms = invalidTokenAppPlatforms;
	}
	

    public void setCallBack(API_RegisterDeviceCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
	public void onHandleResponse(Pair<Integer, String> response) {
	   	if (mCallBack != null) {
		    boolean isSuccessfull = false;
	    	// A null response is neither retried nor counted as success, so the callback gets
	    	// false.
	    	if (response != null) {
	    		if (response.first == HttpURLConnection.HTTP_OK) {
	    			QLog.i(TAG, "Attempt #" + mCount + " to register app server successfully!");
					try {
						if (response.second != null && response.second.length() > 0) {
							// A non-empty body is converted by stringToBool; if that throws, the
							// exception is logged and the result stays false.
							isSuccessfull = CommonUtilities.stringToBool(response.second);
						} else {
							isSuccessfull = true; //response code 200 with an empty body is treated as OK
						}
					} catch (Exception e) {
						Log.e(TAG, e.getLocalizedMessage(), e);
					}
	    		} else {
					if (mCount < MAX_ATTEMPTS) {
						Log.i(TAG, "Attempt #" + mCount + " to register app server failed, retry!: " + String.valueOf(response.first));

						// ++mCount also raises this instance's count before passing it, so the new
						// task carries the next attempt number; a failing attempt 2 creates
						// attempt 3.
						API_RegisterDevice task = new API_RegisterDevice(mContext, mAppPlatform, mServiceId, mAppName, mCampUserId, mOldDeviceToken, mNewDeviceToken, ++mCount);
						task.setInvalidTokenAppPlatforms(mInvalidTokenAppPlatforms);
						task.setCallBack(mCallBack);
						task.post();
						return; //line will not call callback
					}
	    		}
	    	} 
	    	// Reached on success, on a null response or on the last failed attempt, so a chain of
	    	// retries calls back only once.
	    	mCallBack.handleResponse(mContext, isSuccessfull);
	   	}
	}
	
	/**
	 * Call API to register the device
	 */
    public void post() {
        ArrayList<RESTHeader> headers = new ArrayList<RESTHeader>();
        headers.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        headers.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        headers.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));

        ArrayList<Pair<String, String>> requestKeyValuePairs = new ArrayList<Pair<String, String>>();
        requestKeyValuePairs.add(new Pair<String, String>(PARA_USERID, mCampUserId));
        requestKeyValuePairs.add(new Pair<String, String>(PARA_OLDDEVICETOKEN, mOldDeviceToken));
        requestKeyValuePairs.add(new Pair<String, String>(PARA_NEWDEVICETOKEN, mNewDeviceToken));
        requestKeyValuePairs.add(new Pair<String, String>(PARA_APPPLATFORM, mAppPlatform));
        requestKeyValuePairs.add(new Pair<String, String>(PARA_APPNAME, mAppName));
        requestKeyValuePairs.add(new Pair<String, String>(PARA_SERVICEID, mServiceId));
        requestKeyValuePairs.add(new Pair<String, String>(PARA_APPVERSION, mAppVersion));
        
        // The invalid-platform pair is sent only when setInvalidTokenAppPlatforms was given a
        // non-null value; retries keep it because onHandleResponse copies it to the new task.
        if (mInvalidTokenAppPlatforms != null) {
            requestKeyValuePairs.add(new Pair<String, String>(PARA_INVALIDTOKEN_APPPLATFORMS, mInvalidTokenAppPlatforms));
        }

        super.postData(requestKeyValuePairs, null, headers);
	}
    

	/**
	 * This is the interface which will be called after device registered to server
	 */
	public interface API_RegisterDeviceCallBack {
		/**
		 * @param context passing back Context for when Interface Callback invoke
		 * @param isRegistered true, register to server is successful
		 */
		public void handleResponse(Context context, boolean isRegistered);
	}

}
