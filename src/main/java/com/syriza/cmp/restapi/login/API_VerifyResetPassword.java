/*
 * Submits a verify code, a code and a new password to User/VerifyResetPassword and reports the
 * result through a callback. Unlike the CampApp requests, it calls the base constructor with two
 * extra false flags. Response handling matches API_VerifySMSCode. On server code "0" it reads the
 * "result" boolean; otherwise it passes on the server message. Whenever no message was produced,
 * the message is null.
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

public class API_VerifyResetPassword extends RESTAPI {
    private static final String API = "User/VerifyResetPassword";

    private String mVerifyCode;
    private String mCode;
    private String mPassword;
    private API_VerifyResetPasswordCallBack mCallBack;

    public API_VerifyResetPassword(Context context, String verifyCode, String code, String password) {
        super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API, false, false);
        this.mVerifyCode = verifyCode;
        this.mCode = code;
        this.mPassword = password;
    }

    public interface API_VerifyResetPasswordCallBack{
        void handleResponse(boolean result, String errorMsg);
    }

    public void setCallBack(API_VerifyResetPasswordCallBack callBack) {
        this.mCallBack = callBack;
    }
    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if(mCallBack != null) {
            boolean success = false;
            // Stays null unless the server code is not "0"; then it becomes the message, or ""
            // when that is null. For example, a 500 status gives (false, null), while a code "1"
            // reply with no message gives (false, "").
            String errorMsg = null;

            if(response != null && response.first == 200) {
                try {
                    CmpJson json = new CmpJson(response.second, "1");
                    if(json.getCode().equals("0")) {
                        JSONObject dataObj = json.getData();
                        // A missing "result" key throws inside the try and is swallowed, leaving
                        // false and null.
                        success = dataObj.getBoolean("result");
                    } else {
                        String msg = json.getMessage();
                        errorMsg = msg != null ? msg : "";
                    }
                } catch (Exception e) {}
            }
            this.mCallBack.handleResponse(success, errorMsg);
        }
    }

    public void post() {
        // Headers are still sent on this User/ endpoint, read through mContext when post runs.
        ArrayList<RESTHeader> h = new ArrayList();
        h.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        h.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        h.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));

        ArrayList<Pair<String, String>> p = new ArrayList();
        // mVerifyCode goes under "VerifyCode" and mCode under "Code", so swapping the constructor
        // arguments would swap them in the request.
        p.add(new Pair("VerifyCode", mVerifyCode));
        p.add(new Pair("Code", mCode));
        p.add(new Pair("Password", mPassword));

        super.postData(p, null, h);
    }
}
