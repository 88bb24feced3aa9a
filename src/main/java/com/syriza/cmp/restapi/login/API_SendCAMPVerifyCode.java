/*
 * Asks CampApp/SendCAMPVerifyCode to send a verification code for a user id and passes back the
 * server's answer. post sends the id with the three standard headers. onHandleResponse unpacks the
 * success flag, notice type, email, mobile and message from the data object and hands all five to
 * the callback. Every string argument starts as "", and the later assignments come from optString
 * or a null-checked message, so the callback never receives null from this class.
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

public class API_SendCAMPVerifyCode extends RESTAPI{
    private static final String API = "CampApp/SendCAMPVerifyCode";

    private String mUserId;
    /**
     * Null until setCallBack; without it the response is discarded.
     */
    private API_SendCAMPVerifyCodeCallBack mCallBack;

    public API_SendCAMPVerifyCode(Context context, String userId) {
        super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), API);
        this.mUserId = userId;
    }

    public interface API_SendCAMPVerifyCodeCallBack{
        void handleResponse(boolean success, String failureMsg,String dataType, String email, String mobile);
    }

    public void setCallBack(API_SendCAMPVerifyCodeCallBack callBack) {
        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if(mCallBack != null) {
            boolean success = false;
            String message = "";
            String dataType = "";
            String email = "";
            String mobile = "";
            // A null pair or a non-200 status leaves every value at its default: false and four
            // empty strings.
            if(response != null && response.first == 200) {
                // Any exception, such as a missing "Success" key, is swallowed, and the callback
                // still runs with whatever was assigned before it was thrown.
                try {
                    CmpJson json = new CmpJson(response.second, "1");
                    // A code other than "0" skips the data object, so only the message slot
                    // carries server text; type, email and mobile stay "".
                    if(json.getCode().equals("0")) {
                        JSONObject dataObj = json.getData();
                        // Only "Success" is required and throws when missing. The other keys are
                        // read with optString, so a missing one gives "" and the keys after it are
                        // still read.
                        success = dataObj.getBoolean("Success");
                        dataType = dataObj.optString("NoticeType");
                        email = dataObj.optString("Email");
                        mobile = dataObj.optString("Mobile");
                        // In this branch the message comes from the data object's "Message", not
                        // from json.getMessage, so a successful reply can still carry text to
                        // show.
                        message = dataObj.optString("Message");
                    }
                    else {
                        String msg = json.getMessage();
                        if(msg != null) {
                            message = msg;
                        }
                    }
                } catch (Exception e) {}
            }
            this.mCallBack.handleResponse(success, message, dataType, email, mobile);
        }

    }

    public void post() {
        // Same three headers as the other requests in this package, evaluated when post is called.
        ArrayList<RESTHeader> h = new ArrayList();
        h.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        h.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        h.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));

        ArrayList<Pair<String, String>> p = new ArrayList();
        // Only the user id is sent; the contact details come back in the reply.
        p.add(new Pair("UserId", mUserId));

        super.postData(p, null, h);
    }
}
