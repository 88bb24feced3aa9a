/*
 * Asks the service for a solution id by product and company, then reports the id or an error text
 * to a callback. post() sends the two ids as parameters, with three headers built from
 * ConstantUtilities, through RESTAPI.postData to the default service URL. The overridden
 * onHandleResponse takes the status and body pair, parses the body with CmpJson, and branches on
 * its code. setCallBack must be called before the response arrives, or the result is ignored.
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

public class API_GetSolutionId extends RESTAPI{
	private static final String API = "CampApp/GetSolutionByCompanyProduct";
	
	private static final String PARA_PRODUCT_ID = "ProductId";
	private static final String PARA_COMPANY_ID = "CompanyId";
	
	String mProductId;
	String mCompanyId;
	
	private API_GetSolutionIdCallBack mCallBack;
	
	
	public API_GetSolutionId(Context context, String productId, String companyId) {
		super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API);
		mProductId = productId;
		mCompanyId = companyId;
		
	}
	public void setCallBack(API_GetSolutionIdCallBack callBack){
		mCallBack = callBack;
	}

	@Override
	public void onHandleResponse(Pair<Integer, String> response) {
		// Without a callback, the response is not parsed at all.
		if (mCallBack != null) {
			String solutionId = null;
			String errorDescription = null;
			// A null response or any status other than 200 gives the callback two nulls.
			if (response != null && response.first == 200) {
				try {					
					CmpJson postCourseResultJson = new CmpJson(response.second, "1");
	               	// Code "0" yields the id from data's "result". Code "304" puts that same field
	               	// into the error text instead. Any other code uses the message, or "" when
	               	// there is none.
	               	if (postCourseResultJson.getCode().equals("0")) {
	               		JSONObject jsonObjResult = postCourseResultJson.getData();
	   					solutionId = jsonObjResult.getString("result");
	   					
	   				}else if(postCourseResultJson.getCode().equals("304")){
	   					JSONObject jsonObjResult = postCourseResultJson.getData();
	   					errorDescription  = jsonObjResult.getString("result");
	   				}else if ((errorDescription = postCourseResultJson.getMessage()) == null) {
	               		errorDescription = "";
	   				}
	   			} catch (Exception e) {
	   				
	   			}
			}
			
			mCallBack.handleResponse(solutionId, errorDescription);
		}
	}

	public void post() {		
		ArrayList<RESTHeader> requestHeader = new ArrayList<RESTHeader>();
	    requestHeader.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
	    requestHeader.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
	    requestHeader.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));
        
        ArrayList<Pair<String, String>> para = new ArrayList<Pair<String, String>>();
        
        para.add(new Pair<String, String>(PARA_PRODUCT_ID, mProductId));
        para.add(new Pair<String, String>(PARA_COMPANY_ID, mCompanyId));
        
        // The null second argument is passed through to RESTAPI.postData unchanged.
        super.postData(para, null, requestHeader);
	}
	
	public interface API_GetSolutionIdCallBack{
		void handleResponse(String solutionId, String errorMessage);
	}

}
