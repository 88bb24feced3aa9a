/*
 * Runs an OAuth-style password-grant login request off the UI thread and turns the reply into a
 * UserTokenResponse for a callback. The caller builds the task with credentials, sets the
 * callback, dialog flag and progress message, then executes it. onPreExecute may show a progress
 * dialog. doInBackground posts form data with Basic client credentials and parses the JSON reply.
 * It then reads the access token's claims without checking its signature and derives the MFA flags
 * and profile fields. onPostExecute dismisses the dialog and passes the result to the callback on
 * the UI thread.
 */
package com.syriza.cmp.restapi.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.syriza.cmp.R;
import com.syriza.cmp.library.QProgressDialog;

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

import org.json.JSONException;
import org.json.JSONObject;

public class API_GetUserTokenFromLoginTask extends AsyncTask<String, Integer, API_GetUserTokenFromLoginTask.UserTokenResponse> {
    /**
     * Called from onPostExecute, so implementations run on the UI thread and receive the same
     * Context the task was built with.
     */
    public interface API_GetUserTokenFromLoginCallBack {
        void handleResponse(Context context,UserTokenResponse userTokenResponse);
    }

    /**
     * Result holder filled only at the end of doInBackground. On failure token is null, expires_in
     * is 0, and error_description carries whatever message could be recovered.
     */
    public static class UserTokenResponse {
        public String token;
        public int expires_in;
        public String error_description;
        public boolean needMFAOTP;  /* 是否需要進行MFA 兩段密碼輸入*/
        public boolean setMFAOTP;   /* 如果需要進行MFA 兩段密碼輸入 是否需要進行 設定兩段密碼*/
        public boolean skipMFAOTP;
        public String userIdentity;
        public String companyId;
        public String chineseName;
        public String englishName;
        public String email;
        public String loginAccount;
        /**
         * Argument order matters: chineseName comes before englishName here, and the final call in
         * doInBackground passes them in that order.
         */
        public UserTokenResponse(String token, int expires_in, String error_description, boolean needMFAOTP,boolean setMFAOTP,boolean skipMFAOTP, String userIdentity, String companyId, String chineseName, String englishName, String email,String loginAccount) {
            this.token = token;
            this.expires_in = expires_in;
            this.error_description = error_description;
            this.needMFAOTP = needMFAOTP;
            this.setMFAOTP = setMFAOTP;
            this.skipMFAOTP = skipMFAOTP;
            this.userIdentity = userIdentity;
            this.companyId = companyId;
            this.chineseName = chineseName;
            this.englishName = englishName;
            this.email = email;
            this.loginAccount = loginAccount;
        }
    }
    /**
     * Public so callers can inspect the dialog. It is replaced in showProgressDialog and cleared
     * in onPostExecute.
     */
    public ProgressDialog pDlg = null;
    private Context mContext;
    private API_GetUserTokenFromLoginCallBack mGetUserTokenFromLoginCallBack;
    private String mAccount;
    private String mPassword;
    private String mClientId;
    private String mClientSecret;
    /**
     * The dialog appears only when this flag is true and processMessage is non-null, so both
     * setters must be called before execute().
     */
    private boolean mIsShowProcessDialog = false;
    private String processMessage;

    public API_GetUserTokenFromLoginTask(Context context,String account,String password,String clientId,String clientSecret) {
        this.mContext = context;
        this.mAccount = account;
        this.mPassword = password;
        this.mClientId = clientId;
        this.mClientSecret = clientSecret;
    }

    public void setCallBack(API_GetUserTokenFromLoginCallBack getUserTokenFromLoginCallBack) {
        this.mGetUserTokenFromLoginCallBack = getUserTokenFromLoginCallBack;
    }

    public void setIsShowProcessDialog (boolean isShow) {
        this.mIsShowProcessDialog = isShow;
    }

    public void setProcessMessage(String processMessage)
    {
        this.processMessage = processMessage;
    }

    /**
     * Dismisses any dialog still showing before creating a new one, so repeated calls never stack
     * dialogs. Exceptions from dismissing are ignored.
     */
    private void showProgressDialog()
    {
        if (this.processMessage != null)
        {
            try
            {
                if (pDlg != null && pDlg.isShowing())
                {
                    pDlg.dismiss();
                    pDlg = null;
                }
            }
            catch (Exception e)
            {

            }
            pDlg = QProgressDialog.show(this.mContext, this.processMessage);
        }
    }

    @Override
    protected void onPreExecute(){
        // Runs on the UI thread before doInBackground, which is why the dialog is created here and
        // not in the background method.
        if (this.mIsShowProcessDialog) {
            showProgressDialog();
        }
    }

    @Override
    protected UserTokenResponse doInBackground(String... params){
        DataOutputStream dos=null;
        InputStream mIs=null;
        HttpURLConnection con =null;
        URL url=null;
        String inputStr=null;

        String result_access_token = null;
        String result_error_description = null;
        // needMFAOTP starts true, so any failure path returns needMFAOTP=true together with a null
        // token.
        boolean result_needMFAOTP = true;
        boolean result_setMFAOTP = false;
        boolean result_skipMFAOTP = false;
        String result_userIdentity = null;
        String result_companyId = null;
        String result_englishName = null;
        String result_chineseName = null;
        String result_email = null;
        int result_expires_in = 0;

        BufferedReader stream_read = null;
        String apiUrl = "";
        String x_api_key = "";

        // The endpoint URL and API key come from string resources, so mContext must be usable from
        // this background thread.
        apiUrl = this.mContext.getString(R.string.cmplibrary_api_url_get_token);
        x_api_key = this.mContext.getString(R.string.api_key_get_token);

        try
        {
            // Builds the Basic auth value from "clientId:clientSecret". NO_WRAP keeps Base64 from
            // adding a newline, which would break the header.
            byte[] rawData = (this.mClientId + ":" + this.mClientSecret).getBytes();
            byte[] base64Bytes = Base64.encode(rawData,Base64.NO_WRAP);
            String base64Data = new String(base64Bytes);

            url = new URL(apiUrl);
            con = (HttpURLConnection)url.openConnection();
            con.setRequestMethod("POST");//設定請求方法為POST
            con.setDoInput(true);//設定 URL 連線可用於輸入
            con.setDoOutput(true);
            con.setRequestProperty("Authorization","Basic " + base64Data);
            con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            con.setRequestProperty("x-api-key",x_api_key);
            // Both account and password are URL-encoded as UTF-8 because the body is sent as
            // application/x-www-form-urlencoded. A special character such as '&' would otherwise
            // split the form fields.
            inputStr="grant_type=password&username="+ URLEncoder.encode(this.mAccount,"UTF-8")+"&password="+URLEncoder.encode(this.mPassword,"UTF-8");

            dos=new DataOutputStream(con.getOutputStream());
            dos.writeBytes(inputStr);
            dos.flush();
            // HttpURLConnection throws an IOException here for HTTP error statuses, which sends
            // control to the catch block that reads the error stream.
            mIs=con.getInputStream();

            stream_read = new BufferedReader(new InputStreamReader(mIs, "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = stream_read.readLine()) != null) {
                sb.append(line);
            }
            stream_read.close();
            String resp = sb.toString();

            String access_token = null;
            String account = null;
            try {
                // getString throws JSONException when access_token is absent, so a missing token
                // falls through to the error_description lookup below.
                JSONObject jsonObj = new JSONObject(resp);
                access_token = jsonObj.getString("access_token");
                result_access_token = access_token;
                result_needMFAOTP = true;
                result_setMFAOTP = false;
                result_skipMFAOTP = false;
                result_userIdentity = null;

                //如果存在access_token 繼續解析
                result_expires_in = jsonObj.getInt("expires_in");
            } catch (JSONException e) {
                access_token = null;
                result_access_token = null;
                // The reply is parsed again because the first parse may have failed on a missing
                // key rather than invalid JSON. If error_description is also missing, the
                // description stays null.
                try {
                    JSONObject jsonObj = new JSONObject(resp);
                    result_error_description = jsonObj.getString("error_description");
                } catch (JSONException e2) {
                    // no error_description in the response
                }
            }
            if (access_token != null) {
                try {
                    JwtParser parser = Jwts.parser();
                    String unsignedToken = access_token;
                    // Example: "h.p.s" has lastDot 3, so it becomes "h.p." and parses as an
                    // unsigned JWT. A token ending in a dot, or with no dot, is left as is.
                    int lastDot = access_token.lastIndexOf('.');
                    // Drop the signature but keep the trailing dot so the token parses as an unsigned JWT
                    if (lastDot > 0 && lastDot < access_token.length() - 1) {
                        unsignedToken = access_token.substring(0, lastDot + 1);
                    }
                    Claims claims = parser.parseClaimsJwt(unsignedToken).getBody();
                    // The token is accepted only if its camp:name claim equals the typed account,
                    // ignoring case, and its expiration is absent or not yet past.
                    account = claims.get("camp:name", String.class);
                    Date tokenExp = claims.getExpiration();
                    Date dateNow = new Date();
                    if(this.mAccount.equalsIgnoreCase(account) && (tokenExp == null || dateNow.after(tokenExp) == false)) {
                        String iss = claims.get("iss", String.class);
                        String otpSetup = "";
                        // A missing iss claim makes startsWith throw. The generic catch below
                        // turns that into the invalid-token result.
                        if(iss.startsWith("https://auth.login-service.example"))
                            result_needMFAOTP = false;
                        else
                        {
                            otpSetup = claims.get("urn:camp:oauth:otp-setup", String.class);
                            // Example: otp-setup "P" gives skip=true and need=true. "Y" gives
                            // need=true and skip=false. Any other value, or null, makes both
                            // false. The non-short-circuit '|' evaluates both operands, which here
                            // gives the same outcome as '||'.
                            result_skipMFAOTP =  "P".equalsIgnoreCase(otpSetup);
                            result_needMFAOTP = "Y".equalsIgnoreCase(otpSetup) | result_skipMFAOTP;

                        }

                        // When a second factor is required, only the identity and the setup flag
                        // are filled. Profile fields such as company and email stay null until MFA
                        // completes.
                        if(result_needMFAOTP)
                        {
                            otpSetup = claims.get("urn:camp:oauth:mfarec", String.class);
                            result_setMFAOTP = "Y".equalsIgnoreCase(otpSetup);
                            result_userIdentity = claims.get("nameid", String.class);
                        }
                        else
                        {
                            // Without MFA, the full profile is copied from standard and namespaced
                            // claims. Any claim that is absent yields null.
                            result_userIdentity = claims.get("nameid", String.class);
                            result_companyId = claims.get("urn:camp:company:id", String.class);
                            result_englishName = claims.get("given_name", String.class);
                            result_chineseName = claims.get("family_name", String.class);
                            result_email = claims.get("email", String.class);
                        }
                    }
                    else
                    {
                        // An account mismatch or expired token discards the token and sets a fixed
                        // error text, even though the server returned a token.
                        result_error_description = "無效的token！";
                        result_access_token = null;
                        result_expires_in = 0;
                    }
                } catch (PrematureJwtException e3) {
                    // jjwt raises PrematureJwtException when the not-before time is still in the
                    // future. The claims are taken from the exception and checked with the same
                    // account, expiry and MFA rules as the normal path.
                    Claims claims = e3.getClaims();
                    account = claims.get("camp:name", String.class);
                    Date tokenExp = claims.getExpiration();
                    Date dateNow = new Date();
                    if(this.mAccount.equalsIgnoreCase(account) && (tokenExp == null || dateNow.after(tokenExp) == false)) {
                        String iss = claims.get("iss", String.class);
                        String otpSetup = "";
                        if(iss.startsWith("https://auth.login-service.example"))
                            result_needMFAOTP = false;
                        else
                        {
                            otpSetup = claims.get("urn:camp:oauth:otp-setup", String.class);
                            result_skipMFAOTP =  "P".equalsIgnoreCase(otpSetup);
                            result_needMFAOTP = "Y".equalsIgnoreCase(otpSetup) | result_skipMFAOTP;
                        }

                        if(result_needMFAOTP)
                        {
                            otpSetup = claims.get("urn:camp:oauth:mfarec", String.class);
                            result_setMFAOTP = "Y".equalsIgnoreCase(otpSetup);
                            result_userIdentity = claims.get("nameid", String.class);
                        }
                        else
                        {
                            result_userIdentity = claims.get("nameid", String.class);
                            result_companyId = claims.get("urn:camp:company:id", String.class);
                            result_englishName = claims.get("given_name", String.class);
                            result_chineseName = claims.get("family_name", String.class);
                            result_email = claims.get("email", String.class);
                        }
                    }
                    else
                    {
                        result_error_description = "無效的token！";
                        result_access_token = null;
                        result_expires_in = 0;
                    }
                } catch (Exception e4) {
                    e4.getMessage();
                    // Any other parse or claim-reading failure produces the same invalid-token
                    // result as a failed account or expiry check.
                    result_error_description = "無效的token！";
                    result_access_token = null;
                    result_expires_in = 0;
                }
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // con is null only if opening the connection failed. In that case the error
            // description stays as it was, usually null.
            if (con != null)
            {
                int resCode = 0;
                InputStream errorInputStream=null;
                BufferedReader reader2=null;
                try {
                    // getResponseCode can itself block and time out. That timeout is reported as
                    // the literal text "SocketTimeoutException".
                    resCode = con.getResponseCode();
                    errorInputStream = con.getErrorStream();

                    // The error body is read only for statuses other than 200 and 404 that have an
                    // error stream. Otherwise the description is set to an empty string instead of
                    // null.
                    if (errorInputStream != null && resCode!=200 && resCode !=404) {
                        reader2 = new BufferedReader(new InputStreamReader(errorInputStream, "UTF-8"));
                    }
                    else
                    {
                        result_error_description = "";
                        reader2 = null;
                    }

                    if (reader2 != null) {
                        StringBuffer sb = new StringBuffer();
                        String line = null;
                        while ((line = reader2.readLine()) != null) {
                            sb.append(line);
                        }
                        String resp = sb.toString();
                        try {
                            JSONObject jsonObj = new JSONObject(resp);
                            result_error_description = jsonObj.getString("error_description");
                        }
                        catch(JSONException e2)
                        {
                            // A non-JSON error body, such as an HTML error page, is returned
                            // verbatim as the description.
                            result_error_description = resp;
                        }
                    }
                }
                catch (SocketTimeoutException e2)
                {
                    result_error_description = "SocketTimeoutException";
                }
                catch (IOException e2)
                {
                    e2.printStackTrace();
                }
                finally {
                    // Each stream is closed in its own try so that a failure closing one does not
                    // skip the other.
                    try {
                        if(errorInputStream != null)
                            errorInputStream.close();
                    }
                    catch (IOException e3)
                    {
                        //do nothing;
                    }
                    try {
                        if(reader2 != null)
                            reader2.close();
                    }
                    catch (IOException e3)
                    {
                        //do nothing;
                    }
                }
            }
        }
        finally
        {
            // Runs on both the success and IOException paths. Close failures are ignored so the
            // response object is still returned.
            if (dos != null) {
                try {
                    dos.close();
                }catch (IOException e) {}
            }
            if (mIs != null) {
                try {
                    mIs.close();
                }catch (IOException e) {}
            }
            if (con != null) {
                con.disconnect();
            }
        }
        // The typed account is returned as loginAccount, not the camp:name claim, so the callback
        // gets the user's own input.
        return new UserTokenResponse(result_access_token,result_expires_in, result_error_description,result_needMFAOTP,result_setMFAOTP,result_skipMFAOTP,result_userIdentity, result_companyId, result_chineseName,result_englishName, result_email,mAccount);
    }

    @Override
    protected void onPostExecute(UserTokenResponse userTokenResponse){

        try {
            // The dialog is dismissed before the callback runs, so a callback that starts another
            // task with a dialog does not overlap this one.
            if (pDlg != null) {
                pDlg.dismiss();
                pDlg = null;
            }
        }catch(Exception e)
        {

        }

        // Without a callback, the result is dropped after the dialog closes.
        if (this.mGetUserTokenFromLoginCallBack != null) {
            this.mGetUserTokenFromLoginCallBack.handleResponse(mContext,userTokenResponse);
        }
    }

}
