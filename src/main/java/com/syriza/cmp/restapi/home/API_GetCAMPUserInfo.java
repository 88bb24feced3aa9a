/*
 * Posts a user id to the CampUserInfo endpoint on the non-core base URL. It hands the account
 * status, password modify date and modify date from the reply to a callback. The request carries
 * container, authentication and roles headers from ConstantUtilities. The body is wrapped in
 * CmpJson, and only a code of "0" yields data; every other outcome gives the callback three nulls.
 */
package com.syriza.cmp.restapi.home;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.CmpJson;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.restapi.RESTAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class API_GetCAMPUserInfo extends RESTAPI {
	private static final String API = "CampApp/CampUserInfo";

	private API_GetCAMPUserInfoCallBack mCallBack;

	String mUserId;
	
	public API_GetCAMPUserInfo(Context context, String userId) {
		// Uses the non-core base URL, unlike API_InitAPP and API_AppVersion, which use the core
		// one.
		super(context, RESTAPI.getServiceURL_DEFAULT_SERVICE_URL1(context), API);

		this.mUserId = userId;
	}

	public void setCallBack(API_GetCAMPUserInfoCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public void onHandleResponse(Pair<Integer, String> response) {
		if (mCallBack != null) {
            String accountStatus = null; //Y, Or N
            String passwordModifyDate= null;
            String modifyDate = null; 

			// A null response or any non-200 status leaves all three values null.
			if (response != null && response.first == HttpURLConnection.HTTP_OK) {
				try {
					CmpJson json = new CmpJson(response.second, "1");
					if (json.getCode().equals("0")) {
						JSONObject object = json.getData();
			            // All three fields are read with getString, so a missing one throws.
			            // Without the reset in the catch, a value read before the failure would
			            // still reach the callback.
			            accountStatus = object.getString("AccountStatus"); //Y, Or N
			            passwordModifyDate = object.getString("PasswordModifyDate");
			            modifyDate = object.getString("ModifyDate");
                    } else {
                    	//do nothing
                    }
				} catch (Exception e) {
                    //discard any partially parsed values
                    accountStatus = null;
                    passwordModifyDate = null;
                    modifyDate = null;
				}
			} 
			
			// Called once per response whenever a callback is set, on success and failure alike;
			// callers can tell failure apart only by the null values.
			mCallBack.handleResponse(accountStatus, passwordModifyDate, modifyDate);
		}
	}
	
	public void post() {
        ArrayList<RESTHeader> headers = new ArrayList<RESTHeader>();
		headers.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
		headers.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
		headers.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));

        ArrayList<Pair<String, String>> requestKeyValuePairs = new ArrayList<Pair<String, String>>();
        // The user id given to the constructor is the only body field; the request also carries
        // the three headers built above.
        requestKeyValuePairs.add(new Pair<String, String>("UserId", mUserId));
        
        super.postData(requestKeyValuePairs, null, headers);
	}
	
	/**
	 * This is the interface which will be called after the CAMP user info was retrieved
	 */
	public interface API_GetCAMPUserInfoCallBack {

		public void handleResponse(String accountStatus, String passwordModifyDate, String modifyDate);
	}	
}
