/*
 * Sends a user id and an agreement id to the "User/AcceptAgreement" endpoint, with container,
 * authentication and role headers, and reports the outcome through a callback. A caller builds the
 * object, registers the callback with setCallBack, and then calls post(). onHandleResponse turns
 * the reply into a success flag and an optional message.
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

public class API_AcceptAgreement extends RESTAPI {
    private static final String API = "User/AcceptAgreement";
    private String mUserId;
    private String mAgreementId;

    private API_AcceptAgreementCallBack mCallBack;

    public API_AcceptAgreement(Context context, String userId, String agreementId) {
        super(context, RESTAPI.getServiceURL_DEFAULT_SERVICE_URL1(context), API);
        mUserId = userId;
        mAgreementId = agreementId;
    }

    public interface API_AcceptAgreementCallBack {
        void handleResponse(boolean success,String message);
    }

    public void setCallBack(API_AcceptAgreementCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> result) {
        // The reply is dropped entirely when no callback is registered, so setCallBack has to be
        // called before the reply arrives.
        if(mCallBack != null) {
            boolean success = false;
            String message = null;
            // A null result or a status other than 200 skips parsing, and the callback gets
            // (false, null).
            if(result != null&&result.first==200) {
                try {
                    CmpJson cmpJson = new CmpJson(result.second, "1");
                    if(cmpJson.getCode().equals("0")) {
                        JSONObject data = cmpJson.getData();
                        // Success comes only from the boolean "result" field of the data object.
                        // It is read only when the envelope code is "0".
                        success=data.getBoolean("result");
                    }
                    // This runs both for an error code and for code "0" with result false. A null
                    // server message becomes "", so a non-null message means the server answered.
                    // If the CmpJson constructor or getData throws, the catch leaves message null.
                    if(!success){
                        message = cmpJson.getMessage();
                        if(message==null){
                            message="";
                        }
                    }
                } catch (Exception e) {
                }
            }
            mCallBack.handleResponse(success, message);
        }
    }

    public void post() {
        ArrayList<RESTHeader> header = new ArrayList<>();
        header.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
        header.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
        header.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));
        ArrayList<Pair<String, String>> nameValuePairs = new ArrayList<>();
        // The request body carries exactly two fields, UserId and AgreementId, taken as given to
        // the constructor.
        nameValuePairs.add(new Pair("UserId", mUserId));
        nameValuePairs.add(new Pair("AgreementId", mAgreementId));
        super.postData(nameValuePairs, null, header);
    }
}
