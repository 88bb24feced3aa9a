/*
 * Posts a company id and line id to the QueryTrafficLineStopByUser endpoint and builds a list of
 * MyCarDetail records, each holding its parsed StopInfo list. The caller sets a callback and calls
 * post, and the RESTAPI base then passes the HTTP status and body to onHandleResponse. It parses
 * items the same way as the line-key query but sends no line key, caches nothing, and has no
 * separate code for an empty result. The callback gets the list on code 0, or null in every other
 * case, including code 0 with an empty array.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.MyCarDetail;
import com.taltario.camp.qpay.data.StopInfo;
import com.taltario.camp.qpay.library.CmpJson;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class API_QueryTrafficLineStopByUser extends RESTAPI
{
    /**
     * Called once per onHandleResponse call while a callback is set; a null list means failure, an
     * error code or no items.
     */
    public interface API_QueryTrafficLineStopByUserCallBack
    {
        void handleResponse(Context context, ArrayList<MyCarDetail> myCarDetailList);
    }

    // ==================================================================================

    private static final String API = "QueryTrafficLineStopByUser";

    /**
     * Used for toasts and resource strings, and passed back to the callback.
     */
    private Context mContext;
    private API_QueryTrafficLineStopByUserCallBack mCallBack;
    /**
     * Both ids come from the constructor and are only used as request parameters.
     */
    private String mCompanyId;
    private String mLineId;

    public API_QueryTrafficLineStopByUser(Context context, String companyId, String lineId, boolean showLoading)
    {
        super(context, API, showLoading);
        mContext = context;
        mCompanyId = companyId;
        mLineId = lineId;
    }

    /**
     * Without a callback onHandleResponse skips all parsing and shows no toast.
     */
    public void setCallBack(API_QueryTrafficLineStopByUserCallBack callBack)
    {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response)
    {
        if(mCallBack != null)
        {
            // Null unless code 0 brings at least one item and every item parses.
            ArrayList<MyCarDetail> myCars = null;

            // A null response or a non-200 status shows no toast and reports null.
            if((response != null) && (response.first == 200))
            {
                try
                {
                    // CmpJson supplies the code, the message and the item array used below.
                    CmpJson json = new CmpJson(response.second, "2");
                    if(json.getCode().equals("0"))
                    {
                        JSONArray jArray = json.getArrayData();
                        // An empty item array leaves myCars null, not empty.
                        if(jArray.length() > 0)
                        {
                            // The list exists before the loop, but a failure partway through
                            // discards the items parsed so far and the callback gets null.
                            myCars = new ArrayList<>();
                            for(int i = 0; i < jArray.length(); i++)
                            {
                                JSONObject item = jArray.getJSONObject(i);

                                // get stop info
                                ArrayList<StopInfo> stopInfoList = new ArrayList<>();
                                // StopInfo is taken as a string and parsed into its own JSONArray.
                                String stopInfoJson = item.getString("StopInfo");
                                JSONArray stopInfoArray =  new JSONArray(stopInfoJson);
                                // A line with no stops keeps an empty stop list and is still
                                // added.
                                if(stopInfoArray.length() > 0)
                                {
                                    for(int j=0;j < stopInfoArray.length(); j++)
                                    {
                                        JSONObject stopItem = stopInfoArray.getJSONObject(j);
                                        // Every stop field is read with getString, so a single
                                        // missing key in any stop throws and sends control to the
                                        // catch; coordinates stay strings.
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

                                // Arguments must follow the MyCarDetail constructor's order, with
                                // the stop list placed after LineTypeTrack.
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
                    else
                    {
                        // error messages
                        Toast.makeText(mContext, json.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception ex)
                {
                    // Only the generic connect-failed text is shown; the exception's detail is
                    // not.
                    myCars = null;
                    Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                }
            }

            // Reached on every path once a callback is set, so each response produces one
            // callback.
            mCallBack.handleResponse(mContext, myCars);
        }
    }

    /**
     * Only company id and line id are sent; the reply comes back later through onHandleResponse.
     */
    public void post()
    {
        ArrayList<Pair<String, Object>> paras = new ArrayList<>();
        paras.add(new Pair<String, Object>("CompanyId", mCompanyId));
        paras.add(new Pair<String, Object>("LineId", mLineId));
        super.postData(paras, mContext.getResources().getString(R.string.loading_data), null);
    }
}
