/*
 * Exchanges a bearer token, optionally with a one-time code, for an access token by posting a form
 * on a background thread, then reads profile claims from the returned JWT. The constructor fields
 * feed doInBackground, which sends the request, parses the JSON reply, and keeps the profile
 * values only when the token's account-name claim matches and it has not expired; otherwise they
 * are cleared and an error text is set. The outcome travels as an eight-element array to
 * onPostExecute, which unpacks it by position into the callback registered with setCallBack.
 * Set-Cookie headers can also be copied into the WebView cookie store.
 */
package com.syriza.cmp.restapi.login;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.syriza.cmp.R;
import com.syriza.cmp.library.CookieHelper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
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

public class API_GetUserProfileTask extends AsyncTask<String, Integer, Object[]> {

    /**
     * Receives the result on the main thread; on failure mToken is null and expiresIn is 0, while
     * mErrorDescription may be null, empty or a server message.
     */
    public interface GetUserProfileTaskCallBack{
        void handleResponse(Context context, String mToken, int expiresIn, String mNameID, String mCompanyID, String mGivenName, String mFamilyName, String mEmail, String mErrorDescription, String mAccount);
    }

    private Context mContext;
    /**
     * mOTPCode null or empty selects the jwt-bearer grant; any other value selects the OTP grant.
     */
    private String mAccount, mToken, mOTPCode, mClientId, mClientSecret;
    private GetUserProfileTaskCallBack mGetUserProfileTaskCallBack;

    //是否存Cookie
    private boolean mSaveCookie = false;

    //建構式
    public API_GetUserProfileTask(Context context, String account, String token, String otpCode, String clientID, String clientSecret) {
        mContext = context;
        mAccount = account;
        mToken = token;
        mOTPCode = otpCode;
        mClientId = clientID;
        mClientSecret = clientSecret;
    }

    //建構式
    public API_GetUserProfileTask(Context context, String account, String token, String otpCode, String clientID, String clientSecret, boolean saveCookie) {
        // Delegates the shared setup, then enables cookie copying; the six-argument constructor
        // leaves it false.
        this(context, account, token, otpCode, clientID, clientSecret);
        mSaveCookie = saveCookie;
    }

    //設定 呼叫端 CallBack
    public void setCallBack(GetUserProfileTaskCallBack callBack){
        // Without a callback set before the task finishes, onPostExecute drops the result.
        mGetUserProfileTaskCallBack = callBack;
    }

    //在背景執行
    @Override
    protected Object[] doInBackground(String... params) {
        // The varargs params are ignored; the endpoint and API key come only from string
        // resources.
        String url = mContext.getString(R.string.cmplibrary_api_url_get_token);
        String apiKey = mContext.getString(R.string.api_key_get_token);

        HttpURLConnection connection = null;
        DataOutputStream out = null;
        InputStream in = null;

        String error = null;

        // These defaults are what the callback receives when any step fails: null strings and an
        // expiry of 0.
        String token = null;
        int expiresIn = 0;
        String nameID = null;
        String companyID = null;
        String givenName = null;
        String familyName = null;
        String email = null;

        try {
            URL connUrl = new URL(url);
            connection = (HttpURLConnection) connUrl.openConnection();

            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("x-api-key", apiKey);
            // The caller's token goes in the Authorization header, not in the form body.
            connection.setRequestProperty("Authorization", "Bearer " + mToken);
            String postStr;
            // TextUtils.isEmpty is true for both null and "", so either yields the jwt-bearer
            // form; only the OTP form carries an OTP field.
            if (TextUtils.isEmpty(mOTPCode))
                postStr = "client_secret=" + URLEncoder.encode(mClientSecret, "UTF-8") +
                        "&client_id=" + URLEncoder.encode(mClientId, "UTF-8") +
                        "&grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer";
            else
                postStr = "client_secret=" + URLEncoder.encode(mClientSecret, "UTF-8") +
                        "&client_id=" + URLEncoder.encode(mClientId, "UTF-8") +
                        "&grant_type=urn:ietf:params:oauth:OTP&OTP=" + URLEncoder.encode(mOTPCode, "UTF-8");
            // writeBytes sends the low byte of each char, which suffices because every value is
            // URL-encoded to ASCII.
            out = new DataOutputStream(connection.getOutputStream());
            out.writeBytes(postStr);
            out.flush();

            in = connection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuffer stringBuffer = new StringBuffer();
            String tempString = "";
            // readLine strips line breaks, so the body is joined into one string; JSON parsing is
            // unaffected.
            while ((tempString = br.readLine()) != null) {
                stringBuffer.append(tempString);
            }
            br.close();
            String jsonStr = stringBuffer.toString();

            // Both access_token and expires_in must be present; if either is missing,
            // error_description is tried instead, and error stays null when that is absent too.
            try {
                JSONObject json = new JSONObject(jsonStr);
                token = json.getString("access_token");
                expiresIn = json.getInt("expires_in");
                error = null;
            } catch (JSONException je) {
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    error = json.getString("error_description");
                } catch (JSONException je2) {
                    error = null;
                }
                expiresIn = 0;
                token = null;
            }

            //解析從成功連線取得的 JWT
            if (token != null) {

                //解碼 JWT
                try {
                    JwtParser jwtParser = Jwts.parser();
                    String withoutSignature = null;
                    // Drops the signature but keeps the final dot so the parser sees the unsigned
                    // form; for "a.b.c" the last dot is at 3, below length-1 = 4, so "a.b." is
                    // parsed, while "a.b." itself is kept as is.
                    if (token.lastIndexOf('.') > 0){
                        int signatureIndex = token.lastIndexOf('.');
                        if (signatureIndex < (token.length() - 1))
                            withoutSignature = token.substring(0, signatureIndex + 1);
                        else
                            withoutSignature = token;
                    }
                    else
                        withoutSignature = token;
                    // With jjwt, a token whose not-before time is in the future raises
                    // PrematureJwtException, handled below; an expired one or any other parse
                    // failure lands in the general Exception handler.
                    Jwt<Header, Claims> tokenObj = jwtParser.parseClaimsJwt(withoutSignature);

                    Claims claims = tokenObj.getBody();
                    // equalsIgnoreCase returns false for a null argument, so a missing camp:name
                    // claim makes the token invalid.
                    String givenName2 = claims.get("camp:name", String.class);

                    boolean isValid = true;
                    //檢查名字相等
                    if (!mAccount.equalsIgnoreCase(givenName2))
                        isValid = false;
                    //檢查有效日期
                    Date expiredDate = claims.getExpiration();
                    //1.如有有效日期，檢查有效期是否已過期，2.如無,表示不會過期
                    if (expiredDate != null) {
                        // Expiry is judged against the device clock; a token without an exp claim
                        // counts as never expiring.
                        Date today = new Date();
                        if (today.after(expiredDate)) {
                            //已過期
                            isValid = false;
                        }
                    }

                    // Each claim read here is null when absent from the token; only the name and
                    // expiry decide validity.
                    if (isValid) {
                        //取得「識別名稱」
                        nameID = claims.get("nameid", String.class);
                        //取得「公司ID」
                        companyID = claims.get("urn:camp:company:id", String.class);
                        //取得「名字」
                        givenName = claims.get("given_name", String.class);
                        //取得「姓式」
                        familyName = claims.get("family_name", String.class);
                        //取得「電子郵件」
                        email = claims.get("email", String.class);
                    } else {
                        // Clearing the token as well means the caller cannot tell a rejected token
                        // from a failed request except by the error text.
                        nameID = null;
                        companyID = null;
                        givenName = null;
                        familyName = null;
                        email = null;
                        expiresIn = 0;
                        token = null;
                        error = "無效的token！";
                    }
                } catch (PrematureJwtException ex) {
                    // 權杖尚未生效時，仍取出 claims 進行驗證

                    //取得 claims
                    Claims claims = ex.getClaims();

                    //取得名字
                    String givenName2 = claims.get("camp:name", String.class);

                    // Same checks as the normal path, applied to the claims carried by the
                    // exception, so a token that is not yet valid is still accepted if name and
                    // expiry pass.
                    boolean isValid = true;
                    //檢查名字相等
                    if (!mAccount.equalsIgnoreCase(givenName2))
                        isValid = false;
                    //檢查有效日期
                    Date expiredDate = claims.getExpiration();
                    //1.如有有效日期，檢查有效期是否已過期，2.如無,表示不會過期
                    if (expiredDate != null) {
                        Date today = new Date();
                        if (today.after(expiredDate)) {
                            //已過期
                            isValid = false;
                        }
                    }

                    if (isValid) {
                        //取得「識別名稱」
                        nameID = claims.get("nameid", String.class);
                        //取得「公司ID」
                        companyID = claims.get("urn:camp:company:id", String.class);
                        //取得「名字」
                        givenName = claims.get("given_name", String.class);
                        //取得「姓式」
                        familyName = claims.get("family_name", String.class);
                        //取得「電子郵件」
                        email = claims.get("email", String.class);
                    } else {
                        nameID = null;
                        companyID = null;
                        givenName = null;
                        familyName = null;
                        email = null;
                        expiresIn = 0;
                        token = null;
                        error = "無效的token！";
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                    // Any other decoding failure, including a null mAccount or a non-string claim,
                    // is reported as an invalid token.
                    nameID = null;
                    companyID = null;
                    givenName = null;
                    familyName = null;
                    email = null;
                    expiresIn = 0;
                    token = null;
                    error = "無效的token！";
                }

                //取得Cookie
                if (mSaveCookie) {
                    // Runs whenever the reply held an access token, including when the validation
                    // above has just cleared it.
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    if (headers != null) {
                        List<String> cookies = headers.get("Set-Cookie");
                        if (cookies != null) {
                            // From Android R on, the cookie domain is passed with an https scheme
                            // prefix; older versions get the bare domain.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                CookieHelper.setCookiesForWebView(mContext, "https://.login-portal.example", cookies);
                            } else {
                                CookieHelper.setCookiesForWebView(mContext, ".login-portal.example", cookies);
                            }
                        }
                    }
                }
            }
        } catch (IOException ie) {
            // Reached when opening, writing or reading fails; HttpURLConnection throws here when
            // getInputStream meets an HTTP error status.
            InputStream errorStream = null;
            BufferedReader br = null;
            try {
                ie.printStackTrace();
                if (connection != null) {
                    //取得回傳代碼
                    int responseCode = connection.getResponseCode();
                    errorStream = connection.getErrorStream();
                    // The error body is read only for statuses other than 200 and 404; those two,
                    // or a missing error stream, give an empty error string, while a null
                    // connection leaves error null.
                    if ((errorStream != null) && (responseCode != 200) && (responseCode != 404)) {
                        br = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                        StringBuffer stringBuffer = new StringBuffer();
                        String tempString = "";
                        while ((tempString = br.readLine()) != null) {
                            stringBuffer.append(tempString);
                        }
                        String errorStr = stringBuffer.toString();
                        try {
                            JSONObject json = new JSONObject(errorStr);
                            error = json.getString("error_description");
                        } catch (JSONException je) {
                            // A non-JSON error body is passed on verbatim as the error text.
                            error = errorStr;
                        }
                    } else
                        error = "";
                }
            } catch (SocketTimeoutException se) {
                // SocketTimeoutException is a subclass of IOException, so it must be caught first
                // to get its own error text.
                error = "SocketTimeoutException";
            }
            catch (IOException e) {
                // Any other failure while reading the error leaves error as it was, usually null.
                e.printStackTrace();
            }
            finally {
                if (errorStream != null) {
                    try {
                        errorStream.close();
                    }
                    catch (IOException e) {
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }
        finally {
            // Cleanup runs on every path; close failures are ignored so disconnect is always
            // reached.
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Element order must match the indices in onPostExecute; expiresIn is boxed to Integer
        // here.
        return new Object[]{token, expiresIn, nameID, companyID, givenName, familyName, email, error};
    }

    //完成呼叫 CallBack
    @Override
    protected void onPostExecute(Object[] result) {
        if (mGetUserProfileTaskCallBack != null) {
            // Casts follow the array order built in doInBackground; (int) unboxes the Integer at
            // index 1.
            mGetUserProfileTaskCallBack.handleResponse(mContext, (String)result[0], (int)result[1], (String)result[2], (String)result[3], (String)result[4], (String)result[5], (String)result[6], (String)result[7], mAccount);
        }
    }
}
