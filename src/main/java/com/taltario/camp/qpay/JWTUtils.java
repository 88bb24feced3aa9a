/*
 * Splits a JWT on its dots, logs the header and body decoded from Base64url as UTF-8 text, and
 * returns the still-encoded parts.
 */
package com.taltario.camp.qpay;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class JWTUtils {
    public static String[] decoded(String JWTEncoded) throws Exception {
        try {
            // split takes a regex, so the dot is escaped; a token with fewer than two parts throws
            // from the index reads, since only UnsupportedEncodingException is caught.
            String[] split = JWTEncoded.split("\\.");
            Log.d("JWT_DECODED", "Header: " + getJson(split[0]));
            Log.d("JWT_DECODED", "Body: " + getJson(split[1]));
            return split;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String getJson(String strEncoded) throws UnsupportedEncodingException{
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }
}
