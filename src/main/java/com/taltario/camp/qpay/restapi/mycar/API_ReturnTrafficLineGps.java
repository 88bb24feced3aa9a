/*
 * Sends a device id, device key and a latitude and longitude to the ReturnTrafficLineGps endpoint
 * and reports whether the server accepted them. On a 200 reply the data field, lower-cased, is
 * compared with "true". On any other status the body's Message is passed on, and the result stays
 * false.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class API_ReturnTrafficLineGps extends RESTAPI
{
    public interface API_ReturnTrafficLineGpsCallBack
    {
        /**
         * result is false both on rejection and on failure; message is non-empty only when a
         * non-200 body carries a Message.
         */
        void handleResponse(Context context, Boolean result, String message);
    }

    // ==================================================================================

    private static final String API = "ReturnTrafficLineGps";

    private Context mContext;
    private API_ReturnTrafficLineGpsCallBack mCallBack;
    private String mDeviceId;
    private String mDeviceKey;
    private double mLatitudeNo;
    private double mLongitudeNo;

    public API_ReturnTrafficLineGps(Context context, String deviceId, String deviceKey, double latitudeNo, double longitudeNo, boolean showLoading)
    {
        super(context, API, showLoading);
        mContext = context;
        mDeviceId = deviceId;
        mDeviceKey = deviceKey;
        mLatitudeNo = latitudeNo;
        mLongitudeNo = longitudeNo;
    }

    public void setCallBack(API_ReturnTrafficLineGpsCallBack callBack)
    {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response)
    {
        if(mCallBack != null)
        {
            // These defaults reach the callback unchanged for a null response: false and an empty
            // message.
            Boolean result = false;
            String message = "";
            if(response != null)
            {
                if(response.first == 200)
                {
                    try
                    {
                        JSONObject json = new JSONObject(response.second);
                        // Lower-casing makes "True" and "TRUE" count as accepted; any other text,
                        // such as "false" or "1", gives false.
                        String data = json.getString("data").toLowerCase(Locale.TAIWAN);
                        result = data.equals("true");
                    }
                    catch(Exception ex)
                    {
                        Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Error replies are also parsed as JSON; a body that is not JSON or has no
                    // Message shows the connect-failed toast and leaves message empty.
                    try
                    {
                        JSONObject json = new JSONObject(response.second);
                        message = json.getString("Message");
                    }
                    catch(Exception ex)
                    {
                        Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            mCallBack.handleResponse(mContext, result, message);
        }
    }

    public void post()
    {
        ArrayList<Pair<String, Object>> paras = new ArrayList<>();
        paras.add(new Pair<String, Object>("DeviceId", mDeviceId));
        paras.add(new Pair<String, Object>("DeviceKey", mDeviceKey));
        // The coordinates go in as doubles, not strings.
        paras.add(new Pair<String, Object>("LatitudeNo", mLatitudeNo));
        paras.add(new Pair<String, Object>("LongitudeNo", mLongitudeNo));
        super.postData(paras, mContext.getResources().getString(R.string.loading_data), null);
    }
}
