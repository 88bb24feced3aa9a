/*
 * Asks the "CampApp/DeleteUserDevice" endpoint to remove a user's device registration and passes
 * the result to a callback as a success flag and a message. The request fields match those of the
 * device check: user id, device id, platform and app name. Call setCallBack before post() so the
 * reply is not ignored.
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

public class API_DeleteUserDevice extends RESTAPI {
    private static final String API = "CampApp/DeleteUserDevice";
    private String mUserId;
    private String mDeviceUId;
    private String mAppPlatform;
    private String mAppName;
    private API_DeleteUserDeviceCallBack mCallBack;

    /**
     * As in the device check, appName comes before appPlatform here, while the request lists
     * AppPlatform first.
     */
    public API_DeleteUserDevice(Context context, String userId, String deviceUId, String appName, String appPlatform) {
        super(context, RESTAPI.getServiceURL_DEFAULT_SERVICE_URL1(context), API);
        mUserId = userId;
        mDeviceUId = deviceUId;
        mAppName = appName;
        mAppPlatform = appPlatform;
    }

    public interface API_DeleteUserDeviceCallBack {
        void handleResponse(boolean success,String message);
    }

    public void setCallBack(API_DeleteUserDeviceCallBack callBack) {
        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> result) {
        if(mCallBack != null) {
            boolean success = false;
            // The message defaults to "" rather than null. The callback therefore never gets a
            // null message, even for a missing or non-200 reply.
            String message = "";
            if(result != null&&result.first==200) {
                try {
                    CmpJson cmpJson = new CmpJson(result.second, "1");
                    if(cmpJson.getCode().equals("0")) {
                        JSONObject data = cmpJson.getData();
                        // Success is true only when the code is "0" and the data's "result"
                        // boolean is true. A code of "0" with result false still leaves the
                        // message empty.
                        success = data.getBoolean("result");
                    }else{
                        // The server message is used only for a non-"0" code. A null message
                        // leaves the "" default in place.
                        String errorMessage = cmpJson.getMessage();
                        if(errorMessage!=null){
                            message=errorMessage;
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
        nameValuePairs.add(new Pair("UserId", mUserId));
        nameValuePairs.add(new Pair("DeviceUId", mDeviceUId));
        nameValuePairs.add(new Pair("AppPlatform", mAppPlatform));
        nameValuePairs.add(new Pair("AppName", mAppName));
        super.postData(nameValuePairs, null, header);
    }
}
