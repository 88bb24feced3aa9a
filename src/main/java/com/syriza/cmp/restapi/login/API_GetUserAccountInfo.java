/*
 * Requests a user's account status and password-change date, then passes both to a callback.
 * post() sends the user id, with three headers from ConstantUtilities, through RESTAPI.postData to
 * the default service URL. The overridden onHandleResponse parses a 200 body with CmpJson and
 * reads both fields only when the code is "0". If no callback is set, the response is dropped.
 */
package com.syriza.cmp.restapi.login;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.CmpJson;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.restapi.RESTAPI;

import java.util.ArrayList;

import org.json.JSONObject;

public class API_GetUserAccountInfo extends RESTAPI{

	private static final String API = "CampApp/GetUserAccountInfo";
	
	private static final String PARA_USERID = "UserId";
	
	String mUserId;
	
	private API_GetUserAccountInfoCallBack mCallBack;
	
	public API_GetUserAccountInfo(Context context, String userId) {
		super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API);
		
		mUserId = userId;
	}

	public void setCallBack(API_GetUserAccountInfoCallBack callBack){
		mCallBack = callBack;
	}
	
	@Override
	public void onHandleResponse(Pair<Integer, String> response) {
		if (mCallBack != null) {
			String accountStatus = null;
			String passwordModifyDate = null;
			// A null response, a non-200 status, or any code other than "0" yields two nulls.
			if (response != null && response.first == 200) {
				try {					
					CmpJson getUserAccountInfoJson = new CmpJson(response.second, "1");					
	               	if (getUserAccountInfoJson.getCode().equals("0")) {
	               		JSONObject jsonObjresult = getUserAccountInfoJson.getData();
	               		// Both fields are read before either is assigned to the outer values only
	               		// partly. If "PasswordModifyDate" is missing, getString throws and
	               		// accountStatus stays null as well.
	               		String status = jsonObjresult.getString("AccountStatus");
	               		passwordModifyDate = jsonObjresult.getString("PasswordModifyDate");
	               		accountStatus = status;
	   				}
	   			} catch (Exception e) {
	   				
	   			}
			}
			
			// The callback is invoked once per response whenever one is set, even when both values
			// are null.
			mCallBack.handleResponse(accountStatus, passwordModifyDate);
		}
	}

	public void post() {		
		ArrayList<RESTHeader> requestHeader = new ArrayList<RESTHeader>();
	    // These are the same three headers the other calls in this package send, taken from
	    // ConstantUtilities for the stored Context.
	    requestHeader.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
	    requestHeader.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
	    requestHeader.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));
        
        ArrayList<Pair<String, String>> para = new ArrayList<Pair<String, String>>();
        para.add(new Pair<String, String>(PARA_USERID, mUserId));
        
        super.postData(para, null, requestHeader);
	}
	
	public interface API_GetUserAccountInfoCallBack {
		void handleResponse(String accountStatus, String passwordModifyDate);		
	}
	
}
