/*
 * Uploads one file through the base class's uploadFile, with a UserId form field and a bearer
 * token from UserTokenHelper. It reports the modify date and photo path from the reply to the
 * callback. Replies are unwrapped by CmpJson, and only code "0" yields values; every other outcome
 * gives the callback nulls. If no callback is set the reply is ignored.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.data.CmpJson;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.restapi.RESTAPI;
import com.taltario.camp.qpay.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class API_UpdatePersonalPhoto extends RESTAPI {
	private static final String API = "CAMPApp/UpdateMyPhoto";
	private static final String TAG = "API_UpdatePersonalPhoto";
	private static final String PARA_USERID = "UserId";
	private static final String PARA_MODIFYDATE = "ModifyDate";
	private static final String PARA_PHOTOPATH = "PhotoPath";

	public interface API_UpdatePersonalPhotoCallBack {
		public void handleResponse(Context pContext, String modifyDate, String photopath);
	}

	private API_UpdatePersonalPhotoCallBack mCallBack;
	private Context mContext;
	String mUserId;

	public API_UpdatePersonalPhoto(Context context, String userId, boolean isAsync) {
		super(context, RESTAPI.getServiceURL_DEFAULT_SERVICE_URL1(context), API, isAsync);

		mContext = context;
		mUserId = userId;
	}

	public void setCallBack(API_UpdatePersonalPhotoCallBack callback) {
		mCallBack = callback;
	}

	@Override
	public void onHandleResponse(Pair<Integer, String> response) {
		if (mCallBack != null) {
			String ModifyDate = null;
			String PhotoPath = null;

			// A null response falls straight to the final call with both values null.
			if (response != null) {
				if (response.first == 200) {
					count = 0;
					try {
						CmpJson jsonWrapper = new CmpJson(response.second, "1");
						// A non-zero code is only logged, and the callback still runs with nulls
						// at the end.
						if (jsonWrapper.getCode().equals("0")) {
							JSONObject jsonObject = jsonWrapper.getData();
							ModifyDate = jsonObject.getString(PARA_MODIFYDATE);
							PhotoPath = jsonObject.getString(PARA_PHOTOPATH);
						} else {
							Log.v(TAG, jsonWrapper.getMessage());
						}
					} catch (Exception e) {
						Log.e(TAG, e.getLocalizedMessage(), e);
						// On this path listeners receive null results once, and the method returns.
						mCallBack.handleResponse(mContext, null, null);
						Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
						return;
					}
				} else if (401 == response.first && count == 0) {
					count++;
				} else {
					// Other statuses get a single null call here and skip the final callback below.
					mCallBack.handleResponse(mContext, null, null);
					Toast.makeText(mContext, R.string.error_message_connect_failed3, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			mCallBack.handleResponse(mContext, ModifyDate, PhotoPath);
		}
	}

	/**
	 * Shared across replies and reset by each 200, so only one 401 per success gets the quiet
	 * path.
	 */
	int count = 0;

	public void uploadFile(String fileUriString) {
		ArrayList<RESTHeader> headers = new ArrayList<>();
		String token = UserTokenHelper.getUserToken(mContext, "CAMP");
		headers.add(new RESTHeader("Authorization", "Bearer " + token));
		ArrayList<String> fileUris = new ArrayList<>();
		fileUris.add(fileUriString);

		ArrayList<Pair<String, String>> fields = new ArrayList<>();
		fields.add(new Pair<String, String>(PARA_USERID, mUserId));

		super.uploadFile(fields, mContext.getString(R.string.process_message_update), fileUris);
	}
}
