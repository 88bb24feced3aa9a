/*
 * Asks the QueryTrafficList endpoint for the users tied to one stop of one line, given by line key
 * and stop key, and returns a page of UserData records with the total and page numbers the server
 * reports. After setCallBack and post, the RESTAPI base delivers the status and body to
 * onHandleResponse. That method reads Total, Page and Data from the reply's data object and builds
 * one UserData per entry of the Data array.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.library.CmpJson;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class API_QueryTrafficList extends RESTAPI
{
    public interface API_QueryTrafficListCallBack
    {
        /**
         * total and page are 0 and the list null when nothing could be read.
         */
        void handleResponse(Context context, int total, int page, ArrayList<UserData> userDataList);
    }

    // ==================================================================================

    private static final String API = "QueryTrafficList";

    private Context mContext;
    private API_QueryTrafficListCallBack mCallBack;
    private String mCompanyId;
    private String mLineKey;
    private String mStopKey;

    public API_QueryTrafficList(Context context, String lineKey, String stopKey, boolean showLoading)
    {
        super(context, API, showLoading);
        mContext = context;
        mLineKey = lineKey;
        mStopKey = stopKey;
    }

    public void setCallBack(API_QueryTrafficListCallBack callBack)
    {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response)
    {
        if(mCallBack != null)
        {
            // These keep whatever was parsed before a failure; if Total is "35" but Page is
            // missing, the callback gets total 35, page 0 and a null list.
            int total = 0;
            int page = 0;
            ArrayList<UserData> userDataList = null;
            if((response != null) && (response.first == 200))
            {
                try
                {
                    // Total, Page and Data are read before the code is checked, so an error reply
                    // lacking them ends in the generic connect-failed toast instead of the
                    // server's message.
                    CmpJson json = new CmpJson(response.second, "1");
                    total = Integer.parseInt(json.getData().getString("Total"));
                    page = Integer.parseInt(json.getData().getString("Page"));
                    JSONArray jArray = new JSONArray(json.getData().getString("Data"));
                    if(json.getCode().equals("0"))
                    {
                        // An empty Data array leaves the list null while total and page still
                        // carry their parsed values.
                        if (jArray.length() > 0)
                        {
                            userDataList = new ArrayList<>();
                            for (int i = 0; i < jArray.length(); i++)
                            {
                                JSONObject jData = jArray.getJSONObject(i);
                                userDataList.add(new UserData(jData));
                            }
                        }

                    }
                    else
                    {
                        // error messages
                        Toast.makeText(mContext, json.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                catch(Exception ex)
                {
                    userDataList = null;
                    Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_LONG).show();
                }
            }

            mCallBack.handleResponse(mContext, total, page, userDataList);
        }
    }

    /**
     * Only line key and stop key are sent, and the response is handled in onHandleResponse.
     */
    public void post()
    {
        ArrayList<Pair<String, Object>> paras = new ArrayList<>();
        paras.add(new Pair<String, Object>("LineKey", mLineKey));
        paras.add(new Pair<String, Object>("StopKey", mStopKey));
        super.postData(paras, mContext.getResources().getString(R.string.loading_data), null);
    }
}
