/*
 * Queries the detail of one overtime car entry and delivers it as an OvertimeCarDetail. The caller
 * sets a callback and calls post, which sends the six stored values as form pairs. The base class
 * passes the reply to onHandleResponse, which reads it through CmpJson and shows server or failure
 * messages as toasts. When a callback is set, it always receives either the detail or null.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.OvertimeCarDetail;
import com.taltario.camp.qpay.library.CmpJson;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class API_QueryOverTimeDetail extends RESTAPI {

    private static final String API = "QueryOverTimeDetail";
    private API_QueryOverTimeDetailCallBack mCallBack;
    private Context mContext;

    private String mOverTimeDate;
    private String mScheduleTime;
    private String mCarType;
    private String mCarNumber;
    private String mOverTimeApplyKey;
    private String mLanguage;

    public API_QueryOverTimeDetail(Context context, String OverTimeDate, String ScheduleTime, String CarType,
                                   String CarNumber, String OverTimeApplyKey, String Language,
                                   boolean isCaching) {

        super(context, API, isCaching);
        this.mContext = context;
        this.mOverTimeDate = OverTimeDate;
        this.mScheduleTime = ScheduleTime;
        this.mCarType = CarType;
        this.mCarNumber = CarNumber;
        this.mOverTimeApplyKey = OverTimeApplyKey;
        this.mLanguage = Language;
    }

    public void setCallBack(API_QueryOverTimeDetailCallBack callBack) {
        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> cmpResponse) {

        if (mCallBack == null)
            return ;

        OvertimeCarDetail overtimeCarDetail = null;
        if (cmpResponse != null) {
            // Any status other than 200, and a null response, skip parsing silently, so the
            // callback gets null with no toast.
            if(Integer.valueOf(cmpResponse.first) == 200) {

                try {

                    CmpJson cmpJson = new CmpJson(cmpResponse.second, "2");

                    String errorCode = cmpJson.getCode();

                    if(errorCode.equals("0")) {

                        JSONArray dataList = cmpJson.getArrayData();
                        if (dataList.length() > 0) {

                            // Each array element replaces the previous detail, so only the last
                            // element is returned. An empty array leaves the detail null.
                            for (int i = 0; i < dataList.length(); i++) {

                                JSONObject data = dataList.getJSONObject(i);

                                overtimeCarDetail = new OvertimeCarDetail(data);
                            }
                        }
                    } else {

                        String Message = cmpJson.getMessage();
                        Toast.makeText(mContext, Message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any failure while reading the reply, such as a missing code, shows the
                    // generic connection-failed toast. The detail built before the error, usually
                    // none, is kept.
                    Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                }
            }
        }

        mCallBack.handleResponse(mContext, overtimeCarDetail);
    }

    public void post() {

        List<Pair<String, Object>> params = new ArrayList<>();

        params.add(new Pair<>("OverTimeDate", mOverTimeDate));
        params.add(new Pair<>("ScheduleTime", mScheduleTime));
        params.add(new Pair<>("CarType", mCarType));
        params.add(new Pair<>("CarNumber", mCarNumber));
        params.add(new Pair<>("OverTimeApplyKey", mOverTimeApplyKey));
        params.add(new Pair<>("Language", mLanguage));

        // No custom headers are passed, unlike the payment request, so any headers come from the
        // base class.
        super.postData(params, mContext.getResources().getString(R.string.loading_data), null);
    }

    public interface API_QueryOverTimeDetailCallBack {
        public void handleResponse(Context context, OvertimeCarDetail overtimeCarDetail);
    }
}
