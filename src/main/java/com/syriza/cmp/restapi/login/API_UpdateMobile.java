/*
 * Sends a new mobile country code and number, together with the password, to CampApp/UpdateMobile
 * and reports whether the server accepted them. The four values are fixed in the constructor. post
 * turns them into form parameters behind the three standard headers. onHandleResponse reduces the
 * reply to a boolean and an error message for the callback set by setCallBack.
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

public class API_UpdateMobile extends RESTAPI {
    private static final String API = "CampApp/UpdateMobile";

    /**
     * Sent under the parameter name "UserId".
     */
    private String mAccount;
    private String mCountryCode;
    private String mMobilePhoneNumber;
    private String mPassword;

    private API_UpdateMobileCallBack mCallBack;


    public API_UpdateMobile(Context context, String account, String countryCode,String mobilePhoneNumber, String password) {
        super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API);
        this.mAccount = account;
        this.mCountryCode = countryCode;
        this.mMobilePhoneNumber = mobilePhoneNumber;
        this.mPassword = password;
    }

    public interface API_UpdateMobileCallBack{
        void handleResponse(boolean success, String errorMsg);
    }

    public void setCallBack(API_UpdateMobileCallBack callBack) {
        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if(mCallBack != null) {
            boolean success = false;
            // Starts null and becomes a string only when the server returns a code other than "0".
            // A success, a non-200 status or a parse failure all reach the callback with null, so
            // callers must handle null as well as "".
            String errorMsg = null;

            if(response != null && response.first == 200) {
                try {
                    CmpJson json = new CmpJson(response.second, "1");
                    if(json.getCode().equals("0")) {
                        JSONObject dataObj = json.getData();
                        // If "result" is absent, getBoolean throws, the catch swallows the
                        // exception, and the callback gets false with null.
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
        // Header values are read from ConstantUtilities through mContext at the moment post runs.
        ArrayList<RESTHeader> h = new ArrayList();
        h.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        h.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        h.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));

        ArrayList<Pair<String, String>> p = new ArrayList();
        p.add(new Pair("UserId", mAccount));
        p.add(new Pair("MobileCountryCode", mCountryCode));
        p.add(new Pair("Mobile", mMobilePhoneNumber));
        // Parameters follow the constructor arguments; the password goes in the same request as
        // the mobile fields.
        p.add(new Pair("Password", mPassword));

        super.postData(p, null, h);
    }

}
