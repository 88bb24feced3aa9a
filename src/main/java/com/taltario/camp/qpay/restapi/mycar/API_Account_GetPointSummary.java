/*
 * Requests a point summary for a counter and hands the listener a PointSummaryTotalModel parsed
 * with Gson, or a message. post() sends ShowPointDetail and CounterID, plus an auth token read
 * from AppSharedRouteData keyed by the stored company id, as an encrypted JSON body. It also sends
 * the common headers and two more. onHandleResponse decrypts the reply and checks its code. On
 * success it maps only the data object into the model. Every error path, including logout on 409
 * or a 1202 message, leaves the model null.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.UserTokenHelper;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.PointSummaryTotalModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_Account_GetPointSummary extends RESTAPI {

	private static final String API = "Account/1001-0110001818/GetPointSummary";
	private String mCounterID;
    private String mShowPointDetail;
	private Context mContext;
	private API_Account_GetPointSummaryCallBack mCallBack;
	/**
	 * Reset to 0 by a 200; only the first 401 after that is swallowed with an empty message and a
	 * null model.
	 */
	int count = 0;
	
	public API_Account_GetPointSummary(Context context, String CounterID, String ShowPointDetail, boolean isShowLoading) {
		super(context, API, isShowLoading);
		mContext = context;
		mCounterID = CounterID;
		mShowPointDetail = ShowPointDetail;
	}
	
	public void setCallBack(API_Account_GetPointSummaryCallBack listener) {
		mCallBack = listener;
	}
	
	public interface API_Account_GetPointSummaryCallBack {
		void handleResponse(Context context, PointSummaryTotalModel data, String message);
	}
	
	@Override
	public void onHandleResponse(Pair<Integer, String> result) {
		if (mCallBack != null) {
			// Stays null unless the status is 200 and the code is 0, so a listener must treat null
			// as failure and read the message.
			PointSummaryTotalModel pointSummaryTotalModel = null;
			String message = "";
	  		if(result != null) {
	  			if(result.first == 200) {
					count = 0;
					String resultDecrypt = new CommonFunction().DecryptAES(result.second);
					try {
						JSONObject jsonObject = new JSONObject(resultDecrypt);

						int statusCode = jsonObject.getInt("code");
						if (statusCode == 0) {
							Gson gson = new Gson();
							// Only the data object is mapped. If data is missing, getJSONObject
							// throws, and the exception text becomes the message while the model
							// stays null.
							pointSummaryTotalModel = gson.fromJson(new JSONObject(resultDecrypt).getJSONObject("data").toString(), PointSummaryTotalModel.class);
							pointSummaryTotalModel.setPointSummaryCollection(pointSummaryTotalModel.getPointSummaryCollection());
						} else {
							message = new JSONObject(resultDecrypt).getString("message");
						}
					} catch (Exception e) {
						message = e.getMessage();
					}
				} else {
					// 409 calls performLogout; all other statuses decrypt the body for a message,
					// using the connection-failure string when decryption yields null.
					if((401 == result.first) && (count == 0)) {
						count++;
					} else if(409 == result.first) {
						performLogout(mContext);
					} else {
						try {
							String resultDecrypt = new CommonFunction().DecryptAES(result.second);
							if (resultDecrypt==null)
								message = mContext.getString(R.string.error_message_connect_failed3);
							else
								message = new JSONObject(resultDecrypt).getString("message");
						} catch (Exception e) {
							message = e.getMessage();
						}
					}
				}
	  			
	  			// Any message containing 1202 also calls performLogout(mContext, true) before the
	  			// listener runs.
	  			if(message != null && message.contains("1202")) {
	  				performLogout(mContext, true);
	  			}
	  		}

			
			mCallBack.handleResponse(mContext, pointSummaryTotalModel, message);
		}
	}

	public void post() {
		AppSharedSystemPreference sysPref = new AppSharedSystemPreference(mContext);
		// The route data is looked up by the company id from this app's AppSharedSystemPreference,
		// and its token is sent both in the body and as the AuthToken header.
		AppSharedRouteData appSharedRouteData = new AppSharedRouteData(mContext.getApplicationContext(), sysPref.getCompanyID());
		String data = "{\"ShowPointDetail\":" + JSONObject.quote(String.valueOf(mShowPointDetail)) + ",\"CounterID\":" + JSONObject.quote(String.valueOf(mCounterID)) + ", " +
						"\"AuthToken\":" + JSONObject.quote(String.valueOf(appSharedRouteData.getAuthToken())) + "}";


		TimeZone tz = TimeZone.getDefault();
		int offset_Millis = tz.getRawOffset();
		int offset_Hrs = offset_Millis / (1000 * 60 * 60);
		// For UTC+9 the raw offset is 32400000 ms, which gives hours 9 and minutes 0, so Offset is
		// 00900.
		int offset_Min = Math.abs(offset_Millis / (1000 * 60) % 60);
		String offset = String.format("%03d", offset_Hrs) + String.format("%02d", offset_Min);

		com.syriza.cmp.library.AppSharedSystemPreference sysPref1 = new com.syriza.cmp.library.AppSharedSystemPreference(mContext);
		List<RESTHeader> headers = new ArrayList<RESTHeader>();
		headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
		headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
		headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
		headers.add(new RESTHeader("Offset", offset));
		headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
		headers.add(new RESTHeader("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext, "QPAY")));
		headers.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));
		// These two headers come after the seven shared with API_Account_ConfigPayValidateData;
		// AppType is a fixed literal.
		headers.add(new RESTHeader("AuthToken", appSharedRouteData.getAuthToken()));
		headers.add(new RESTHeader("AppType", "E"));

		// The body is encrypted before postData sends it with the collected headers.
		super.postData(new CommonFunction().EncryptAES(data), mContext.getResources().getString(R.string.loading_data), headers);
	}

	
}
