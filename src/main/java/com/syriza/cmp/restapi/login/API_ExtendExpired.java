/*
 * Asks the "User/ExtendExpired" endpoint to extend a user's expiry and returns the server's
 * Success flag, its ResultData string and an error message to a callback. Unlike most calls in
 * this package, the constructor passes a progress-bar flag to RESTAPI. post() also passes a string
 * resource to postData where the others pass null.
 */
package com.syriza.cmp.restapi.login;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.R;
import com.syriza.cmp.data.CmpJson;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.restapi.RESTAPI;

import java.util.ArrayList;

import org.json.JSONObject;

public class API_ExtendExpired extends RESTAPI {
    private static final String API = "User/ExtendExpired";
    private String mUserId;

    private API_ExtendExpiredCallBack mCallBack;

    public API_ExtendExpired(Context context, String userId,boolean isShowProgressBar) {
        // isShowProgressBar is handed straight to the RESTAPI constructor; this class does nothing
        // else with it.
        super(context, RESTAPI.getServiceURL_DEFAULT_SERVICE_URL1(context), API,isShowProgressBar);
        mUserId = userId;
    }


    public interface API_ExtendExpiredCallBack {
        void handleResponse(boolean getSuccess,String resultData,String message);
    }

    public void setCallBack(API_ExtendExpiredCallBack callBack) {
        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> result) {
        if(mCallBack != null) {
            // Defaults of (false, null, null) reach the callback for a null result, a non-200
            // status, or a parse failure before any field is read.
            boolean getSuccess = false;
            String resultData = null;
            String message = null;
            if(result != null&&result.first==200) {
                try {
                    CmpJson cmpJson = new CmpJson(result.second, "1");
                    if(cmpJson.getCode().equals("0")) {
                        JSONObject json = cmpJson.getData();
                        // Success is read before ResultData. If "ResultData" is missing, getString
                        // throws after getSuccess is already set, so the callback gets (true,
                        // null, null).
                        getSuccess=json.getBoolean("Success");
                        resultData=json.getString("ResultData");
                    }else{
                        // The message is set only for a non-"0" code and is turned into "" when
                        // null. A non-null message therefore marks a server-side refusal.
                        message = cmpJson.getMessage();
                        if(message==null){
                            message="";
                        }
                    }
                } catch (Exception e) {
                }
            }
            mCallBack.handleResponse(getSuccess, resultData, message);
        }
    }

    public void post() {
        ArrayList<RESTHeader> header = new ArrayList<>();
        header.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        header.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        header.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));
        ArrayList<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair("UserId", mUserId));
        // The process_message_handle string resource is the second argument to postData. The other
        // endpoints in this package pass null there.
        super.postData(nameValuePairs, mContext.getResources().getString(R.string.process_message_handle), header);
    }
}
