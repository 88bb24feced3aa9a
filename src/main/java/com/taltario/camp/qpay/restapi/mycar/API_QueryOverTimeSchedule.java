/*
 * Looks up the overtime schedule for one date and returns it as a single ScheduleTime. post sends
 * the date as one form pair. onHandleResponse reads the reply through CmpJson as one object rather
 * than an array, then passes the result, or null, to the callback.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.ScheduleTime;
import com.taltario.camp.qpay.library.CmpJson;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class API_QueryOverTimeSchedule extends RESTAPI {

    private static final String API = "QueryOverTimeSchedule";
    private API_QueryOverTimeScheduleCallBack mCallBack;
    private Context mContext;
    private String mOverTimeDate;

    public API_QueryOverTimeSchedule(Context context, String OverTimeDate, boolean isCaching) {

        super(context, API, isCaching);
        this.mContext = context;
        this.mOverTimeDate = OverTimeDate;
    }

    public void setCallBack(API_QueryOverTimeScheduleCallBack callBack) {

        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> cmpResponse) {

        if (mCallBack == null)
            return ;

        ScheduleTime scheduleTime = null;
        if (cmpResponse != null) {
            if(Integer.valueOf(cmpResponse.first) == 200) {

                try {

                    // Parsed with mode 1, which this class pairs with getData for a single object.
                    // The list endpoints use mode 2 with getArrayData.
                    CmpJson cmpJson = new CmpJson(cmpResponse.second, "1");

                    String errorCode = cmpJson.getCode();

                    if(errorCode.equals("0")) {

                        try {

                            // Failures here stay inside the inner catch. Only errors from CmpJson
                            // or from reading the code reach the outer catch and its toast.
                            JSONObject scheduleTimeData = cmpJson.getData();

                            scheduleTime = new ScheduleTime(
                                    scheduleTimeData.getString("OverTimeDate"),
                                    scheduleTimeData.getString("DateTypeName"),
                                    scheduleTimeData.getString("ScheduleTimeInfo"),
                                    scheduleTimeData.getString("CompanyId"),
                                    scheduleTimeData.getString("CompanyName"),
                                    scheduleTimeData.getString("CAMPUserId"));

                        } catch (Exception ex) {
                            // Malformed data leaves scheduleTime null without a message
                        }
                    } else {

                        // A non-zero code shows the server message and still calls back with null.
                        String Message = cmpJson.getMessage();
                        Toast.makeText(mContext, Message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Null arrives here for any non-200 status, null response, error code or bad data.
        mCallBack.handleResponse(mContext, scheduleTime);
    }

    public void post() {

        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<>("OverTimeDate", mOverTimeDate));
        super.postData(params, mContext.getResources().getString(R.string.loading_data), null);
    }

    public interface API_QueryOverTimeScheduleCallBack {

        public void handleResponse(Context context, ScheduleTime scheduleTime);
    }
}
