/*
 * Fetches an MFA secret key in the background and hands it, or an error description, to a callback
 * on the UI thread. doInBackground POSTs a form-encoded body with the client secret, client id and
 * a fixed grant type, along with an API key header and a bearer token, to a URL taken from string
 * resources. On success it reads "secretKey" from the JSON reply. On an IOException it reads the
 * connection's error stream for an "error_description" instead. Both values travel in an Object
 * array to onPostExecute, which passes them to the callback if one is set.
 */
package com.syriza.cmp.restapi.login;

import android.content.Context;
import android.os.AsyncTask;

import com.syriza.cmp.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class API_GetMFAKeyTask extends AsyncTask<String, Integer, Object[]> {
	private Context mContext;
	private String mClientId;
	private String mClientSecret;
	private String mToken;
	
	private API_GetMFAKeyTaskCallBack mGetMFAKeyTaskCallBack;
	
	public API_GetMFAKeyTask(Context context, String clientId, String clientSecret, String token) {
		mContext = context;		
		mClientId = clientId;
		mClientSecret = clientSecret;
		mToken = token;
	}
	
	/**
	 * The callback is read only in onPostExecute, so it can be set any time before the task
	 * finishes; if it is still null then, the result is dropped.
	 */
	public void setCallBack(API_GetMFAKeyTaskCallBack callBack) {
		mGetMFAKeyTaskCallBack = callBack;
	}
	
	@Override
	protected Object[] doInBackground(String... params) {
		String result = null;
		String errorDescription = null;
		// The endpoint and API key come from string resources, read through the stored Context on
		// the background thread.
		String API = mContext.getString(R.string.cmplibrary_api_url_get_token);		
		String apiKey = mContext.getString(R.string.api_key_get_token);
		
		HttpURLConnection urlConnection = null; 

		DataOutputStream wr = null;
	    InputStream is = null;
	    BufferedReader br = null;
	    
	    InputStream es = null;
	    BufferedReader errorReader = null;
	    
		try {    
			URL url = new URL(API);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("x-api-key", apiKey); 
            urlConnection.setRequestProperty("Authorization", "Bearer " + mToken);
            
            // Both credentials are URL-encoded as UTF-8, so the body is pure ASCII and writeBytes,
            // which keeps only the low byte of each char, loses nothing.
            String encodedQuery = "client_secret=" + URLEncoder.encode(mClientSecret,"UTF-8") + "&client_id=" + URLEncoder.encode(mClientId,"UTF-8") + "&grant_type=urn:ietf:params:oauth:mfakey";
            
            wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(encodedQuery);
            wr.flush();

            // get the response
            is = urlConnection.getInputStream();
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer buffer = new StringBuffer();
            String line;
            // Lines are joined without separators; this is harmless for a JSON body.
            while ((line = br.readLine()) != null) {
            	buffer.append(line);
            }
            br.close();
            
            // If the body is not JSON or has no "secretKey", result stays null while
            // errorDescription is also null, so the callback receives two nulls.
            try {
            	JSONObject jsonObjResult = new JSONObject(buffer.toString());
            	result = jsonObjResult.getString("secretKey");
   			} catch (JSONException je1) { 
   			}
			
		} catch (IOException ioe) {
			// the request failed: read the error description while the connection is still open
			if (urlConnection != null) {
				try {
					// Setting errorDescription to "" marks "the server answered with an error", as
					// distinct from null for a failed read. For example, 401 with
					// {"error_description":"bad"} gives "bad", and 404 gives "".
					int responseCode = urlConnection.getResponseCode();
		   			errorDescription = "";
		   			es = urlConnection.getErrorStream();
		            if (es != null) {
		            	// Error bodies for 200 and 404 are skipped, leaving the empty string.
		            	if (responseCode != 200 && responseCode != 404) {
			        		errorReader = new BufferedReader(new InputStreamReader(es, "UTF-8"));
			                StringBuffer buffer = new StringBuffer();
			                String line;
			                while ((line = errorReader.readLine()) != null) {
			                	buffer.append(line);
			                }
			                errorDescription = buffer.toString();
			                
			                try {
			    	        	// If the error body is not JSON or lacks "error_description", the
			    	        	// raw body text is kept as the description.
			    	        	JSONObject jsonObjResult = new JSONObject(errorDescription);
			    	        	errorDescription = jsonObjResult.getString("error_description");
			    	        } catch (JSONException je1) { 
			    			}
		            	}
		            }
				} catch (SocketTimeoutException se) {
		        	// A timeout while fetching the status or error body is reported as this fixed
		        	// marker string rather than null.
		        	errorDescription = "SocketTimeoutException";
		        } catch (IOException e) {
		        	errorDescription = null;
				} finally {
		        	if (es != null) {
		        		try {
		        			es.close();
						} catch (IOException e) {
						}
		        	}
		        	if (errorReader != null) {
		        		try {
		        			errorReader.close();
						} catch (IOException e) {
						}
		        	}
		        }
			}
		} finally {
			// The streams are closed and the connection disconnected on both the success and the
			// failure path.
			if (wr != null) {
    			try {
    				wr.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		// Only slots 0 and 1 are filled, and onPostExecute reads them by index, so their order
		// must match the callback's parameters.
		Object[] r = new Object[8];
		r[0] = result;
		r[1] = errorDescription;
		return r;
	}

	@Override
	protected void onPostExecute(Object[] result) {
		if (mGetMFAKeyTaskCallBack != null) {
			mGetMFAKeyTaskCallBack.handleResponse(mContext, (String)result[0], (String)result[1]);
		}		
    }
	
	public interface API_GetMFAKeyTaskCallBack{
		/**
		 * responseString is the secret key or null; errorDescription is null, "", the marker
		 * string, or text from the server.
		 */
		void handleResponse(Context context, String responseString, String errorDescription);
	}
}
