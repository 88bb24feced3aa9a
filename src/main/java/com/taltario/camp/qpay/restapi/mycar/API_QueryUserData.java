/*
 * Fetches the current user's record from the QueryUserData endpoint, sending an empty parameter
 * list, and returns it as one UserData built from the reply's data object. The caller sets a
 * callback and calls post; onHandleResponse then passes either that UserData or null.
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

import org.json.JSONObject;

public class API_QueryUserData extends RESTAPI
{
    public interface API_QueryUserDataCallBack
    {
        /**
         * userData is null whenever the call failed or returned no data.
         */
        void handleResponse(Context context, UserData userData);
    }

    // ==================================================================================

    private static final String API = "QueryUserData";

    private Context mContext;
    private API_QueryUserDataCallBack mCallBack;

    public API_QueryUserData(Context context, boolean showLoading)
    {
        super(context, API, showLoading);
        mContext = context;
    }

    public void setCallBack(API_QueryUserDataCallBack callBack)
    {
        mCallBack = callBack;
    }

    @Override
    public void onHandleResponse(Pair<Integer, String> response)
    {
        if(mCallBack != null)
        {
            // Set only when a 200 reply has code 0 and a non-null data object.
            UserData userData = null;
            // A null response shows no toast and reports null; a non-200 status shows the
            // connect-failed message.
            if(response != null)
            {
                if(response.first == 200)
                {
                    try
                    {
                        CmpJson json = new CmpJson(response.second, "1");
                        if(json.getCode().equals("0"))
                        {
                            JSONObject data = json.getData();
                            // Code 0 without a data object reports null and shows no toast.
                            if(data != null)
                                userData = new UserData(data);
                        }
                        else
                        {
                            // error messages
                            Toast.makeText(mContext, json.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch(Exception ex)
                    {
                        Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
                }
            }

            mCallBack.handleResponse(mContext, userData);
        }
    }

    public void post()
    {
        // The list stays empty, so the endpoint is called with no parameters.
        ArrayList<Pair<String, Object>> paras = new ArrayList<>();
        super.postData(paras, mContext.getResources().getString(R.string.loading_data), null);
    }
}
