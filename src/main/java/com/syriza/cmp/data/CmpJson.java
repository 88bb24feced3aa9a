/*
 * Parses a server response that has "code", "message" and "data" fields. The caller's dataType
 * chooses how the data text is held: parsed as a JSON object, parsed as a JSON array, or kept as a
 * string. isSuccess and getErrorMessage are built on the code and message.
 */
package com.syriza.cmp.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmpJson {
    private JSONObject mDataObject;//data object
    private JSONArray mDataArray;//data array
    private String mDataString;

    private String mCode;//0 success,104:invalid parametr,107:Data exist
    private String mMessage; //Message for client display.

    public static final String PARA_CODE = "code";
    public static final String PARA_MESSAGE = "message";
    public static final String PARA_DATA = "data";
    public static final String PARA_DATA_RESULT = "result";

    public static final String PARA_SUCCESS_CODE = "0";
    public static final String PARA_INPUTINVALID_CODE = "104";
    public static final String PARA_DATAEXIST_CODE = "107";
    public static final String PARA_NO_AUTHORITY = "403";

    /**
     * Pass one of these as dataType; any other value leaves all three data fields null.
     */
    public static final String PARA_DATA_TYPE_JSON_OBJECT = "1";
    public static final String PARA_DATA_TYPE_JSON_ARRAY = "2";
    public static final String PARA_DATA_TYPE_STRING = "3";

    public CmpJson(String strJSON, String dataType) throws JSONException{
        this(new JSONObject(strJSON), dataType);
    }

    public CmpJson(JSONObject joResult, String dataType) throws JSONException{
        // getString throws JSONException when a key is missing, so code, message and data must all
        // be present for construction to succeed.
        mCode = joResult.getString(PARA_CODE);
        mMessage = joResult.getString(PARA_MESSAGE);

        String s = joResult.getString(PARA_DATA);
        if(dataType.equals(PARA_DATA_TYPE_JSON_OBJECT)){
            // An empty data string leaves the object null rather than failing to parse; a
            // non-empty string must be valid JSON or the constructor throws.
            if((s != null) && (s.length() > 0)){
                mDataObject = new JSONObject(s);
            }else{
                mDataObject = null;
            }
        }else if(dataType.equals(PARA_DATA_TYPE_JSON_ARRAY)){
            if((s != null) && (s.length() > 0)){
                mDataArray = new JSONArray(s);
            }else{
                mDataArray = null;
            }
        }else if(dataType.equals(PARA_DATA_TYPE_STRING)){
            mDataString = s;
        }
    }

    public String getCode(){
        return mCode;
    }

    public String getMessage(){
        return mMessage;
    }

    public JSONObject getData(){
        return mDataObject;
    }

    public JSONArray getArrayData(){
        return mDataArray;
    }

    public String getStringData(){return mDataString;}

    /**
     * Only the exact string "0" counts as success; for example "104" or "403" both return false.
     */
    public boolean isSuccess(){
        return PARA_SUCCESS_CODE.equals(mCode);
    }

    /**
     * Generate Error message string from the code and message
     *
     * @return Error message string
     */
    public String getErrorMessage() {
        // For example, code 104 with message "bad id" gives "code:104, message:bad id".
        return "code:" + mCode + ", message:" + mMessage;
    }
}
