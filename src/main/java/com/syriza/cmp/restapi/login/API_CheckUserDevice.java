/*
 * Asks the "CampApp/CheckUserDevice" endpoint whether a device is registered for a user,
 * identified by user id, device id, app name and platform. The reply reaches a callback with three
 * values: whether a usable answer came back, the registration flag, and an error message. The
 * caller sets the callback and then calls post(); onHandleResponse does the parsing.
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

public class API_CheckUserDevice extends RESTAPI {
    private static final String API = "CampApp/CheckUserDevice";
    private String mUserId;
    private String mDeviceUId;
    private String mAppName;
    private String mAppPlatform;

    private API_CheckUserDeviceCallBack mCallBack;

    /**
     * The parameters take appName before appPlatform, but post() sends AppPlatform before AppName.
     * Callers must follow this constructor order.
     */
    public API_CheckUserDevice(Context context, String userId, String deviceUId, String appName, String appPlatform) {
        super(context, RESTAPI.getServiceURL_DEFAULT_SERVICE_URL1(context), API);
        mUserId = userId;
        mDeviceUId = deviceUId;
        mAppName = appName;
        mAppPlatform = appPlatform;
    }

    public interface API_CheckUserDeviceCallBack {
        void handleResponse(boolean getResponse, boolean registered, String errorMessage);
    }

    public void setCallBack(API_CheckUserDeviceCallBack callBack) {
        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> result) {
        if(mCallBack != null) {
            boolean isPass = false;
            boolean register = false;
            // The error message starts as "" and is never passed as null. It stays empty on code
            // "0" and when parsing fails.
            String errorMessage = "";
            if(result != null&&result.first==200) {
                try {
                    CmpJson cmpJson = new CmpJson(result.second, "1");
                    if(cmpJson.getCode().equals("0")) {
                        JSONObject data = cmpJson.getData();
                        // The registration flag is true only when the code is "0" and the data's
                        // "result" boolean is true. Every other path leaves it false.
                        register = data.getBoolean("result");
                    }else{
                        String message = cmpJson.getMessage();
                        if(message!=null){
                            errorMessage=message;
                        }
                    }
                } catch (Exception e) {
                }
                // any 200 response counts as answered, even if parsing failed
                isPass=true;
            }
            // For example, a non-200 reply gives (false, false, ""), and code "0" with result true
            // gives (true, true, ""). An error code with message "X" gives (true, false, "X").
            mCallBack.handleResponse(isPass, register, errorMessage);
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
