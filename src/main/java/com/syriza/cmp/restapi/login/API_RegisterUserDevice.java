package com.syriza.cmp.restapi.login;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.syriza.cmp.data.CmpJson;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.restapi.RESTAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class API_RegisterUserDevice extends RESTAPI {

	private String mUserId;			// 帳號登入ID
	private String mAppPlatform;	// The device OS version. Ex: Android 4.3, Windows phone 8.1, iOS 9
	private String mAppName;		// App name of user's device
	private String mDeviceModel;	// Device model, aka. Samsung Note 4
	private int mRegisterType;		// Authentication type
	private String mDeviceUId;		// Google, FB auth string
	private String mCode;			// a. Google, FB, phone (aka. Authorization code) / b. email (aka.captcha)
	
	private API_RegisterUserDeviceRegisterType1CallBack mCallBack1;
	private API_RegisterUserDeviceRegisterType2CallBack mCallBack2;
	
	private static final String API = "CampApp/RegisterUserDevice";
		
	public API_RegisterUserDevice(Context context, String userId, int registerType, String appName, String appPlatform)
	{
		super(context,  getServiceURL_DEFAULT_SERVICE_URL1(context), API);
		
		mUserId = userId;
		mRegisterType = registerType; // b. email (aka.captcha)
		mAppName = appName;
		mAppPlatform = appPlatform;
		mDeviceModel = Build.MODEL;
	}
	
	public API_RegisterUserDevice(Context context, String userId, int registerType, String deviceUId, String code, String appName, String appPlatform)
	{
		super(context,  getServiceURL_DEFAULT_SERVICE_URL1(context), API);
		
		mUserId = userId;
		mRegisterType = registerType; // a. Google, FB, phone (aka. Authorization code)
		mDeviceUId = deviceUId;
		mCode = code;
		mAppName = appName;
		mAppPlatform = appPlatform;
		mDeviceModel = Build.MODEL;
	}

	// RegisterType : 1
	/**
	 * Typpe:1, Check whether the email is total, mobile is used
	 */
	public interface API_RegisterUserDeviceRegisterType1CallBack {
		// boolean, 回傳是否成功
		// string, 回傳錯誤訊息
		// string, 回傳註冊發送通知方式 (None、Email、SMS)
		// string, 回傳電郵
		// string, 回傳手機號碼
		public void handleResponse(boolean isSuccess, String errMsg, String noticeType, String email, String mobile);		
	}
	
	public void setCallBack(API_RegisterUserDeviceRegisterType1CallBack callback) {
		mCallBack1 = callback;
	}
	
	// RegisterType : 2
	/**
	 * Typpe:2, Check this device is registered or not
	 * @param callback
	 */
	public void setCallBack(API_RegisterUserDeviceRegisterType2CallBack callback) {
		mCallBack2 = callback;
	}
	
	public interface API_RegisterUserDeviceRegisterType2CallBack {
		// boolean, 回傳是否成功
		// string, 回傳錯誤訊息
		// string, 回傳裝置唯一標識碼
		public void handleResponse(boolean isSuccess, String errMsg, String deviceUId);
	}

	// 由 Parent 執行
	@Override
	public void onHandleResponse(Pair<Integer, String> reponseResult) {
		if (mRegisterType == 1) {		// Type:1, Check whether the email is total, mobile is used
			if (mCallBack1 != null) {
				boolean isSuccess = false;
				String errMsg = "";
				String noticeType = "";
				String email = "";
				String mobile = "";
				
				if (reponseResult != null && reponseResult.first.intValue() == HttpURLConnection.HTTP_OK)	{	// 成功
					try {
						CmpJson result = new CmpJson(reponseResult.second, "1");
						if (result.getCode().equals("0")) {
							JSONObject res = result.getData();
							
							isSuccess = res.getBoolean("Success");
							
							try {
								noticeType = res.optString("NoticeType");
								email 		= res.optString("Email");
								mobile 		= res.optString("Mobile");
								errMsg 		= res.optString("Message");
							} catch (Exception e) {
								
							}
						}
						else {
							String msg = result.getMessage();
							if (msg != null) {
								errMsg = msg;
							}
						}
					} catch (Exception e) {
						errMsg = e.toString();
					}
				} 
				
				mCallBack1.handleResponse(isSuccess, errMsg, noticeType, email, mobile);
			}
		} else if (mRegisterType == 2) { // Type:2, Check this device is registered or not
			if (mCallBack2 != null ) {
				boolean isSuccess = false;
				String errMsg = "";
				String deviceUId = "";
				
				if (reponseResult != null && reponseResult.first.intValue() == HttpURLConnection.HTTP_OK)	{	// 成功
					try {
						CmpJson result = new CmpJson(reponseResult.second, "1");
						if (result.getCode().equals("0")) {
							JSONObject res = result.getData();
							
							isSuccess = true;
							deviceUId = res.getString("DeviceUId");							
						}
						else {
							String msg = result.getMessage();
							if (msg != null) {
								errMsg = msg;
							}
						}
					} catch (Exception e) {
						errMsg = e.toString();
					}
				} 
				
				mCallBack2.handleResponse(isSuccess, errMsg, deviceUId);
			}
		}
	}
	
	// Type 1,2
	// Type 2 要另外傳送 DeviceUId 與 Code
	public void post()
	{

	    ArrayList<RESTHeader> requestProperties = new ArrayList<RESTHeader>();
	    RESTHeader restHeader = new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext));
	    requestProperties.add(restHeader);
	    RESTHeader restHeader1 = new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext));
	    requestProperties.add(restHeader1);
	    RESTHeader restHeader2 = new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext));
	    requestProperties.add(restHeader2);
		
	    ArrayList<Pair<String, Object>> bodyArrayList = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> v1 = new Pair<String, Object>("UserId", mUserId);
		bodyArrayList.add(v1);
		Pair<String, Object> v2 = new Pair<String, Object>("AppPlatform", mAppPlatform);
		bodyArrayList.add(v2);
		Pair<String, Object> v3 = new Pair<String, Object>("AppName", mAppName);
		bodyArrayList.add(v3);
		Pair<String, Object> v4 = new Pair<String, Object>("DeviceModel", mDeviceModel);
		bodyArrayList.add(v4);
		Pair<String, Object> v5 = new Pair<String, Object>("RegisterType", mRegisterType);
		bodyArrayList.add(v5);
		if (mRegisterType == 2) {	// a. Google, FB, phone (aka. Authorization code) 等去驗證Mail或Mobile
			Pair<String, Object> v6 = new Pair<String, Object>("DeviceUId", mDeviceUId);
			bodyArrayList.add(v6);
			Pair<String, Object> v7 = new Pair<String, Object>("Code", mCode);
			bodyArrayList.add(v7);
		}
		super.postData(bodyArrayList, null, requestProperties);
	}	
}
