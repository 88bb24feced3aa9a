/*
 * Searches payee accounts by CompanyPlant and Keyword and returns a PayeeAccountListModel to a
 * listener. post() builds and encrypts the body with the route-data auth token, then sends it with
 * nine headers through RESTAPI.postData. onHandleResponse decrypts the reply and maps data with
 * Gson when code is 0. Otherwise it keeps an empty model and passes the server or exception
 * message. 409 is handled apart from the other errors: it logs out, calls the listener and returns
 * at once.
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
import com.taltario.camp.qpay.data.PayeeAccountListModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_Account_PayeeAccountList extends RESTAPI {
	
	private static final String API = "Account/1001-0110001818/GetPayeeAccountList";
	private String mCompanyPlant;
	private String mKeyword;
	private Context mContext;
	private API_Account_PayeeAccountListCallBack mCallBack;
	/**
	 * The first 401 since the last 200 is swallowed; the listener then receives the empty
	 * placeholder model and an empty message.
	 */
	int count = 0;

	public API_Account_PayeeAccountList(Context context, String CompanyPlant, String Keyword, boolean isShowLoading) {
		super(context, API, isShowLoading);
		mContext = context;
		mCompanyPlant = CompanyPlant;
		mKeyword = Keyword;
	}
	
	public void setCallBack(API_Account_PayeeAccountListCallBack listener) {
		mCallBack = listener;
	}
	
	public interface API_Account_PayeeAccountListCallBack {
		void handleResponse(Context context, PayeeAccountListModel data, String message);
	}
	
	@Override
	public void onHandleResponse(Pair<Integer, String> result) {
		if (mCallBack != null) {
			// Starts as an empty instance, so every failure path except 409 still gives the
			// listener a non-null model; the message is what tells failure from an empty result.
			PayeeAccountListModel payeeAccountListModel = new PayeeAccountListModel();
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
							// Replaces the placeholder only on a 200 whose code is 0.
							payeeAccountListModel = gson.fromJson(new JSONObject(resultDecrypt).getJSONObject("data").toString(), PayeeAccountListModel.class);
						} else {
							message = new JSONObject(resultDecrypt).getString("message");
						}
					} catch (Exception e) {
						// getMessage may be null here, which the 1202 check below guards against.
						message = e.getMessage();
					}
				} else {
					if((401 == result.first) && (count == 0)) {
						count++;
					} else if(409 == result.first) {
						performLogout(mContext);
						// On 409 the callback fires once, here with a null model, and the
						// method returns before the call below.
						mCallBack.handleResponse(mContext, null, "");
						return;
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
	  			
	  			// Not reached for 409, because that branch returns first.
	  			if(message != null && message.contains("1202")) {
	  				performLogout(mContext, true);
	  			}
	  		}

			
			mCallBack.handleResponse(mContext, payeeAccountListModel, message);
		}
	}

	public void post() {
		AppSharedSystemPreference sysPref = new AppSharedSystemPreference(mContext);
		AppSharedRouteData appSharedRouteData = new AppSharedRouteData(mContext.getApplicationContext(), sysPref.getCompanyID());
		// String.valueOf turns a null keyword or plant into the text null, which is then quoted as
		// a normal string value.
		String data = "{\"CompanyPlant\":" + JSONObject.quote(String.valueOf(mCompanyPlant)) + ",\"Keyword\":" + JSONObject.quote(String.valueOf(mKeyword)) + "," +
					  "\"AuthToken\":" + JSONObject.quote(String.valueOf(appSharedRouteData.getAuthToken())) + "}";


		TimeZone tz = TimeZone.getDefault();
		int offset_Millis = tz.getRawOffset();
		int offset_Hrs = offset_Millis / (1000 * 60 * 60);
		int offset_Min = Math.abs(offset_Millis / (1000 * 60) % 60);
		// For UTC+1 the raw offset is 3600000 ms, which gives hours 1 and minutes 0, so Offset is
		// 00100.
		String offset = String.format("%03d", offset_Hrs) + String.format("%02d", offset_Min);

		com.syriza.cmp.library.AppSharedSystemPreference sysPref1 = new com.syriza.cmp.library.AppSharedSystemPreference(mContext);
		List<RESTHeader> headers = new ArrayList<RESTHeader>();
		headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
		headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
		headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
		headers.add(new RESTHeader("Offset", offset));
		headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
		headers.add(new RESTHeader("Authorization", "Bearer "+ UserTokenHelper.getUserToken(mContext, "QPAY")));
		headers.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));
		// The auth token is sent twice: once in the body and once as this header.
		headers.add(new RESTHeader("AuthToken", appSharedRouteData.getAuthToken()));
		headers.add(new RESTHeader("AppType", "E"));

		// The loading text comes from resources each time post runs.
		super.postData(new CommonFunction().EncryptAES(data), mContext.getResources().getString(R.string.loading_data), headers);
	}

}
