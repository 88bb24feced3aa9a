/*
 * Fetches a GPS position record for one device and returns it as a TrafficLineGps. post sends the
 * device id and key as form pairs. onHandleResponse reads a single data object through CmpJson,
 * unpacks the nested position, and passes the result or null to the callback.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.GpsData;
import com.taltario.camp.qpay.data.TrafficLineGps;
import com.taltario.camp.qpay.library.CmpJson;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class API_QueryTrafficLineGps extends RESTAPI {

    private static final String API = "QueryTrafficLineGps";
    private API_QueryTrafficLineGpsCallBack mCallBack;
    private Context mContext;
    private String mDeviceId;
    private String mDeviceKey;

    public API_QueryTrafficLineGps(Context context, String DeviceId, String DeviceKey, boolean isCaching) {

        super(context, API, isCaching);
        this.mContext = context;
        this.mDeviceId = DeviceId;
        this.mDeviceKey = DeviceKey;
    }

    public void setCallBack(API_QueryTrafficLineGpsCallBack callBack) {

        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> cmpResponse) {

        if (mCallBack == null)
            return ;

        TrafficLineGps trafficLineGps = null;
        if (cmpResponse != null) {
            if(Integer.valueOf(cmpResponse.first) == 200) {

                try {

                    CmpJson cmpJson = new CmpJson(cmpResponse.second, "1");

                    String errorCode = cmpJson.getCode();

                    if(errorCode.equals("0")) {

                        JSONObject gpsData = cmpJson.getData();

                        // A success code with no data object leaves the result null and shows no
                        // toast. So null alone does not tell the caller whether the request
                        // failed.
                        if (gpsData != null) {

                            // The GPS field holds JSON as a string, so it is parsed a second time.
                            // If the field is missing or is not valid JSON, the catch shows the
                            // connection-failed toast.
                            JSONObject gps = new JSONObject(gpsData.getString("GPS"));

                            GpsData gpsLocation = new GpsData(
                                    gps.getString("LatitudeNo"),
                                    gps.getString("LongitudeNo"));

                            // CreatedAt is passed on as the raw string, with no date parsing.
                            trafficLineGps = new TrafficLineGps(
                                    gpsLocation,
                                    gpsData.getString("UserId"),
                                    gpsData.getString("DeviceId"),
                                    gpsData.getString("CreatedAt"));
                        }
                    } else {

                        String Message = cmpJson.getMessage();
                        Toast.makeText(mContext, Message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Null arrives here for non-200 statuses and null responses.
        mCallBack.handleResponse(mContext, trafficLineGps);
    }

    public void post() {

        List<Pair<String, Object>> params = new ArrayList<>();

        params.add(new Pair<>("DeviceId", mDeviceId));
        params.add(new Pair<>("DeviceKey", mDeviceKey));

        super.postData(params, mContext.getResources().getString(R.string.loading_data), null);
    }

    public interface API_QueryTrafficLineGpsCallBack {

        public void handleResponse(Context context, TrafficLineGps trafficLineGps);
    }
}
