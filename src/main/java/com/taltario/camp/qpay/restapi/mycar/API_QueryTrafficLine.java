/*
 * Searches traffic lines by company, name, line, shift, status and modification-date filters and
 * returns each match as a MyCarInfo. The caller sets a callback and calls post, which sends the
 * filters as six form pairs. onHandleResponse parses the reply through CmpJson and gives the
 * callback a list on success, or null otherwise. Server messages and failures are shown as short
 * toasts.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.MyCarInfo;
import com.taltario.camp.qpay.library.CmpJson;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class API_QueryTrafficLine extends RESTAPI {

    private static final String API = "QueryTrafficLine";
    private API_QueryTrafficLineCallBack mCallBack;
    private Context mContext;

    private String mCompanyId;
    private String mSearchName;
    private String mLineId;
    private String mShiftCode;
    private String mLineStatus;
    private String mModifyDate;

    /**
     * The filters are taken in the order CompanyId, LineId, SearchName, which differs from the
     * order post sends them. Callers must pass them positionally as declared here.
     */
    public API_QueryTrafficLine(Context context, String CompanyId, String LineId, String SearchName, String ShiftCode, String LineStatus, String ModifyDate, boolean isCaching) {

        super(context, API, isCaching);
        this.mContext = context;
        this.mCompanyId = CompanyId;
        this.mSearchName = SearchName;
        this.mLineId = LineId;
        this.mShiftCode = ShiftCode;
        this.mLineStatus = LineStatus;
        this.mModifyDate = ModifyDate;
    }


    public void setCallBack(API_QueryTrafficLineCallBack callBack) {
        this.mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> cmpResponse) {

        if (mCallBack == null)
            return ;

        ArrayList<MyCarInfo> mInfoList = null;
        if (cmpResponse != null) {
            if (200 == cmpResponse.first) {

                try {

                    CmpJson cmpJson = new CmpJson(cmpResponse.second, "2");

                    JSONArray dataList = cmpJson.getArrayData();
                    String errorCode = cmpJson.getCode();


                    if(errorCode.equals("0")) {

                        // An empty list on success means no lines matched; null means the request
                        // or parsing failed.
                        mInfoList = new ArrayList<MyCarInfo>();
                        if(dataList.length() > 0) {
                            for (int i = 0; i < dataList.length(); i++) {

                                JSONObject data = dataList.getJSONObject(i);

                                // All sixteen keys are read with getString, so one missing key in
                                // any row throws and the whole result is dropped in the catch.
                                // CombineData is passed on as a string.
                                MyCarInfo info = new MyCarInfo(
                                        data.getString("LineId"),
                                        data.getString("LineKey"),
                                        data.getString("LineName"),
                                        data.getString("PictureFile"),
                                        data.getString("PictureUrl"),
                                        data.getString("PictureContentType"),
                                        data.getString("LineMemo"),
                                        data.getString("ShiftCode"),
                                        data.getString("CancelDate"),
                                        data.getString("LineStatus"),
                                        data.getString("LineStatusName"),
                                        data.getString("ShiftName"),
                                        data.getString("CompanyId"),
                                        data.getString("CompanyName"),
                                        data.getString("CAMPUserId"),
                                        data.getString("CombineData")
                                        );

                                mInfoList.add(info);
                            }
                        }
                    }
                    else{
                        String Message = cmpJson.getMessage();
                        Toast.makeText(mContext, Message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Cleared so that rows parsed before the failing one are not returned.
                    mInfoList = null;
                    Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Also reached with null for non-200 statuses and null responses, which show no toast.
        mCallBack.handleResponse(mContext, mInfoList);
    }

    public void post() {

        List<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();

        // Pairs go out in this order, with SearchName before LineId. The company comes from the
        // constructor argument, not from stored preferences.
        params.add(new Pair("CompanyId", mCompanyId));
        params.add(new Pair("SearchName", mSearchName));

        params.add(new Pair("LineId", mLineId));
        params.add(new Pair("ShiftCode", mShiftCode));
        params.add(new Pair("LineStatus", mLineStatus));
        params.add(new Pair("ModifyDate", mModifyDate));

        super.postData(params, mContext.getResources().getString(R.string.loading_data), null);
    }

    public interface API_QueryTrafficLineCallBack {
        public void handleResponse(Context context, ArrayList<MyCarInfo> mInfoList);
    }
}
