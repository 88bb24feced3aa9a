/*
 * Parses a server reply envelope of code, message and data, keeping the data in the form that the
 * caller's type code selects. Callers compare getCode against constants such as PARA_SUCCESS_CODE
 * and then read the matching data getter; the other two getters stay null.
 */
package com.taltario.camp.qpay.library;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmpJson {
    public  static final String PARA_CODE                   = "code";
    public  static final String PARA_MESSAGE                = "message";
    public  static final String PARA_DATA                   = "data";
    public  static final String PARA_DATA_RESULT            = "result";

    public static final String PARA_SUCCESS_CODE            = "0";
    public static final String PARA_INPUTINVALID_CODE       = "104";
    public static final String PARA_DATAEXIST_CODE          = "107";
    public static final String PARA_NO_AUTHORITY            = "403";

    public static final String PARA_DATA_TYPE_JSON_OBJECT   = "1";
    public static final String PARA_DATA_TYPE_JSON_ARRAY    = "2";
    public static final String PARA_DATA_TYPE_STRING        = "3";

    private String mCode;
    private String mMessage;
    private JSONObject mDataObject;
    private JSONArray mDataArray;
    private String mDataString;

    /**
     * Throws JSONException only when strJson itself is not a JSON object.
     */
    public CmpJson(String strJson, String strDataType) throws JSONException {
        this(new JSONObject(strJson), strDataType );
    }

    /**
     * Any JSONException is printed and swallowed, so fields read before the failure keep their
     * values. For example, a reply with no "data" key still yields its code and message. Data is
     * fetched with getString and parsed again, so it may arrive either nested or encoded as text.
     * With type "1", the reply {"code":"0","message":"ok","data":"{\"id\":5}"} gives getData() =
     * {"id":5}. An empty data string leaves the object or array null, and an unknown type code
     * fills no data field.
     */
    public CmpJson(JSONObject jsonObj, String strDataType) {
        try {
            mCode = jsonObj.getString(PARA_CODE);
            mMessage= jsonObj.getString(PARA_MESSAGE);
            if( strDataType.equals(PARA_DATA_TYPE_JSON_OBJECT)) {
                String strDataObj = jsonObj.getString(PARA_DATA);
                if ( strDataObj != null && strDataObj.length() > 0)
                    mDataObject = new JSONObject(strDataObj);
                else
                    mDataObject = null;
            }
            else if( strDataType.equals( PARA_DATA_TYPE_JSON_ARRAY )){
                String strDataArray = jsonObj.getString(PARA_DATA);
                if( strDataArray != null && strDataArray.length() > 0)
                    mDataArray = new JSONArray(strDataArray);
                else
                    mDataArray = null;
            }
            else if( strDataType.equals( PARA_DATA_TYPE_STRING )) {
                mDataString = jsonObj.getString(PARA_DATA);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public JSONObject getData() {
        return mDataObject;
    }

    public JSONArray getArrayData() {
        return mDataArray;
    }

    public String getStringData() {
        return mDataString;
    }
}
