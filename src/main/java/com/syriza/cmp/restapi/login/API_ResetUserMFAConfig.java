/*
 * Posts a user id and a one-time code to CampApp/ResetUserMFAConfig and reports the outcome
 * through a callback. The caller builds the object, sets a callback with setCallBack, then calls
 * post. onHandleResponse overrides the base handler and turns the returned status and body into a
 * boolean and an error message. When no callback is set, the response is ignored.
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

public class API_ResetUserMFAConfig extends RESTAPI {
    private static final String API = "CampApp/ResetUserMFAConfig";

    private String mUserId;
    private String mOTPCode;
    /**
     * Stays null until setCallBack runs; onHandleResponse checks it first, so a response handled
     * while it is null is dropped.
     */
    private API_ResetUserMFAConfigCallBack mCallBack;

    public API_ResetUserMFAConfig(Context context, String userId, String OTPCode) {
        super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API);
        this.mUserId = userId;
        this.mOTPCode = OTPCode;
    }

    public interface API_ResetUserMFAConfigCallBack{
        void handleResponse(boolean result, String errorMsg);
    }

    public void setCallBack(API_ResetUserMFAConfigCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if (mCallBack != null) {
            boolean result = false;
            String errorMsg = "";

            // A null pair or any status other than 200 skips parsing, and the callback gets false
            // with an empty message.
            if (response != null && response.first == 200) {
                // A parse failure or a missing "result" key lands in the empty catch, so the
                // callback still fires with false and the message as set so far, here "".
                try {
                    CmpJson json = new CmpJson(response.second, "1");
                    // On code "0" the data object's "result" boolean becomes the result; any other
                    // code leaves it false and passes on the server message, or "" when that is
                    // null.
                    if (json.getCode().equals("0")) {
                        JSONObject dataObj = json.getData();
                        result = dataObj.getBoolean("result");
                    }
                    else {
                        String msg = json.getMessage();
                        if (msg != null)
                            errorMsg = msg;
                    }
                }
                catch (Exception ex) {}
            }
            mCallBack.handleResponse(result, errorMsg);
        }
    }

    public void post() {
        // Every request carries the same three headers, read from ConstantUtilities through
        // mContext when post runs rather than at construction.
        ArrayList<RESTHeader> header = new ArrayList<>();
        header.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        header.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        header.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));

        ArrayList<Pair<String, String>> parameter = new ArrayList<>();
        // The OTP goes under the key "Code", not "OTPCode".
        parameter.add(new Pair<>("UserId", mUserId));
        parameter.add(new Pair<>("Code", mOTPCode));

        super.postData(parameter, null, header);
    }
}
