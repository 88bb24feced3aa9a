/*
 * Parses a server JSON reply into a code, a message and one payload whose form the type argument
 * picks. Type "1" parses data as a JSON object, "2" parses it as a JSON array and "3" keeps it as
 * raw text. Only the code has a getter.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    private String code;

    private String message;

    private JSONObject dataObject;

    private JSONArray dataArray;

    private String dataText;

    public String getCode() {
        return this.code;
    }

    public ApiResponse(String data, String type) throws JSONException {
        this(new JSONObject(data), type);
    }

    /**
     * Parse failures are caught and printed, including a missing code, message or data key, so the
     * object is still built with the fields not yet read left null.
     */
    public ApiResponse(JSONObject obj, String type) {
        try {
            this.code = obj.getString("code");
            this.message = obj.getString("message");

            if (type.equals("1")) {
                String strObj = obj.getString("data");
                if (strObj != null && strObj.length() > 0) {
                    dataObject = new JSONObject(strObj);
                } else {
                    dataObject = null;
                }
            } else if (type.equals("2")) {
                String strObj = obj.getString("data");
                if (strObj != null && strObj.length() > 0) {
                    dataArray = new JSONArray(strObj);
                } else {
                    dataArray = null;
                }
            } else if (type.equals("3")) {
                dataText = obj.getString("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
