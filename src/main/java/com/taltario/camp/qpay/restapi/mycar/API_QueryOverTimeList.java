/*
 * Fetches the overtime car list and converts each returned row into an OvertimeCar. post sends an
 * empty parameter list, so the request is identified only by its endpoint name. onHandleResponse
 * parses the reply through CmpJson. The callback receives a list, possibly empty, on success, or
 * null on any failure. Server error messages and parse failures are shown as long toasts before
 * the callback runs.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class API_QueryOverTimeList extends RESTAPI {

    private static final String API = "QueryOverTimeList";
    private API_QueryOverTimeListCallBack mCallBack;
    private Context mContext;

    public API_QueryOverTimeList(Context context, boolean isCaching) {

        super(context, API, isCaching);
        this.mContext = context;
    }

    public void setCallBack(API_QueryOverTimeListCallBack callBack) {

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

                        // The list is created before the rows are read, so a success code with no
                        // rows yields an empty list. Callers can tell this apart from the null
                        // returned on failure.
                        overtimeCarList = new ArrayList<>();
                        JSONArray dataList = cmpJson.getArrayData();
                        if (dataList.length() > 0) {

                            for (int i = 0; i < dataList.length(); i++) {

                                JSONObject data = dataList.getJSONObject(i);

                                // Every key read here must be present. One missing key in any row
                                // throws, and the catch below discards the whole list. The last
                                // two constructor slots get empty strings because this reply is
                                // not read for them.
                                OvertimeCar overtimeCar = new OvertimeCar(
                                        data.getString("EmployeeId"),
                                        data.getString("EmployeeChineseName"),
                                        data.getString("EmployeeEnglishName"),
                                        data.getString("DeptCode"),
                                        data.getString("DeptChineseName"),
                                        data.getString("OverTimeDate"),
                                        data.getString("ScheduleTime"),
                                        data.getString("ChangeCode"),
                                        data.getString("LineName"),
                                        data.getString("StopName"),
                                        data.getString("CarType"),
                                        data.getString("CarTypeName"),
                                        data.getString("CarNumber"),
                                        data.getString("MemberCount"),
                                        data.getString("OverTimeApplyKey"),
                                        data.getString("CompanyId"),
                                        data.getString("CompanyName"),
                                        data.getString("CAMPUserId"),
                                        "",
                                        "");

                                overtimeCarList.add(overtimeCar);
                            }
                        }
                    } else {

                        String Message = cmpJson.getMessage();
                        Toast.makeText(mContext, Message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Reset to null so a partly filled list, holding the rows before the failing
                    // one, is never passed on.
                    overtimeCarList = null;
                    Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Called for every response once a callback is set, including non-200 statuses, which
        // arrive as null with no toast.
        mCallBack.handleResponse(mContext, overtimeCarList);
    }

    public void post() {

        super.postData(new ArrayList<Pair<String, Object>>(), mContext.getResources().getString(R.string.loading_data), null);
    }

    public interface API_QueryOverTimeListCallBack {

        public void handleResponse(Context context, ArrayList<OvertimeCar> overtimeCarList);
    }
}
