/*
 * Turns an array of ErrorLogEntry objects into one JSON array and POSTs it in a single request to
 * the ClientLog/ErrorLogMulti endpoint. It returns true only when the server answers HTTP 200 and
 * the parsed ApiResponse code is "0". The constructor reads the endpoint and API key from string
 * resources once. uploadErrorLogs builds and writes the body, then hands the reply stream to
 * readResponse, which joins its lines. Network and parse failures end in false rather than an
 * exception, and any connection that was opened is disconnected in the finally block.
 */
package app.clientlog;

import app.model.ApiResponse;
import app.model.DeviceEventRecord;
import app.model.ErrorLogEntry;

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

public class ErrorLogUploader {

    /**
     * Built by plain concatenation, so the resource value must already end where the
     * "ClientLog/..." path segment belongs.
     */
    private String url;
    private String apiKey;

    public ErrorLogUploader(Context context) {
        url = context.getString(R.string.apptracker_api_url_clientlog) + "ClientLog/ErrorLogMulti";
        apiKey = context.getString(R.string.apptracker_api_url_key_clientlog);
    }


    /**
     * A null records array returns false without contacting the server, while an empty array is
     * still sent as the body "[]". Each entry becomes one JSON object that merges its
     * DeviceEventRecord fields with its error type and message.
     */
    public boolean uploadErrorLogs(Context context, ErrorLogEntry[] records) {
        boolean success = false;

        if (records != null) {
            JSONArray array = new JSONArray();
            JSONObject jsonBody;

            try {
                for (ErrorLogEntry e : records) {
                    // Each entry must carry a non-null info record, because a null one throws
                    // NullPointerException out of this method and only JSONException is caught
                    // around this loop.
                    DeviceEventRecord record = e.info;
                    jsonBody = new JSONObject();
                    jsonBody.put("UUID", record.uuid);
                    jsonBody.put("CampUserId", record.campUserId);
                    jsonBody.put("APPName", record.appName);
                    jsonBody.put("APPPlatform", record.appPlatform);
                    jsonBody.put("APPVersion", record.appVersion);
                    jsonBody.put("APPBuildVersion", record.appBuildVersion);
                    jsonBody.put("APPOSVersion", record.appOsVersion);
                    jsonBody.put("PhoneBrand", record.phoneBrand);
                    jsonBody.put("PhoneModel", record.phoneModel);
                    jsonBody.put("Longitude", record.longitude);
                    jsonBody.put("Latitude", record.latitude);
                    jsonBody.put("CreateDate", record.createDate);

                    jsonBody.put("ErrorType", e.errorType);
                    jsonBody.put("LogMessage", e.logMessage);

                    array.put(jsonBody);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonString = array.toString();


            HttpURLConnection conn = null;
            InputStream inputStream = null;
            int responseCode;
            String response;

            try {
                URL url = new URL(this.url);
                conn = (HttpURLConnection) url.openConnection();
                // Waits up to 10 s to connect and 60 s for reply data; a timeout throws into the
                // catch block below, so the method returns false.
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept-Charset", "utf-8");
                conn.setRequestProperty("x-api-key", this.apiKey);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");


                // The length is taken from the UTF-8 bytes, not the characters: "é" counts as 2,
                // so the declared length matches exactly what is written.
                byte[] sendBytes = jsonString.getBytes("UTF-8");

                // This must come before getOutputStream; it sends a fixed Content-Length and
                // streams the body instead of letting the connection buffer it whole.
                conn.setFixedLengthStreamingMode(sendBytes.length);


                BufferedOutputStream stream = new BufferedOutputStream((conn.getOutputStream()));
                stream.write(sendBytes);
                stream.flush();
                stream.close();

                // For statuses of 400 and up, HttpURLConnection throws here, so only success-range
                // replies reach the code check, and a 2xx other than 200 is read but leaves
                // success false.
                inputStream = conn.getInputStream();
                responseCode = conn.getResponseCode();

                response = readResponse(inputStream);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        ApiResponse resp = new ApiResponse(response, "1");
                        String apiCode = resp.getCode();

                        // The application code inside the body decides the result, so HTTP 200
                        // with any code other than "0", or a body ApiResponse cannot parse, counts
                        // as failure.
                        success = "0".equals(apiCode);

                    } catch (Exception e) {
                        success = false;
                    }
                }

            } catch (Exception e) {
                // Nothing to do except pass back the failure and close whatever is in the error stream
                InputStream error = conn.getErrorStream();
                if (error != null)
                    try {
                        error.close();
                    } catch (IOException ioException) {
                        // We are closing it. Nothing to do
                    }

            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // We are closing it. Nothing to do
                    }
                }

                // conn is still null only when building the URL or opening the connection threw.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        return success;
    }

    /**
     * Reads the stream to its end with the platform default charset and joins lines with no
     * separator, so "{\n}" comes back as "{}". An IOException midway returns "" rather than the
     * partial text, because result is assigned only after the loop completes.
     */
    private String readResponse(InputStream inputStream) {

        String result = "";
        String line;
        StringBuilder sb = new StringBuilder();

        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        // read data
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException e) {
            // TODO do something with exception. For now, do nothing
        }
        return result;
    }

}
