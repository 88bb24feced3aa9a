/*
 * Posts four pay-password fields to the Account ConfigPayValidateData path and reports a success
 * flag plus a message to a listener. The constructor stores the fields, setCallBack registers the
 * listener, and post() builds the JSON body, encrypts it with CommonFunction and passes it with
 * auth and locale headers to RESTAPI.postData. The base class then calls onHandleResponse with the
 * HTTP status and encrypted body, which decrypts it and reads its code and message. setCallBack
 * must run before the response arrives: with no listener, the whole response, including logout
 * handling, is ignored.
 */
package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.UserTokenHelper;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.restapi.RESTAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class API_Account_ConfigPayValidateData extends RESTAPI {
	
	private static final String API = "Account/1001-0110001818/ConfigPayValidateData";
	private String mPayPassword;
    private String mPasswordValidateName;
    private String mValidatePhoneNumber;
    private String mIsConfigPassword;
	private Context mContext;
	private API_Account_ConfigPayValidateDataCallBack mCallBack;
	/**
	 * Per-instance 401 counter: the first 401 only increments it and reports an empty message, a
	 * later 401 before any 200 falls to the generic error branch, and a 200 resets it to 0.
	 */
	int count = 0;
	
	public API_Account_ConfigPayValidateData(Context context, String PayPassword, String PasswordValidateName, String ValidatePhoneNumber, String IsConfigPassword, boolean isShowLoading) {
		super(context, API, isShowLoading);
		mContext = context;
		mPayPassword = PayPassword;
		mPasswordValidateName = PasswordValidateName;
		mValidatePhoneNumber = ValidatePhoneNumber;
		mIsConfigPassword = IsConfigPassword;
	}
	
	public void setCallBack(API_Account_ConfigPayValidateDataCallBack listener) {
		mCallBack = listener;
	}
	
	public interface API_Account_ConfigPayValidateDataCallBack {
		void handleResponse(Context context, boolean success, String message);
	}
	
	@Override
	public void onHandleResponse(Pair<Integer, String> result) {
		if (mCallBack != null) {
			boolean success = false;
			String message = "";
	  		if(result != null) {
	  			// On 200, success needs the decrypted body's code to be 0; any other code passes
	  			// the server's message through instead.
	  			if(result.first == 200) {
					count = 0;
					String resultDecrypt = new CommonFunction().DecryptAES(result.second);
					try {
						JSONObject jsonObject = new JSONObject(resultDecrypt);

						int statusCode = jsonObject.getInt("code");
						if (statusCode == 0) {
							success = true;
						} else {
							message = new JSONObject(resultDecrypt).getString("message");
						}
					} catch (Exception e) {
						// Parse failures and missing fields land here, and getMessage can be null,
						// which is why the 1202 check below tests for null first.
						message = e.getMessage();
					}
				} else {
					// 409 calls performLogout and, like the first 401, leaves the message empty.
					if((401 == result.first) && (count == 0)) {
						count++;
					} else if(409 == result.first) {
						performLogout(mContext);
					} else {
						try {
							String resultDecrypt = new CommonFunction().DecryptAES(result.second);
							// Non-200 bodies are decrypted as well; a null decrypt result is
							// replaced by the localized connection-failure string.
							if (resultDecrypt==null)
								message = mContext.getString(R.string.error_message_connect_failed3);
							else
								message = new JSONObject(resultDecrypt).getString("message");
						} catch (Exception e) {
							message = e.getMessage();
						}
					}
				}
	  			
	  			// Checked after every status path: a message containing 1202 anywhere, whether
	  			// from the server or from an exception, calls performLogout(mContext, true), and
	  			// the listener is still called after it.
	  			if(message != null && message.contains("1202")) {
	  				performLogout(mContext, true);
	  			}
	  		}

			
			mCallBack.handleResponse(mContext, success, message);
		}
	}

	public void post() {
		// JSONObject.quote escapes and wraps each value, so a quote in an input cannot break the
		// JSON, and String.valueOf turns a null field into the text null. PayPassword goes out
		// with one space prepended to it.
		String data = "{\"PayPassword\":" + JSONObject.quote(" " + mPayPassword) + ", " +
						"\"PasswordValidateName\":" + JSONObject.quote(String.valueOf(mPasswordValidateName)) + ", " +
						"\"ValidatePhoneNumber\":" + JSONObject.quote(String.valueOf(mValidatePhoneNumber)) + ", " +
						"\"IsConfigPassword\":" + JSONObject.quote(String.valueOf(mIsConfigPassword)) + "}";

		TimeZone tz = TimeZone.getDefault();

		// getRawOffset leaves out daylight saving. For UTC+5:30 it is 19800000 ms, which gives
		// hours 5 and minutes 330 % 60 = 30, so the header is 00530; for UTC-3:30 it gives -03 and
		// abs(-210 % 60) = 30, so the header is -0330.
		int offset_Millis = tz.getRawOffset();
		int offset_Hrs = offset_Millis / (1000 * 60 * 60);
		int offset_Min = Math.abs(offset_Millis / (1000 * 60) % 60);

		String offset = String.format("%03d", offset_Hrs) + String.format("%02d", offset_Min);


		AppSharedSystemPreference sysPref = new AppSharedSystemPreference(mContext);
		List<RESTHeader> headers = new ArrayList<RESTHeader>();
		headers.add(new RESTHeader("x-api-key", getApiKey(mContext)));
		headers.add(new RESTHeader("X-API-Authorize", "QPayKey"));
		headers.add(new RESTHeader("X-Client-Identifier", "QPayApp"));
		headers.add(new RESTHeader("Offset", offset));
		headers.add(new RESTHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser()));
		// The bearer token is read from UserTokenHelper under QPAY each time post runs, not when
		// the object is built.
		headers.add(new RESTHeader("Authorization", "Bearer "+ UserTokenHelper.getUserToken(mContext, "QPAY")));
		headers.add(new RESTHeader("MobileDeviceID", new CommonFunction().getUniquePsuedoID()));

		// postData receives the encrypted string, not the plain JSON, along with the loading_data
		// text for the progress display.
		super.postData(new CommonFunction().EncryptAES(data), mContext.getResources().getString(R.string.loading_data), headers);
	}

	
}
