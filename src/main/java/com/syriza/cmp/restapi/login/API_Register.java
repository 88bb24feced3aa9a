/*
 * Sends a user registration as one POST to the User/Register path on the default service URL and
 * reports the outcome through API_RegisterCallBack. The constructor stores thirteen form values.
 * post builds three headers from ConstantUtilities and a body of named pairs, then hands both to
 * the RESTAPI parent. The parent later calls onHandleResponse with the HTTP status and the body
 * text. setCallBack must be called before the response arrives, or the result is dropped.
 */
package com.syriza.cmp.restapi.login;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.CmpJson;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.restapi.RESTAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class API_Register extends RESTAPI {	
	
	private String mEmail;	// 電郵
	private String mAgreementId;	// 協議編號
	private String mPassword;	// 密碼碼
	private String mName;	// 名稱
	private String mEnglishName;	// 英文名稱
	private String mSex;	// 性別
	private String mCompanyName;	//	公司
	private String mPhone1;	//	電話1
	private String mPhone2;	//	電話2
	private String mFax;	//	傳真
	private String mCountry;	//	地區
	private String mPostCode;	//	地址(區號)
	private String mAddress1;	//	地址1
	
	private API_RegisterCallBack mCallBack;
	private static final String API = "User/Register";
	
	public API_Register(Context context, String email, String agreementId, String password, String name, String englishName,
							String sex, String companyName, String phone1, String phone2, String fax,
							String country, String postCode, String address1)
	{
		super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API, false, false);
		
		mEmail = email;
		mAgreementId = agreementId;
		mPassword = password;
		mName = name;
		mEnglishName = englishName;
		mSex = sex;
		mCompanyName = companyName;
		mPhone1 = phone1;
		mPhone2 = phone2;
		mFax = fax;
		mCountry = country;
		mPostCode = postCode;
		mAddress1 = address1;
	}
	
	/**
	 * 設定使用者註冊的回呼
	 * @param callback
	 */
	public void setCallBack(API_RegisterCallBack callback) {
		mCallBack = callback;
	}

	// 由 Parent 執行
	@Override
	public void onHandleResponse(Pair<Integer, String> reponseResult) {
		// Without a callback, the response is not parsed at all.
		if (mCallBack != null) {
			boolean isSuccess = false;
			String errMsg = null;

			// A null result or any status other than 200 leaves isSuccess false and errMsg null.
			// This lets callers tell a transport failure from a server rejection, where errMsg is
			// the server message or an empty string.
			if (reponseResult != null
					&& reponseResult.first.intValue() == HttpURLConnection.HTTP_OK // 成功
					) {
				// Any exception from parsing is swallowed, so malformed JSON also ends with
				// isSuccess false and errMsg null.
				try {
					CmpJson result = new CmpJson(reponseResult.second, "1");
					// Code "0" counts as success. Any other code fails with the server message, or
					// with "" when that message is null.
					if (result.getCode().equals("0")) {
						isSuccess = true;
					} else {
						String msg = result.getMessage();
						if (msg != null) {
							errMsg = msg;
						} else {
							errMsg = "";
						}
					}
				} catch (Exception e) {
				}
			}

			// Whatever the outcome, the callback fires once for each call of onHandleResponse.
			mCallBack.handleResponse(isSuccess, errMsg);
		}
	}
	
	public interface API_RegisterCallBack {
		// Success: boolean, 成功/失敗
		// Message: string, 註冊失敗訊息
		public void handleResponse(boolean isSuccess, String message);
	}

	public void post()
	{	
		// header
		ArrayList<RESTHeader> requestProperties = new ArrayList<RESTHeader>();
	    // The three header values are read from ConstantUtilities with the context at post time,
	    // not at construction.
	    RESTHeader restHeader = new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext));
	    requestProperties.add(restHeader);
	    RESTHeader restHeader1 = new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext));
	    requestProperties.add(restHeader1);
	    RESTHeader restHeader2 = new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext));
	    requestProperties.add(restHeader2);
    	
	    // body
		ArrayList<Pair<String, Object>> bodyArrayList = new ArrayList<Pair<String, Object>>();
		// Each field is sent under these exact key names, in this order.
		Pair<String, Object> v1 = new Pair<String, Object>("Email", mEmail);
		bodyArrayList.add(v1);
		Pair<String, Object> v2 = new Pair<String, Object>("AgreementId", mAgreementId);
		bodyArrayList.add(v2);
		Pair<String, Object> v3 = new Pair<String, Object>("Password", mPassword);
		bodyArrayList.add(v3);
		Pair<String, Object> v4 = new Pair<String, Object>("Name", mName);
		bodyArrayList.add(v4);
		Pair<String, Object> v5 = new Pair<String, Object>("EnglishName", mEnglishName);
		bodyArrayList.add(v5);
		Pair<String, Object> v6 = new Pair<String, Object>("Sex", mSex);
		bodyArrayList.add(v6);
		Pair<String, Object> v7 = new Pair<String, Object>("CompanyName", mCompanyName);
		bodyArrayList.add(v7);
		Pair<String, Object> v8 = new Pair<String, Object>("Phone1", mPhone1);
		bodyArrayList.add(v8);
		Pair<String, Object> v9 = new Pair<String, Object>("Phone2", mPhone2);
		bodyArrayList.add(v9);
		Pair<String, Object> v10 = new Pair<String, Object>("Fax", mFax);
		bodyArrayList.add(v10);
		Pair<String, Object> v11 = new Pair<String, Object>("Country", mCountry);
		bodyArrayList.add(v11);
		Pair<String, Object> v12 = new Pair<String, Object>("PostCode", mPostCode);
		bodyArrayList.add(v12);
		Pair<String, Object> v13 = new Pair<String, Object>("Address1", mAddress1);
		bodyArrayList.add(v13);		
		// The body list, a null second argument and the header list go to the parent's postData,
		// which performs the request.
		super.postData(bodyArrayList, null, requestProperties);
	}	
}
