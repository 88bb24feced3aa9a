/*
 * Posts a company id, line id and line key to the QueryTrafficLineStop endpoint and turns the
 * reply into a list of MyCarDetail records, each with its own parsed StopInfo list. The caller
 * builds the object, sets a callback, then calls post, and the RESTAPI base later hands the HTTP
 * status and body to onHandleResponse. On result code 0 the raw data field is first cached for the
 * line through AppSharedRouteData, then each line item and its nested stops are parsed. The
 * callback gets the list, an empty list for code 1, or null on failure and also when code 0 comes
 * with an empty array.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.MyCarDetail;
import com.taltario.camp.qpay.data.StopInfo;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.CmpJson;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class API_QueryTrafficLineStop extends RESTAPI
{
    /**
     * Called once per onHandleResponse call while a callback is set; the list argument may be null
     * or empty, as onHandleResponse describes.
     */
    public interface API_QueryTrafficLineStopCallBack
    {
        void handleResponse(Context context, ArrayList<MyCarDetail> myCarDetailList);
    }

    // ==================================================================================

    private static final String API = "QueryTrafficLineStop";

    /**
     * Used for toasts, resource strings and the route-data cache, and handed back to the callback.
     */
    private Context mContext;
    private API_QueryTrafficLineStopCallBack mCallBack;
    /**
     * mCompanyId picks the AppSharedRouteData store; with mLineId and mLineKey it also forms the
     * request body, and mLineId is the key the raw stop data is saved under.
     */
    private String mCompanyId;
    private String mLineId;
    private String mLineKey;

    public API_QueryTrafficLineStop(Context context, String companyId, String lineId, String lineKey, boolean showLoading)
    {
        super(context, API, showLoading);
        mContext = context;
        mCompanyId = companyId;
        mLineId = lineId;
        mLineKey = lineKey;
    }

    /**
     * Must be set before the response arrives, because onHandleResponse does nothing without it.
     */
    public void setCallBack(API_QueryTrafficLineStopCallBack callBack)
    {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response)
    {
        // With no callback the whole body is skipped, including the cache write and every toast.
        if(mCallBack != null)
        {
            // Stays null for a null response, a non-200 status, an unknown code, a parse failure,
            // or code 0 with an empty array.
            ArrayList<MyCarDetail> myCars = null;

            // A null response or a non-200 status shows no toast and only yields a null list.
            if((response != null) && (response.first == 200))
            {
                try
                {
                    // The body is read here for its code, message and item array, and read again
                    // below as a plain JSONObject to reach the raw data field.
                    CmpJson json = new CmpJson(response.second, "2");
                    if(json.getCode().equals("0"))
                    {
                        // 先把路線站點資料儲存到app.data中
                        AppSharedRouteData appData = new AppSharedRouteData(mContext, mCompanyId);
                        // The cache write comes before item parsing, so a failure in a later item
                        // still leaves the stop data stored.
                        JSONObject jData = new JSONObject(response.second);
                        String stopData = jData.getString("data");
                        // Stored per line id inside the company's store, so another line of the
                        // same company is kept separately.
                        appData.setStopData(mLineId, stopData);

                        // 把資料寫入MyCarDetail
                        JSONArray jArray = json.getArrayData();
                        // An empty array leaves myCars null rather than empty.
                        if (jArray.length() > 0)
                        {
                            myCars = new ArrayList<>();
                            for (int i=0; i<jArray.length(); i++)
                            {
                                JSONObject item = jArray.getJSONObject(i);

                                // get stop info
                                ArrayList<StopInfo> stopInfoList = new ArrayList<>();
                                // StopInfo is taken as a string and parsed into its own JSONArray.
                                String stopInfoJson = item.getString("StopInfo");
                                JSONArray stopInfoArray =  new JSONArray(stopInfoJson);
                                // A line with no stops still gets a MyCarDetail, with an empty
                                // stop list.
                                if(stopInfoArray.length() > 0)
                                {
                                    for(int j=0;j < stopInfoArray.length(); j++)
                                    {
                                        JSONObject stopItem = stopInfoArray.getJSONObject(j);
                                        // Every stop field is read with getString, so one missing
                                        // key in any stop throws and fails the whole response;
                                        // coordinates and the sort number stay strings.
                                        StopInfo st = new StopInfo
                                                (
                                                    stopItem.getString("SortNumber"),
                                                    stopItem.getString("StopId"),
                                                    stopItem.getString("StopKey"),
                                                    stopItem.getString("StopName"),
                                                    stopItem.getString("StopTime"),
                                                    stopItem.getString("StopAddress"),
                                                    stopItem.getString("StopMemo"),
                                                    stopItem.getString("PictureFile"),
                                                    stopItem.getString("PictureUrl"),
                                                    stopItem.getString("PictureContentType"),
                                                    stopItem.getString("LatitudeNo"),
                                                    stopItem.getString("LongitudeNo"),
                                                    stopItem.getString("IsMyStop"),
                                                    stopItem.getString("StopType")
                                                );
                                        stopInfoList.add(st);
                                    }
                                }

                                // Arguments must follow the MyCarDetail constructor's order; the
                                // stop list built above goes in right after LineTypeTrack.
                                MyCarDetail myCar = new MyCarDetail
                                        (
                                            item.getString("LineId"),
                                            item.getString("LineType"),
                                            item.getString("LineName"),
                                            item.getString("LineOwner"),
                                            item.getString("OwnerName"),
                                            item.getString("OwnerExtension"),
                                            item.getString("OwnerExtension"),
                                            item.getString("MapFile"),
                                            item.getString("StandByFile"),
                                            item.getString("LineTypeMemo"),
                                            item.getString("ShiftCode"),
                                            item.getString("LineTypeTrack"),
                                            stopInfoList,
                                            item.getString("CompanyId"),
                                            item.getString("CompanyName"),
                                            item.getString("CAMPUserId"),
                                            item.getString("LineTypePrecautions")
                                        );
                                myCars.add(myCar);
                            }
                        }
                    }
                    else if(json.getCode().equals("1"))
                    {
                        // Code 1 yields an empty list, which callers can tell apart from the null
                        // that failures give.
                        myCars = new ArrayList<>();
                    }
                    else
                    {
                        // error messages
                        Toast.makeText(mContext, json.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception ex)
                {
                    // myCars is created before the loop. If a later item throws, the items already
                    // parsed are discarded and the callback gets null.
                    myCars = null;
                    // The same connect-failed message is shown whatever the cause of the
                    // exception.
                    Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                }
            }

            // Reached on every path once a callback is set, so the caller always hears back
            // exactly once per response.
            mCallBack.handleResponse(mContext, myCars);
        }
    }

    /**
     * Sends the three constructor values as named parameters with the loading text from resources;
     * the result arrives later through onHandleResponse.
     */
    public void post()
    {
        ArrayList<Pair<String, Object>> paras = new ArrayList<>();
        paras.add(new Pair<String, Object>("CompanyId", mCompanyId));
        paras.add(new Pair<String, Object>("LineId", mLineId));
        paras.add(new Pair<String, Object>("LineKey", mLineKey));
        super.postData(paras, mContext.getResources().getString(R.string.loading_data), null);
    }
}
