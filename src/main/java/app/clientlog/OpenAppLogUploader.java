/*
 * Uploads a batch of open-app device event records to a client-log web service as one JSON POST,
 * and reports whether the server accepted it. The constructor fixes the endpoint and API key from
 * string resources. sendOpenAppLogs turns each record into a JSON object, posts the whole array,
 * and reads the reply through readResponse. Every failure path ends in a false result rather than
 * an exception reaching the caller.
 */
package app.clientlog;

import app.model.DeviceEventRecord;

import android.content.Context;

import com.taltario.camp.apptracker.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ApiResponse;

/**
 * 紀錄開啟app時的 deviceEvent Record
 */
public class OpenAppLogUploader {

	private String endpointUrl;
	private String apiKey;

	public OpenAppLogUploader(Context context) {

		// The route is appended with no separator, so the resource value needs its own trailing
		// slash.
		this.endpointUrl = context.getString(R.string.apptracker_api_url_clientlog) + "ClientLog/OpenAppLogMulti";
		this.apiKey = context.getString(R.string.apptracker_api_url_key_clientlog);
	}

	/**
	 * upload多個 open app log
	 */
	public boolean sendOpenAppLogs(Context context, DeviceEventRecord[] lstDeviceEventRecords) {

		// Stays false unless the server answers HTTP 200 and ApiResponse reports code "0" for the
		// body. A null array skips everything and returns false.
		boolean isSend = false;

		if (lstDeviceEventRecords != null) {

			JSONArray jsonArray = new JSONArray();

			try {

				for (DeviceEventRecord deviceEventRecord : lstDeviceEventRecords) {

					JSONObject jsonObj = new JSONObject();
					jsonObj.put("UUID", deviceEventRecord.uuid);
					jsonObj.put("CampUserId", deviceEventRecord.campUserId);
					jsonObj.put("APPName", deviceEventRecord.appName);
					jsonObj.put("APPPlatform", deviceEventRecord.appPlatform);
					jsonObj.put("APPVersion", deviceEventRecord.appVersion);
					jsonObj.put("APPBuildVersion", deviceEventRecord.appBuildVersion);
					jsonObj.put("APPOSVersion", deviceEventRecord.appOsVersion);
					jsonObj.put("PhoneBrand", deviceEventRecord.phoneBrand);
					jsonObj.put("PhoneModel", deviceEventRecord.phoneModel);
					jsonObj.put("DeviceToken", deviceEventRecord.deviceToken);
					jsonObj.put("Longitude", deviceEventRecord.longitude);
					jsonObj.put("Latitude", deviceEventRecord.latitude);
					jsonObj.put("CreateDate", deviceEventRecord.createDate);
					jsonArray.put(jsonObj);
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}

			// An empty array still posts "[]". If a put throws, the objects added before it are
			// still sent.
			String jsonStr = jsonArray.toString();
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			try {
				URL url = new URL(endpointUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(60000);
				connection.setConnectTimeout(10000);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				connection.setRequestProperty("Accept-Charset", "utf-8");
				connection.setRequestProperty("x-api-key", this.apiKey);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				byte[] bytes = jsonStr.getBytes("UTF-8");
				// Fixed-length mode is given the UTF-8 byte count, so non-ASCII text is sized by
				// bytes, not characters.
				connection.setFixedLengthStreamingMode(bytes.length);

				BufferedOutputStream bos = new BufferedOutputStream(
						connection.getOutputStream());
				bos.write(bytes);
				bos.flush();
				bos.close();

				// For 4xx and 5xx replies HttpURLConnection throws here, so those cases land in
				// the catch block and the result stays false.
				inputStream = connection.getInputStream();
				int statusCode = connection.getResponseCode();

				String responseString = readResponse(inputStream);

				if (statusCode == HttpURLConnection.HTTP_OK) {

					try {

						ApiResponse resp = new ApiResponse(responseString, "1");

						if ("0".equals(resp.getCode())) {

							isSend = true;
						}
					} catch (Exception e) {

					}

				}

			} catch (Exception e) {

				if (connection != null) {

					InputStream errIn = connection.getErrorStream();
					if (errIn != null) {

						try {

							errIn.close();
						} catch (IOException e1) {
						}
					}
				}

			} finally {

				if (inputStream != null) {
					try {

						inputStream.close();
					} catch (IOException e) {
					}
				}

				if (connection != null) {

					connection.disconnect();
				}
			}
		}

		return isSend;

	}

	/**
	 * Joins all lines with their line breaks dropped. A read error returns an empty string instead
	 * of throwing.
	 */
	private String readResponse(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = "";
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			return "";
		}

		return sb.toString();
	}

}
