/*
 * Requests a password reset, or a login-id reminder, from the "User/ForgetPW" endpoint and returns
 * the notice details or the error to a callback. A flag chosen at construction decides whether the
 * account string is sent as LoginId or as Email. An optional name is added too. On success the
 * callback gets the notice type, verify code and mobile from the data object. On failure it gets
 * the server's code and message instead.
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

public class API_ForgetPW extends RESTAPI {
    private static final String API = "User/ForgetPW";
    private String mAccount;
    private String mName;
    private boolean mIsForgetLoginId = false;
    private API_ForgetPWCallBack mCallBack;

    public API_ForgetPW(Context context, String account, boolean isForgetLoginId) {
        // This overload sends no Name field, because mName stays null.
        this(context,account,null,isForgetLoginId);
    }

    public API_ForgetPW(Context context, String account,String name, boolean isForgetLoginId) {
        // The two false flags passed to RESTAPI here are the same ones the agreement, company and
        // item requests use.
        super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API,false,false);
        mAccount = account;
        mName = name;
        mIsForgetLoginId = isForgetLoginId;
    }

    public interface API_ForgetPWCallBack {
        void handleResponse(boolean getSuccess, String noticeType, String verifyCode, String mobile, String errorCode, String message);
    }

    public void setCallBack(API_ForgetPWCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> result) {
        if(mCallBack != null) {
            String noticeType = null;
            String verifyCode = null;
            String mobile = null;
            boolean getSuccess = false;
            String errorCode = null;
            String message = null;
            if(result != null&&result.first==200) {
                try {
                    CmpJson cmpJson = new CmpJson(result.second, "1");
                    if(cmpJson.getCode().equals("0")) {
                        JSONObject json = cmpJson.getData();
                        noticeType = json.getString("NoticeType");
                        verifyCode = json.getString("VerifyCode");
                        mobile = json.getString("Mobile");
                        // getSuccess is set only after all three keys are read. If Mobile is
                        // missing, it stays false while noticeType and verifyCode may already hold
                        // values.
                        getSuccess = true;
                    }else{
                        // errorCode is the server's own non-"0" code. It stays null for a non-200
                        // or unparsable reply, so callers can tell a server refusal from a failed
                        // call.
                        errorCode = cmpJson.getCode();
                        message = cmpJson.getMessage();
                        if(message==null){
                            message="";
                        }
                    }
                } catch (Exception e) {
                }
            }
            mCallBack.handleResponse(getSuccess, noticeType, verifyCode, mobile, errorCode, message);
        }
    }

    public void post() {
        ArrayList<RESTHeader> header = new ArrayList<>();
        header.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        header.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        header.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));
        ArrayList<Pair<String, String>> nameValuePairs = new ArrayList<>();
        // With isForgetLoginId true, the body is IsForgetLoginId=Y plus Email=account. Otherwise
        // it is IsForgetLoginId=N plus LoginId=account.
        if(mIsForgetLoginId) {
            nameValuePairs.add(new Pair("IsForgetLoginId", "Y"));
            nameValuePairs.add(new Pair("Email", mAccount));
        } else {
            nameValuePairs.add(new Pair("IsForgetLoginId", "N"));
            nameValuePairs.add(new Pair("LoginId", mAccount));
        }
        // Name is sent only when a non-null name was given. An empty string would still be sent.
        if(mName != null) {
            nameValuePairs.add(new Pair("Name", mName));
        }
        super.postData(nameValuePairs, null, header);
    }
}
