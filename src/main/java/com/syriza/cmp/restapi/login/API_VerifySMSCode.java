/*
 * Checks a code against User/VerifySMSCode by posting a verify code and a code, then reports
 * success or the server's message to a callback. It uses the same two-flag base constructor as
 * API_VerifyResetPassword and the same reply handling. On code "0" it reads the data object's
 * "result"; otherwise it uses the server message.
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

public class API_VerifySMSCode extends RESTAPI{
    private static final String API = "User/VerifySMSCode";

    private String mVerifyCode;
    private String mCode;
    /**
     * Null until setCallBack; while it is null, onHandleResponse does nothing with the reply.
     */
    private API_VerifySMSCodeCallBack mCallBack;

    public API_VerifySMSCode(Context context,String verfiyCode, String code) {
        super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API, false, false);
        mVerifyCode = verfiyCode;
        mCode = code;
    }

    public interface API_VerifySMSCodeCallBack{
        void handleResponse(boolean success, String errMsg);
    }

    public void setCallBack(API_VerifySMSCodeCallBack callBack) {
        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if(mCallBack != null) {
            boolean success = false;
            // Remains null on success, on any status other than 200 and on a parse exception; it
            // is a string only when the server returns a code other than "0".
            String errorMsg = null;

            if(response != null && response.first == 200) {
                try {
                    CmpJson json = new CmpJson(response.second, "1");
                    if(json.getCode().equals("0")) {
                        JSONObject dataObj = json.getData();
                        // getBoolean throws if "result" is missing or cannot be read as a boolean;
                        // the empty catch absorbs it, so the callback sees false with null.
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
        // The same three headers as the other requests, read through mContext when post runs
        // rather than at construction.
        ArrayList<RESTHeader> h = new ArrayList();
        h.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        h.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        h.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));

        ArrayList<Pair<String, String>> p = new ArrayList();
        p.add(new Pair("VerifyCode", mVerifyCode));
        p.add(new Pair("Code", mCode));

        super.postData(p, null, h);
    }
}
