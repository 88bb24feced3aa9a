/*
 * Requests an access token by HTTP POST on a background thread, checks the returned JWT against
 * the expected account, and hands the outcome to a callback on the UI thread. The caller sets the
 * callback, the dialog flag and the message, then calls execute. onPreExecute may show a progress
 * dialog. doInBackground does the request and the check, and onPostExecute closes the dialog and
 * unpacks the three-element result array for the callback. The dialog reference pDlg is the state
 * shared between the steps before and after the background work.
 */
package com.syriza.cmp.restapi.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.syriza.cmp.R;
import com.syriza.cmp.library.QProgressDialog;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.PrematureJwtException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String varargs passed to execute are ignored because the endpoint and key come from string
 * resources. The result is an Object array holding the token, the expiry seconds and the error
 * message.
 */
public class API_GetUserTokenTask extends AsyncTask<String, Integer, Object[]> {
	public API_GetUserTokenTask(Context context, String account, String clientId, String clientSecret, String token) {
		mContext = context;
		mAccount = account;
		mClientId = clientId;
		mClientSecret = clientSecret;
		mToken = token;
	}
	
	private Context mContext;			// 全域變數
	private String mAccount;			// 帳號
	private String mClientId;			// 應用編號
	private String mClientSecret;		// 密鑰
	private String mToken;				// 呼叫 C003 用的 JWT
	
	private GetUserTokenTaskCallBack mGetUserTokenTaskCallBack;	// 回呼物件

	public ProgressDialog pDlg = null;
	private boolean mIsShowProcessDialog = false;
	private String processMessage;

	public interface GetUserTokenTaskCallBack {
		public void handleResponse(Context context, String accessToken, int expires, String errorMsg);
	} 
	
	public void setCallBack(GetUserTokenTaskCallBack callback) {
		mGetUserTokenTaskCallBack = callback;
	}
	
	public void setIsShowProcessDialog(boolean isShow) {
		mIsShowProcessDialog = isShow;
   	}
	
	public void setProcessMessage(String msg) {
		processMessage = msg;
	}
	
	/**
	 * Does nothing when no message was set, so turning the dialog on without setProcessMessage
	 * shows none. A dialog that is already showing is dismissed first, so only one stays open.
	 */
	private void showProgressDialog() {
		if (processMessage != null)
		{
			if (pDlg != null) 
			{
				try {
					if (pDlg.isShowing() == true) {
						pDlg.dismiss();
						pDlg = null;
					} 
				} catch (Exception e) {}
			}
			
			pDlg = QProgressDialog.show(mContext, processMessage);
		}
	}	

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so setIsShowProcessDialog and
		// setProcessMessage must be called before execute to take effect.
		if (mIsShowProcessDialog == true) {
			showProgressDialog();
		}
	}
	
	// doInBackground : 背景作業
	@Override
	protected Object[] doInBackground(String... urls) {
		int i_expires = 0;							// 有效的秒數
		String token_byC003 = null;					// C003 得到的 token
		String accessToken = null;					// JWT token
		String errMsg = null;						// 回傳錯誤訊息
		
		String url_c003 = mContext.getString(R.string.cmplibrary_api_url_get_token);	// C-003
		String x_api_key = mContext.getString(R.string.api_key_get_token);				// C-003
		
		HttpURLConnection conn = null;
		// DATA
		DataOutputStream output_stream = null;
		InputStream input_stream = null;

		// URL
		try {
			conn = (HttpURLConnection) new URL(url_c003).openConnection();
			
			conn.setRequestMethod("POST");   	// 以 Method Post 方式傳送	
			conn.setDoInput(true);				// 從伺服器端讀取資料
			conn.setDoOutput(true);				// 輸入資料至伺服器端
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			conn.setRequestProperty("x-api-key", x_api_key);				
			// The caller's JWT goes in the Authorization header, while the client id and secret go
			// URL-encoded in the form body.
			conn.setRequestProperty("Authorization", "Bearer " + mToken);
			
			// 請求內容：client_secret=abc123&client_id=client987&grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer	
			String content = "client_secret=" + URLEncoder.encode(mClientSecret, "UTF-8")
						   + "&client_id=" + URLEncoder.encode(mClientId, "UTF-8")
						   + "&grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer";
			
			output_stream = new DataOutputStream(conn.getOutputStream());								
			output_stream.writeBytes(content);
			output_stream.flush();						
			
			// A non-2xx status makes getInputStream throw IOException, which sends control to the
			// error-body branch below.
			input_stream = conn.getInputStream();
			
			// 取得伺服器回傳來的資料
			BufferedReader reader = new BufferedReader(new InputStreamReader(input_stream,"UTF-8"));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			
			reader.close();
			
			String temp_response = buffer.toString();		
			JSONObject jsonResponse = null;
			// If the body is not JSON, or lacks access_token or expires_in, both tokens are nulled
			// and the account check is skipped. The callback then gets a null token, 0 seconds and
			// a null error message.
			try {
				jsonResponse = new JSONObject(temp_response);
				accessToken = jsonResponse.getString("access_token");	
				i_expires = jsonResponse.getInt("expires_in");
				token_byC003 = accessToken;
			} catch (JSONException e) {
				accessToken = null;
				token_byC003 = null;
			}
			
			if (accessToken != null)
			{
				// 解析取得的 JWT
				String tokenWithOutSign = null;
				// get user info from JWT
				try {
					JwtParser parser = Jwts.parser();
					
					// 移除 signature，不去驗證 signature 是否正確，只回傳標頭與承載資料
					int i = accessToken.lastIndexOf('.');
					// For "h.p.s" the last dot is at index 3, so the substring is "h.p." and keeps
					// the trailing dot. A token with no dot, or one ending in a dot, is passed on
					// unchanged.
					if (i > 0 && i < accessToken.length() - 1) {
						tokenWithOutSign = accessToken.substring(0, i + 1);
					}
					else {
						tokenWithOutSign = accessToken;
					}
					
					// 取得 claims.body
					Claims claimsBody = parser.parseClaimsJwt(tokenWithOutSign).getBody();
					String jwtAccount = claimsBody.get("nameid", String.class);
					
					Date exp = claimsBody.getExpiration();
					// Despite its name, this holds the current time. The token passes when it has
					// no expiry or when now is not past that expiry.
					Date iat = new Date();
					
					// check account 
					boolean isIamValidate = false;
					
					// The account match ignores case. A null mAccount throws here and lands in the
					// generic catch, which gives the account error.
					if (mAccount.equalsIgnoreCase(jwtAccount) == true)
					{
						if (exp == null || iat.after(exp) == false) {
							isIamValidate = true;
						}
					}	
					
					if (isIamValidate == true) {
						errMsg = null;
					}
					else {
						errMsg = "帳號不正確！";
						token_byC003 = null;	// C-003 的 JWT token
						i_expires = 0;
					}
				}
				catch(PrematureJwtException expiredException){
					// 如果還沒到生效日期，解析時會拋出異常
					Claims claimsBody = expiredException.getClaims();
					
					// A token whose not-before time is still ahead is still accepted if its claims
					// pass the same account and expiry check as above.
					String jwtAccount = claimsBody.get("nameid", String.class);
					
					Date exp = claimsBody.getExpiration();
					Date iat = new Date();
					
					// check account 
					boolean isIamValidate = false;
					
					if (mAccount.equalsIgnoreCase(jwtAccount) == true)
					{
						if (exp == null || iat.after(exp) == false) {
							isIamValidate = true;
						}
					}	
					
					if (isIamValidate == true) {
						errMsg = null;
					}
					else {
						errMsg = "帳號不正確！";
						token_byC003 = null;	// C-003 的 JWT token
						i_expires = 0;
					}
				}
				catch(Exception e) {
					// Any other parse or type failure, such as a non-string nameid, clears the
					// token and reports the account error.
					errMsg = "帳號不正確！";
					token_byC003 = null;	// C-003 的 JWT token
					i_expires = 0;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			// 讀取伺服器回傳的錯誤訊息
			if (conn != null) {
				InputStream error_stream = null;
				BufferedReader error_reader = null;
				try {
					int responseCode = conn.getResponseCode();
					// Starts empty, so a 200 or 404 status, or a missing error stream, gives an
					// empty message rather than null.
					errMsg = "";
					error_stream = conn.getErrorStream();
					if (error_stream != null
							&& responseCode != HttpURLConnection.HTTP_OK
							&& responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
						error_reader = new BufferedReader(new InputStreamReader(error_stream, "UTF-8"));
						StringBuffer error_buffer = new StringBuffer();
						String error_line;
						
						while ((error_line = error_reader.readLine()) != null) {
							error_buffer.append(error_line);
						}
						
						errMsg = error_buffer.toString();
						try {
							// When the error body is JSON with error_description, that field
							// replaces the raw text. Otherwise the raw body is kept.
							errMsg = new JSONObject(errMsg).getString("error_description");
						} catch (JSONException je) {}
					}
				} catch (SocketTimeoutException te) {
					// A timeout while reading the status gives this fixed text. Any other
					// IOException leaves the message null.
					errMsg = "SocketTimeoutException";
				} catch (IOException ie) {
					ie.printStackTrace();
					errMsg = null;
				} finally {
					if (error_stream != null) {
						try {
							error_stream.close();
						} catch (IOException ce) {}
					}
					if (error_reader != null) {
						try {
							error_reader.close();
						} catch (IOException ce) {}
					}
				}
			}
		} finally {
			// DATA Close
			try {
				if (output_stream != null) {
					output_stream.close();
					output_stream = null;
				}
			} catch (IOException e) {}
			
			try {
				if (input_stream != null) {
					input_stream.close();
					input_stream = null;
				}
			} catch (IOException e) {}
			
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}		
		}
		
		// The order matters because onPostExecute reads index 0 as the token, index 1 as the
		// Integer seconds and index 2 as the error. The int is autoboxed, so the cast there never
		// sees null.
		return new Object[]{token_byC003, i_expires, errMsg};
	}
	
	@Override
	protected void onPostExecute(Object[] accessTokenGroup) {
		// Failures while dismissing are swallowed, so the callback still runs.
		try {
			if (pDlg != null) {
				pDlg.dismiss();
				pDlg = null;
			}
		}
		catch(Exception e) {}
				
		if (mGetUserTokenTaskCallBack != null) {
			mGetUserTokenTaskCallBack.handleResponse(
					mContext, 				// 全域變數
					(String)accessTokenGroup[0], 	// access token
					(Integer)accessTokenGroup[1],	// 有效的秒數
					(String)accessTokenGroup[2]		// 回傳的錯誤訊息
					);
		}
	}
}
