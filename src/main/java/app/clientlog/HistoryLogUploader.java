/*
 * Serialises HistoryLogEntry objects into one JSON array and POSTs it in a single request to the
 * ClientLog/HistoryLogMulti endpoint, returning true only for HTTP 200 with ApiResponse code "0".
 * Each entry becomes a flat object with a few identity fields from its DeviceEventRecord, then up
 * to five events, actions and tags spread over numbered keys, then its otherData and creation
 * date. The constructor fixes the endpoint and key from string resources. uploadEvents builds and
 * sends the body, and readResponse concatenates the reply lines. Network and parse failures end in
 * false, and the connection is disconnected in the finally block.
 */
package app.clientlog;

import app.model.ApiResponse;
import app.model.DeviceEventRecord;
import app.model.HistoryLogEntry;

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

public class HistoryLogUploader {

    /**
     * Formed by plain concatenation of the resource value and the endpoint path, so the resource
     * must end where that path belongs.
     */
    private String url;
    private String apiKey;

    public HistoryLogUploader(Context context) {
        url = context.getString(R.string.apptracker_api_url_clientlog) + "ClientLog/HistoryLogMulti";
        apiKey = context.getString(R.string.apptracker_api_url_key_clientlog);
    }

    /**
     * A null records array returns false without any request, while an empty one is still POSTed
     * as "[]".
     */
    public boolean uploadEvents(Context context, HistoryLogEntry[] records) {

        boolean success = false;

        if (records != null) {
            JSONArray array = new JSONArray();
            JSONObject jsonBody;

            try {
                for (HistoryLogEntry historyLogEntry : records) {

                    // Only UUID, CampUserId, APPName, APPPlatform and CreateDate come from this
                    // record; version, device and coordinate fields are not part of a history
                    // entry. The record must be non-null, because only JSONException is caught
                    // around this loop.
                    DeviceEventRecord info = historyLogEntry.info;

                    jsonBody = new JSONObject();
                    jsonBody.put("UUID", info.uuid);
                    jsonBody.put("CampUserId", info.campUserId);
                    jsonBody.put("APPName", info.appName);
                    jsonBody.put("APPPlatform", info.appPlatform);

                    // Each array is spread over numbered keys, one per index and capped at five.
                    // For example, events {"open","tap"} yields Event1 and Event2 with no
                    // Event3–Event5 keys at all, and a sixth or later element is dropped. A null
                    // array adds no keys.
                    if (historyLogEntry.events != null) {
                        if (historyLogEntry.events.length > 0) {
                            jsonBody.put("Event1", historyLogEntry.events[0]);
                        }
                        if (historyLogEntry.events.length > 1) {
                            jsonBody.put("Event2", historyLogEntry.events[1]);
                        }
                        if (historyLogEntry.events.length > 2) {
                            jsonBody.put("Event3", historyLogEntry.events[2]);
                        }
                        if (historyLogEntry.events.length > 3) {
                            jsonBody.put("Event4", historyLogEntry.events[3]);
                        }
                        if (historyLogEntry.events.length > 4) {
                            jsonBody.put("Event5", historyLogEntry.events[4]);
                        }
                    }

                    // Uses the same five-slot mapping, writing actions into Action1–Action5.
                    if (historyLogEntry.actions != null) {
                        if (historyLogEntry.actions.length > 0) {
                            jsonBody.put("Action1", historyLogEntry.actions[0]);
                        }
                        if (historyLogEntry.actions.length > 1) {
                            jsonBody.put("Action2", historyLogEntry.actions[1]);
                        }
                        if (historyLogEntry.actions.length > 2) {
                            jsonBody.put("Action3", historyLogEntry.actions[2]);
                        }
                        if (historyLogEntry.actions.length > 3) {
                            jsonBody.put("Action4", historyLogEntry.actions[3]);
                        }
                        if (historyLogEntry.actions.length > 4) {
                            jsonBody.put("Action5", historyLogEntry.actions[4]);
                        }
                    }

                    // Uses the same five-slot mapping, writing tags into Tag1–Tag5.
                    if (historyLogEntry.tags != null) {
                        if (historyLogEntry.tags.length > 0) {
                            jsonBody.put("Tag1", historyLogEntry.tags[0]);
                        }
                        if (historyLogEntry.tags.length > 1) {
                            jsonBody.put("Tag2", historyLogEntry.tags[1]);
                        }
                        if (historyLogEntry.tags.length > 2) {
                            jsonBody.put("Tag3", historyLogEntry.tags[2]);
                        }
                        if (historyLogEntry.tags.length > 3) {
                            jsonBody.put("Tag4", historyLogEntry.tags[3]);
                        }
                        if (historyLogEntry.tags.length > 4) {
                            jsonBody.put("Tag5", historyLogEntry.tags[4]);
                        }
                    }
                    // JSONObject.put with a null value removes the key, so a null otherData,
                    // createDate or array element is left out of the object rather than sent as
                    // JSON null.
                    jsonBody.put("OtherData", historyLogEntry.otherData);

                    jsonBody.put("CreateDate", info.createDate);

                    array.put(jsonBody);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonString = array.toString();





            HttpURLConnection conn = null;
            InputStream is = null;
            int responseCode;
            String response;

            try {
                URL url = new URL(this.url);
                conn = (HttpURLConnection) url.openConnection();
                // Waits up to 10 s to connect and 60 s for reply data; exceeding either throws
                // into the catch below and yields false.
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept-Charset", "utf-8");
                conn.setRequestProperty("x-api-key", this.apiKey);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");


                // The byte count of the UTF-8 encoding, not the string length, is what the
                // fixed-length mode below must match, since multi-byte characters count more than
                // once.
                byte[] sendBytes = jsonString.getBytes("UTF-8");

                // This has to be called before getOutputStream, and it makes the connection send a
                // Content-Length header and stream rather than buffer the body.
                conn.setFixedLengthStreamingMode(sendBytes.length);


                BufferedOutputStream stream = new BufferedOutputStream((conn.getOutputStream()));
                stream.write(sendBytes);
                stream.flush();
                stream.close();

                is = conn.getInputStream();
                // Reached only when getInputStream did not throw, which for HttpURLConnection
                // rules out statuses of 400 and up; those go to the catch block instead.
                responseCode = conn.getResponseCode();

                response = readResponse(is);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        ApiResponse resp = new ApiResponse(response, "1");
                        String apiCode = resp.getCode();

                        // HTTP 200 alone is not enough; the body's application code must be "0",
                        // and an unparseable body counts as failure.
                        success = "0".equals(apiCode);

                    } catch (Exception e) {
                        success = false;
                    }
                }

            } catch (Exception e) {
                // We caught it. Nothing to do except pass back the failure and get whatever is in the error stream
                InputStream error = conn.getErrorStream();
                // The error stream is only closed here, not read, so any error body from the
                // server is discarded.
                if (error != null)
                    try {
                        error.close();
                    } catch (IOException ioException) {
                        // and we just set that up to e closed. Nothing to do here
                    }

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // and we just set that up to e closed. Nothing to do now, again
                    }
                }

                // conn is null only if URL creation or openConnection threw before it was
                // assigned.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return success;
    }

    /**
     * Joins all lines without separators using the default charset. On an IOException it returns
     * "" rather than the text read so far.
     */
    private String readResponse(InputStream stream){
        String result = "";

        String line;
        BufferedReader br;
        StringBuilder sb = new StringBuilder();

        br = new BufferedReader(new InputStreamReader(stream));
        // read data
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException e) {
        }

        return result;
    }
}
