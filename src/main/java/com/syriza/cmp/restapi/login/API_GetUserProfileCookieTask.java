/*
 * Requests an access token from a token endpoint on a background thread and hands the result to a
 * callback on the UI thread. doInBackground posts form-encoded client credentials along with the
 * caller's bearer token. It uses the JWT-bearer grant, or a face-recognition grant that also sends
 * the username and device id when a device id is supplied. A returned token is read without its
 * signature and kept only if its nameid claim matches the account and it has not expired. Failures
 * are reduced to a null token, zero lifetime and a message, packed into a three-element array that
 * onPostExecute unpacks for the callback registered through setCallBack.
 */
package com.syriza.cmp.restapi.login;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.syriza.cmp.R;
import com.syriza.cmp.library.CookieHelper;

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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class API_GetUserProfileCookieTask extends AsyncTask<String, Integer, Object[]> {


    /**
     * accessToken is null and expiresIn is 0 on every failure. errorDescription may then hold the
     * server's error_description, a raw error body, an empty string, the text
     * "SocketTimeoutException", the fixed invalid-account text, or null.
     */
    public interface API_GetUserProfileCookieTaskCallBack {
        void handleResponse(Context ctx, String accessToken, int expiresIn,String errorDescription);
    }

    private API_GetUserProfileCookieTaskCallBack mAPI_GetUserProfileCookieTaskCallBack;
    /**
     * When true, Set-Cookie headers from a token response are copied into the WebView cookie
     * store; constructors without a saveCookie argument leave it false.
     */
    private boolean mSaveCookie = false;

    private String mAccount;
    private String mClientId;
    private String mClientSecret;
    private String mToken;
    /**
     * A null or empty value selects the JWT-bearer grant; any other value selects the
     * face-recognition grant.
     */
    private String mDeviceUId;

    /**
     * Used on the background thread to read string resources and store cookies, and passed back to
     * the callback.
     */
    private Context mContext;

    public API_GetUserProfileCookieTask(Context ctx,
                                        String account,
                                        String clientId,
                                        String clientSecret,
                                        String token) {
        this.mContext = ctx;
        this.mAccount = account;
        this.mClientId = clientId;
        this.mClientSecret = clientSecret;
        this.mToken = token;
    }

    public API_GetUserProfileCookieTask(Context ctx,
                                        String account,
                                        String clientId,
                                        String clientSecret,
                                        String token,
                                        boolean saveCookie) {
        // Chains to the base constructor so every variant stores the same five values before
        // setting its extra field.
        this(ctx,account,clientId,clientSecret,token);
        this.mSaveCookie = saveCookie;
    }

    public API_GetUserProfileCookieTask(Context ctx,
                                        String account,
                                        String clientId,
                                        String clientSecret,
                                        String token,
                                        String deviceUId) {
        this(ctx,account,clientId,clientSecret,token);
        this.mDeviceUId = deviceUId;
    }


    public API_GetUserProfileCookieTask(Context ctx,
                                        String account,
                                        String clientId,
                                        String clientSecret,
                                        String token,
                                        String deviceUId,
                                        boolean saveCookie) {

        this(ctx,account,clientId,clientSecret,token,deviceUId);
        this.mSaveCookie = saveCookie;

    }


    /**
     * Must be set before the task completes; with no callback, onPostExecute silently drops the
     * result.
     */
    public void setCallBack(API_GetUserProfileCookieTaskCallBack cb) {
        this.mAPI_GetUserProfileCookieTaskCallBack = cb;
    }

    @Override
    protected Object[] doInBackground(String... params) {

        String token = null;
        int expiresIn = 0;
        String message = null;
        // Reported when the token belongs to another account or has expired
        String invalidAccountMessage = "\u5e33\u865f\u4e0d\u6b63\u78ba\uff01";

        // The endpoint URL and API key come from string resources, so they can vary per build
        // without code changes.
        String get_token_url = mContext.getString(R.string.cmplibrary_api_url_get_token);
        String api_key_get_token = mContext.getString(R.string.api_key_get_token);

        HttpURLConnection conn = null;
        DataOutputStream os = null;
        InputStream is = null;


        try {
            URL url = new URL(get_token_url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("x-api-key", api_key_get_token);
            conn.setRequestProperty("Authorization", "Bearer " + mToken);

            String urlParameters = "";
            // TextUtils.isEmpty treats null and "" alike, so either picks the JWT-bearer branch.
            if (TextUtils.isEmpty(mDeviceUId)) {
                urlParameters = "client_secret=" + URLEncoder.encode(mClientSecret, "UTF-8") +
                        "&client_id=" + URLEncoder.encode(mClientId, "UTF-8") +
                        "&grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer";
            } else {
                // face recognition
                urlParameters = "client_secret=" + URLEncoder.encode(mClientSecret, "UTF-8") +
                        "&client_id=" + URLEncoder.encode(mClientId, "UTF-8") +
                        "&grant_type=urn:ietf:params:oauth:face-rec" +
                        "&username=" + URLEncoder.encode(mAccount, "UTF-8") +
                        "&device_id=" + URLEncoder.encode(mDeviceUId, "UTF-8");
            }

            // Send request
            os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(urlParameters);
            os.flush();

            is = conn.getInputStream();

            // readLine strips line breaks, so a multi-line body is concatenated into one string;
            // this is harmless for JSON.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuffer response = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();

            String json = response.toString();
            // For example, {"access_token":"x","expires_in":3600} yields token "x" and 3600. If
            // expires_in is missing, getInt throws after token was already assigned.
            try {
                JSONObject jsonObj = new JSONObject(json);
                token = jsonObj.getString("access_token");
                expiresIn = jsonObj.getInt("expires_in");
            }
            catch (JSONException joex) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    message = jsonObj.getString("error_description");
                } catch (JSONException je) {
                    message = null;
                }
                // Resetting is required because token may already hold a value when only
                // expires_in failed to parse.
                token = null;
                expiresIn = 0;
            }


            if (token != null) {
                try {
                    // Drop the signature so the token parses as an unsigned JWT
                    JwtParser parser = Jwts.parser();
                    int lastDot = token.lastIndexOf('.');
                    // For "h.p.s", lastDot is 3 and the length is 5, so the result is "h.p.". A
                    // token with no dot, or one ending in a dot, is passed on unchanged.
                    String unsignedToken = lastDot > 0 && lastDot < token.length() - 1
                            ? token.substring(0, lastDot + 1) : token;
                    Claims claims = parser.parseClaimsJwt(unsignedToken).getBody();

                    String nameid = claims.get("nameid", String.class);
                    Date expirationDate = claims.getExpiration();
                    Date nowDate = new Date();

                    // equalsIgnoreCase returns false for a null nameid, so a token without that
                    // claim is rejected. A token with no exp claim is checked only against the
                    // account.
                    if (!mAccount.equalsIgnoreCase(nameid)
                            || expirationDate != null && nowDate.after(expirationDate)) {
                        token = null;
                        expiresIn = 0;
                        message = invalidAccountMessage;
                    }
                }
                catch (PrematureJwtException ex) {
                    // This is thrown when the not-before time is still in the future, but the
                    // exception still carries the claims. The same account and expiry check is
                    // applied, so such a token is kept when both pass.
                    Claims claims = ((PrematureJwtException)ex).getClaims();

                    String nameid = claims.get("nameid", String.class);
                    Date expirationDate = claims.getExpiration();
                    Date nowDate = new Date();

                    if (!mAccount.equalsIgnoreCase(nameid)
                            || expirationDate != null && nowDate.after(expirationDate)) {
                        token = null;
                        expiresIn = 0;
                        message = invalidAccountMessage;
                    }
                }
                catch (Exception ex) {
                    // Any other parse or claim failure, including a malformed token, is reported
                    // as the invalid-account case.
                    ex.getMessage();
                    token = null;
                    expiresIn = 0;
                    message = invalidAccountMessage;
                }

                // This runs whenever the server returned an access_token, whether or not the
                // checks above cleared it.
                if (mSaveCookie) {
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    if (headerFields != null) {
                        List<String> cookiesHeader = headerFields.get("Set-Cookie");
                        if (cookiesHeader != null) {
                            // On API level 30 and above, the cookie domain is passed with an https
                            // scheme; older levels receive the bare leading-dot domain.
                            if( Build.VERSION.SDK_INT>=30){
                                CookieHelper.setCookiesForWebView(mContext,"https://.portal.example",cookiesHeader);
                            } else {
                                CookieHelper.setCookiesForWebView(mContext,".portal.example",cookiesHeader);
                            }
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            token = null;
            expiresIn = 0;
            message = null;

            if (conn != null) {
                InputStream errorIS = null;
                BufferedReader errorBufferedReader = null;
                try {
                    int responseCode = conn.getResponseCode();
                    errorIS = conn.getErrorStream();
                    // A 200 or 404 status, or the absence of an error stream, yields an empty
                    // message instead of a body.
                    if (errorIS != null && responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                        errorBufferedReader = new BufferedReader(new InputStreamReader(errorIS, "UTF-8"));
                        StringBuffer response = new StringBuffer();
                        String line;
                        while ((line = errorBufferedReader.readLine()) != null) {
                            response.append(line);
                        }
                        // The raw body is stored first, so a body that is not JSON or lacks
                        // error_description, such as plain "Bad Request", is reported as-is.
                        message = response.toString();
                        try {
                            JSONObject jsonObj = new JSONObject(message);
                            message = jsonObj.getString("error_description");
                        }
                        catch (JSONException je) {
                        }
                    }
                    else {
                        message = "";
                    }
                }
                catch (SocketTimeoutException ste) {
                    // getResponseCode can itself time out; the exception's class name becomes the
                    // message.
                    message = "SocketTimeoutException";
                }
                catch (IOException inex) {
                    inex.printStackTrace();
                    message = null;
                }
                finally {
                    if (errorIS != null) {
                        try {
                            errorIS.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (errorBufferedReader != null) {
                        try {
                            errorBufferedReader.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        finally {
            // This cleanup runs on both the success and IOException paths. Each close failure is
            // swallowed so the remaining resources are still released.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The element order must match the casts in onPostExecute: index 0 is the String token,
        // index 1 is the boxed int (never null), and index 2 is the String message.
        return new Object[]{token, expiresIn, message};
    }

    @Override
    protected void onPostExecute(Object[] result) {
        if (mAPI_GetUserProfileCookieTaskCallBack != null) {
            // AsyncTask runs this on the main thread, so the callback may touch UI directly.
            mAPI_GetUserProfileCookieTaskCallBack.handleResponse(mContext, (String) result[0], (Integer) result[1],(String)result[2]);
        }
    }

}
