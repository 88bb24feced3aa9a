/*
 * Sends an error report to the ErrorLog endpoint on the service URL from
 * getServiceURL_DEFAULT_SERVICE_URL4 through RESTAPI. The report holds the account id, title and
 * content. The HTTP status is passed to an optional callback, which must be set before post so
 * that onHandleResponse has somewhere to deliver it.
 */
package com.syriza.cmp.restapi;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.R;

import java.util.ArrayList;
import java.util.List;

public class API_ErrorLog extends RESTAPI {
	private static final String API = "CMPAPI_Extension/ErrorLog/ErrorLog";
    private static final String PARA_ACCOUNT_ID = "AccountID";
    private static final String PARA_TITLE = "Title";
    private static final String PARA_CONTENT = "Content";
    
    private Context mContext;
    private String mAccountID;
    private String mTitle;
    private String mContent;

    private API_ErrorLogCallBack mCallBack;
    
	public API_ErrorLog(Context context, String accountID, String title, String content) {
        super(context, getServiceURL_DEFAULT_SERVICE_URL4(context), API);
        mContext = context;
        mAccountID = accountID;
        mTitle = title;
        mContent = content;
	}
	
	public API_ErrorLog(Context context, String accountID, String title, String content, boolean isShowProgressDialog) {
        super(context, getServiceURL_DEFAULT_SERVICE_URL4(context), API, isShowProgressDialog);
        mContext= context;
        mAccountID = accountID;
        mTitle = title;
        mContent = content;
	}

	public void setCallBack(API_ErrorLogCallBack callback) {
        mCallBack = callback;
    }
	
	@Override
    public void onHandleResponse(Pair<Integer, String> response) {
        if (mCallBack != null) {
            // err stays 0 for a null response; otherwise it is the status code, such as 200.
            int err = 0;
            if (response != null) {
                err = response.first.intValue();
            }
            mCallBack.handleResponse(mContext, err);
        }
    }
	
	public void post() {
		 List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
         parameters.add(new Pair<String, String>(PARA_ACCOUNT_ID, mAccountID));
         parameters.add(new Pair<String, String>(PARA_TITLE, mTitle));
         parameters.add(new Pair<String, String>(PARA_CONTENT, mContent));
         // The report resource string is passed as the progress text shown while posting.
         super.postData(parameters, mContext.getResources().getString(R.string.process_message_report), null);
	}
	
	public interface API_ErrorLogCallBack {
        public void handleResponse(Context context, int err);
    }
}
