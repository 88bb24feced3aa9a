/*
 * Fetches the overtime cars for one date and returns them as OvertimeCar rows. post sends the date
 * as the single form pair. onHandleResponse reads the reply through CmpJson, builds a list on
 * success, and shows server or failure messages as long toasts. It then passes the list, or null,
 * to the callback.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.OvertimeCar;
import com.taltario.camp.qpay.library.CmpJson;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class API_QueryOverTimeListByDate extends RESTAPI {

    private static final String API = "QueryOverTimeListByDate";
    private API_QueryOverTimeListByDateCallBack mCallBack;
    private Context mContext;
    /**
     * Sent unchanged as the OverTimeDate pair; no format check is done here.
     */
    private String mOverTimeDate;

    public API_QueryOverTimeListByDate(Context context, String OverTimeDate, boolean isCaching) {

        super(context, API, isCaching);
        this.mContext = context;
        this.mOverTimeDate = OverTimeDate;
    }

    public void setCallBack(API_QueryOverTimeListByDateCallBack callBack) {

        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> cmpResponse) {

        if (mCallBack == null)
            return ;

        ArrayList<OvertimeCar> overtimeCarList = null;
        if (cmpResponse != null) {
            if(Integer.valueOf(cmpResponse.first) == 200) {

                try {

                    CmpJson cmpJson = new CmpJson(cmpResponse.second, "2");

                    String errorCode = cmpJson.getCode();

                    if(errorCode.equals("0")) {

                        // Created before reading, so a success with no rows gives an empty list
                        // rather than null.
                        overtimeCarList = new ArrayList<>();
                        JSONArray dataList = cmpJson.getArrayData();
                        if (dataList.length() > 0) {

                            for (int i = 0; i < dataList.length(); i++) {

                                JSONObject data = dataList.getJSONObject(i);

                                // Uses the same OvertimeCar type as the full list but fills only
                                // the line, stop, car, company and date fields. The employee,
                                // department, change code and apply-key slots get empty strings.
                                // The last two slots carry StopFlag and CombineData, which the
                                // full list leaves empty. Code reading these objects must check
                                // which set of fields is filled.
                                OvertimeCar overtimeCar = new OvertimeCar(
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        data.getString("OverTimeDate"),
                                        data.getString("ScheduleTime"),
                                        "",
                                        data.getString("LineName"),
                                        data.getString("StopName"),
                                        data.getString("CarType"),
                                        data.getString("CarTypeName"),
                                        data.getString("CarNumber"),
                                        data.getString("MemberCount"),
                                        "",
                                        data.getString("CompanyId"),
                                        data.getString("CompanyName"),
                                        data.getString("CAMPUserId"),
                                        data.getString("StopFlag"),
                                        data.getString("CombineData"));

                                overtimeCarList.add(overtimeCar);
                            }
                        }
                    } else {

                        String Message = cmpJson.getMessage();
                        Toast.makeText(mContext, Message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // A missing key in any row throws and lands here. The partly built list is
                    // dropped, so the callback sees null rather than a short list.
                    overtimeCarList = null;
                    Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Non-200 statuses and null responses reach here with a null list and no toast.
        mCallBack.handleResponse(mContext, overtimeCarList);
    }

    public void post() {

        List<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<>("OverTimeDate", mOverTimeDate));
        super.postData(params, mContext.getResources().getString(R.string.loading_data), null);
    }

    public interface API_QueryOverTimeListByDateCallBack {

        public void handleResponse(Context context, ArrayList<OvertimeCar> overtimeCarList);
    }
}
