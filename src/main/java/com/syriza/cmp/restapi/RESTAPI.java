/*
 * Wraps one WebServiceTask2 per instance so subclasses can send GET, POST, PUT, DELETE, multipart
 * upload and download requests to a root URL plus a path, then turns the task's callbacks into
 * user-facing error handling before passing each result to an overridable hook. The constructor
 * builds the task, registers this object as both its plain and its download callback, and can add
 * a bearer token header. Each request method then sets the HTTP method, progress text, API key and
 * extra headers on that same task before starting it. Responses arrive in handleResponse or
 * handleDownloadResponse, which use the status code and the error flags to choose between a toast,
 * a blocking re-login dialog and silence, and then call onHandleResponse or
 * onHandleDownloadResponse. Base URLs and API keys are read from string resources once and cached
 * in static fields shared by all instances.
 */
package com.syriza.cmp.restapi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.ParcelFileDescriptor;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syriza.cmp.R;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.library.QLog;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.library.WebServiceTask2;
import com.syriza.cmp.login.LoginMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared abstract so it is used only through subclasses, which supply the URL pattern and
 * override the response hooks; it implements both callback interfaces so one object receives both
 * ordinary and download results.
 */
public abstract class RESTAPI implements WebServiceTask2.WebServiceTaskCallBack, WebServiceTask2.WebServiceTaskDownloadCallBack {

    /**
     * Lazily filled caches shared by every instance and subclass; each stays null until its getter
     * first runs with a Context, and after that the resource string is never read again.
     */
    private static String DEFAULT_SERVICE_URL4;
    private static String DEFAULT_SERVICE_URL1_CORE;
    private static String API_KEY_CAMPAPI_CORE;
    private static String API_KEY_CAMPAPI;
    private static String API_KEY_MOBILEAPP;

    /**
     * Returns the cached core base URL, reading it from resources on the first call; the returned
     * String object is the one that setAPIKey and setAuthorization compare against by reference.
     */
    protected static String getServiceURL_DEFAULT_SERVICE_URL1_CORE(Context c){
        if (DEFAULT_SERVICE_URL1_CORE == null){
            DEFAULT_SERVICE_URL1_CORE = c.getString(R.string.cmplibrary_api_url_1_core);
        }
        return DEFAULT_SERVICE_URL1_CORE ;
    }
    /**
     * Alias for the core URL getter, so both names yield the same cached String instance.
     */
    protected static String getServiceURL_DEFAULT_SERVICE_URL1(Context c){
           return getServiceURL_DEFAULT_SERVICE_URL1_CORE(c);
    }

    /**
     * Cached the same way as the core URL; this instance is the second root URL that setAPIKey and
     * setAuthorization recognise.
     */
    protected static String getServiceURL_DEFAULT_SERVICE_URL4(Context c){
        if (DEFAULT_SERVICE_URL4 == null){
            DEFAULT_SERVICE_URL4 = c.getString(R.string.cmplibrary_api_url_4);
        }
        return DEFAULT_SERVICE_URL4;
    }
    /**
     * Key that setAPIKey sends as x-api-key when the root URL is the core base URL.
     */
    private String getAPI_KEY_CAMPAPI_CORE(Context c){
        if (API_KEY_CAMPAPI_CORE == null){
            API_KEY_CAMPAPI_CORE = c.getString(R.string.cmplibrary_api_url_1_core_key);
        }
        return API_KEY_CAMPAPI_CORE;
    }
    private String getAPI_KEY_CAMPAPI(Context c){
        if (API_KEY_CAMPAPI == null){
            API_KEY_CAMPAPI = c.getString(R.string.cmplibrary_api_url_1_key);
        }
        return API_KEY_CAMPAPI;
    }
    /**
     * Key that setAPIKey sends as x-api-key when the root URL is the URL4 value.
     */
    private String getAPI_KEY_MOBILEAPP(Context c){
        if (API_KEY_MOBILEAPP == null){
            API_KEY_MOBILEAPP = c.getString(R.string.cmplibrary_api_url_4_key);
        }
        return API_KEY_MOBILEAPP;
    }

    private static final String TAG = "RESTAPI";
    /**
     * Used for resources, toasts and dialogs; the expired-session dialog is shown only when this
     * is an Activity.
     */
    protected Context mContext;
    /**
     * The single task this instance configures for every request; nothing clears headers except
     * clearAllHeaders and the raw-body post, so headers set by earlier calls stay on it.
     */
    private WebServiceTask2 wst = null;
    /**
     * When true, every failure status produces a message; when false, only 407 and 401 are
     * considered, gated by the two flags below.
     */
    protected boolean mIsShowErrorMessage = false;
    /**
     * Consulted only while mIsShowErrorMessage is false; when both this flag and mHandleError401
     * are false, no message is built at all.
     */
    private boolean mHandleError407 = true;
    private boolean mHandleError401 = true;
    /**
     * Makes every request method call wst.execute instead of running on the task's shared thread
     * pool executor.
     */
    private boolean mIsExecuteSerially = false;
    /**
     * String resource ids placed around toast text; the default -1, or any value not above zero,
     * means nothing is added.
     */
    protected int mErrorMessageId_Prefix = -1;
    protected int mErrorMessageId_Suffix = -1;
    protected String SERVICE_URL; // protected, so that services can overwrite this service URL
    /**
     * Root part of the URL as passed to the constructor, kept apart so the API key choice still
     * works after SERVICE_URL has been replaced.
     */
    private String ROOTAPI_URL;

    private static final String ERROR_TOKENEXPIRED = "[\"Token Expired!\"]";

    /**
     * Activity that is currently showing the expired-session dialog, or null; see alertExpired.
     */
    private static Activity sExpiredAlertDialogActivity;

    public void setErrorMessageResourceId_Prefix(int errorMessageId) {
        mErrorMessageId_Prefix = errorMessageId;
    }

    public void setErrorMessageResourceId_Suffix(int errorMessageId) {
        mErrorMessageId_Suffix = errorMessageId;
    }

    /**
     * Defaults to showing the progress dialog and sending the bearer token.
     */
    public RESTAPI(Context context, String rootUrl, String urlPattern) {
        this(context, rootUrl, urlPattern, true, true);
    }

    public RESTAPI(Context context, String rootUrl, String urlPattern, boolean isShowProcessDialog) {
        this(context, rootUrl, urlPattern, isShowProcessDialog, true);
    }

    public RESTAPI(Context context, String rootUrl, String urlPattern, boolean isShowProcessDialog, boolean isWithAuthToken) {
        // initialize web service task
        mContext = context;
        wst = new WebServiceTask2(mContext);
        // The casts choose between the two setCallBack overloads, because this class implements
        // both callback interfaces.
        wst.setCallBack((WebServiceTask2.WebServiceTaskCallBack)this); // Standard CallBack
        wst.setCallBack((WebServiceTask2.WebServiceTaskDownloadCallBack)this); // Download specific CallBack
        wst.setScheme(WebServiceTask2.TaskScheme.HTTP);

        // setup url
        ROOTAPI_URL = rootUrl;
        // Plain concatenation with no separator added: root "A/" with pattern "b" gives "A/b".
        SERVICE_URL = rootUrl + urlPattern;
        wst.setIsShowProcessDialog(isShowProcessDialog);
        // The token header is added only if rootUrl is the same String object as one of the cached
        // base URLs; for any other root no Authorization header is set.
        if (isWithAuthToken){
            setAuthorization(ROOTAPI_URL);
        }
    }

    /**
     * Goes straight to the task, so the header stays for all later requests on this instance.
     */
    protected void addHeader(String headerTag, String headerString){
        wst.addHeaders(headerTag, headerString);
    }

    protected void clearAllHeaders(){
        wst.clearHeaders();
    }

    /**
     * Matches by reference (==), not by content, so a key is added only when the root URL is the
     * exact String instance returned by a URL getter; any other root gets no x-api-key header. The
     * parameter shadows the field of the same name.
     */
    protected void setAPIKey(String ROOTAPI_URL ){
        // choose the key by the root API URL
        if (ROOTAPI_URL == DEFAULT_SERVICE_URL1_CORE){
                wst.addHeaders("x-api-key", getAPI_KEY_CAMPAPI_CORE(mContext));
        }else
        if (ROOTAPI_URL == DEFAULT_SERVICE_URL4){
            wst.addHeaders("x-api-key", getAPI_KEY_MOBILEAPP(mContext));
        }
    }
    /**
     * Uses the same reference match as setAPIKey; both recognised roots send the CAMP user token,
     * read at the moment this runs, which on the constructor path means at construction.
     */
    protected void setAuthorization(String ROOTAPI_URL ){
        // choose by the root API URL
        if (ROOTAPI_URL == DEFAULT_SERVICE_URL1_CORE){
            wst.addHeaders("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext, "CAMP"));
        }else
        if (ROOTAPI_URL == DEFAULT_SERVICE_URL4){
            wst.addHeaders("Authorization", "Bearer " + UserTokenHelper.getUserToken(mContext, "CAMP"));
        }
    }

    /**
     * Never clears headers, so headers from earlier calls on this instance remain on the task
     * alongside the API key and the passed headers.
     */
    private void get(String url, String progressMsg, List<RESTHeader> headers) {
        wst.setMethod(WebServiceTask2.TaskMethod.GET_TASK);
        wst.setProcessMessage(progressMsg);

        setAPIKey(ROOTAPI_URL);

        // set header
        if (headers != null) {
            for (RESTHeader header : headers) {
                wst.addHeaders(header.getHeaderName(), header.getHeaderValue());
            }
        }

        // Same dispatch in every request method: execute when mIsExecuteSerially is set, otherwise
        // the task's THREAD_POOL_EXECUTOR.
        if (mIsExecuteSerially) {
            wst.execute(url);
        } else {
            wst.executeOnExecutor(WebServiceTask2.THREAD_POOL_EXECUTOR, url);
        }
    }

    protected void getData(String progressMsg, List<RESTHeader> headers) {
        get(SERVICE_URL, progressMsg, headers);
    }

    /**
     * Replaces SERVICE_URL for good, so later getData or postData calls and the URL logged in
     * handleResponse use this URL; ROOTAPI_URL, and with it the API key choice, stays unchanged.
     */
    @SuppressWarnings("unused")
    protected void getDataForURL(String url, String progressMsg, List<RESTHeader> headers) {
        SERVICE_URL = url;
        get(SERVICE_URL, progressMsg, headers);
    }

    /**
     * Form-style POST: the params become the task's value pairs, while headers set earlier are
     * kept.
     */
    private void post(String url, List<? extends Pair<String, ?>> params, String progressMsg, List<RESTHeader> headers) {
        wst.setMethod(WebServiceTask2.TaskMethod.POST_TASK);
        wst.setProcessMessage(progressMsg);
        wst.addHeaders("Content-Type", "application/json; charset=UTF-8");
        wst.addHeaders("Accept-Charset", "utf-8");

        setAPIKey(ROOTAPI_URL);

        // set header
        if (headers != null) {
            for (RESTHeader header : headers) {
                wst.addHeaders(header.getHeaderName(), header.getHeaderValue());
            }
        }

        // Clearing first stops pairs from an earlier request on this task from being sent again.
        wst.clearValuePair();
        if (params != null) {
            for (Pair<String, ?> param : params) {
                wst.addValuePair(param.first, param.second);
            }
        }

        if (mIsExecuteSerially) {
            wst.execute(url);
        } else {
            wst.executeOnExecutor(WebServiceTask2.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Raw-body POST used by the String overloads; the content is handed to the task unchanged.
     */
    private void post(String url, String content, String progressMsg, List<RESTHeader> headers) {
        wst.setMethod(WebServiceTask2.TaskMethod.POST_TASK);
        wst.setProcessMessage(progressMsg);

        // This clear drops every header added before, including the Authorization header set in
        // the constructor, so only the content headers, the API key and the passed headers are
        // sent.
        wst.clearHeaders();
        wst.addHeaders("Content-Type", "application/json");
        wst.addHeaders("Accept-Charset", "utf-8");

        setAPIKey(ROOTAPI_URL);

        // set header
        if (headers != null) {
            for (RESTHeader header : headers) {
                wst.addHeaders(header.getHeaderName(), header.getHeaderValue());
            }
        }

        wst.setRawContentToPost(content);

        if (mIsExecuteSerially) {
            wst.execute(url);
        } else {
            wst.executeOnExecutor(WebServiceTask2.THREAD_POOL_EXECUTOR, url);
        }
    }

    protected void postData(List<? extends Pair<String, ?>> params, String progressMsg, List<RESTHeader> headers) {
        post(SERVICE_URL, params, progressMsg, headers);
    }

    /**
     * Uses the loading_data string as the progress text.
     */
    protected void postData(List<? extends Pair<String, ?>> params, List<RESTHeader> headers) {
        post(SERVICE_URL, params, mContext.getResources().getString(R.string.loading_data), headers);
    }

    @SuppressWarnings("unused")
    protected void postData(List<? extends Pair<String, ?>> params) {
        post(SERVICE_URL, params, mContext.getResources().getString(R.string.loading_data), null);
    }

    protected void postData(String content) { // posts a raw JSON string as the body
        post(SERVICE_URL, content, mContext.getResources().getString(R.string.loading_data), null);
    }

    protected void postData(String content, String progressMsg, List<RESTHeader> headers) { // posts a raw JSON string as the body
        post(SERVICE_URL, content, progressMsg, headers);
    }

    protected void postDataForURL(String url, List<? extends Pair<String, ?>> params, String progressMsg, List<RESTHeader> headers) {
        SERVICE_URL = url;
        post(SERVICE_URL, params, progressMsg, headers);
    }

    protected void postDataForURL(String url, String content, String progressMsg, List<RESTHeader> headers) { // posts a raw JSON string as the body; SERVICE_URL is left unchanged
        post(url, content, progressMsg, headers);
    }

    /**
     * Sets the download flag before posting; nothing in this class resets it, so later requests on
     * this instance keep it.
     */
    protected void postDataForFile(List<? extends Pair<String, ?>> params, String progressMsg, List<RESTHeader> headers) {
        wst.setIsDownloadFile(true);
        post(SERVICE_URL, params, progressMsg, headers);
    }

    /**
     * Mirrors the form POST, but its Content-Type carries no charset.
     */
    private void put(String url, List<? extends Pair<String, ?>> params, String progressMsg, List<RESTHeader> headers) {
        wst.setMethod(WebServiceTask2.TaskMethod.PUT_TASK);
        wst.setProcessMessage(progressMsg);
        wst.addHeaders("Content-Type", "application/json");
        wst.addHeaders("Accept-Charset", "utf-8");

        setAPIKey(ROOTAPI_URL);

        // set header
        if (headers != null) {
            for (RESTHeader header : headers) {
                wst.addHeaders(header.getHeaderName(), header.getHeaderValue());
            }
        }

        wst.clearValuePair();
        if (params != null) {
            for (Pair<String, ?> param : params) {
                wst.addValuePair(param.first, param.second);
            }
        }

        if (mIsExecuteSerially) {
            wst.execute(url);
        } else {
            wst.executeOnExecutor(WebServiceTask2.THREAD_POOL_EXECUTOR, url);
        }
    }

    protected void putData(List<? extends Pair<String, ?>> params, String progressMsg, List<RESTHeader> headers) {
        put(SERVICE_URL, params, progressMsg, headers);
    }

    /**
     * Replaces SERVICE_URL just as getDataForURL does.
     */
    protected void putDataForURL(String url, List<? extends Pair<String, ?>> params, String progressMsg, List<RESTHeader> headers) {
        SERVICE_URL = url;
        put(SERVICE_URL, params, progressMsg, headers);
    }

    /**
     * Sends no body or value pairs, only the API key and the headers.
     */
    private void delete(String url, String progressMsg, List<RESTHeader> headers) {
        wst.setMethod(WebServiceTask2.TaskMethod.DELETE_TASK);
        wst.setProcessMessage(progressMsg);

        setAPIKey(ROOTAPI_URL);

        // set header
        if (headers != null) {
            for (RESTHeader header : headers) {
                wst.addHeaders(header.getHeaderName(), header.getHeaderValue());
            }
        }

        if (mIsExecuteSerially) {
            wst.execute(url);
        } else {
            wst.executeOnExecutor(WebServiceTask2.THREAD_POOL_EXECUTOR, url);
        }
    }

    protected void deleteData(String progressMsg, List<RESTHeader> headers) {
        delete(SERVICE_URL, progressMsg, headers);
    }

    /**
     * Replaces SERVICE_URL just as getDataForURL does.
     */
    protected void deleteDataForURL(String url, String progressMsg, List<RESTHeader> headers) {
        SERVICE_URL = url;
        delete(SERVICE_URL, progressMsg, headers);
    }

    protected void uploadFile(List<? extends Pair<String, ?>> params, String progressMsg, ArrayList<String> filePaths) {
        uploadFile(params, progressMsg, filePaths, null);
    }

    /**
     * Multipart upload to SERVICE_URL. A null progress message falls back to the upload string,
     * and a null mimeType list leaves the task's current types untouched. No extra headers can be
     * passed; only the API key and whatever the task already holds are sent.
     */
    protected void uploadFile(List<? extends Pair<String, ?>> params, String progressMsg, ArrayList<String> filePaths, ArrayList<String> mimeType) {
        progressMsg = (progressMsg == null) ? mContext.getResources().getString(R.string.process_message_upload) : progressMsg;
        wst.setMethod(WebServiceTask2.TaskMethod.POST_TASK);
        wst.setProcessMessage(progressMsg);

        wst.setUploadFilePath(filePaths);
        if(mimeType != null) {
            wst.setUploadFileMimeType(mimeType);
        }
        wst.setIsUploadFile(true);

        setAPIKey(ROOTAPI_URL);

        wst.clearValuePair();
        if (params != null) {
            for (Pair<String, ?> param : params) {
                wst.addValuePair(param.first, param.second);
            }
        }

        if (mIsExecuteSerially) {
            wst.execute(SERVICE_URL);
        } else {
            wst.executeOnExecutor(WebServiceTask2.THREAD_POOL_EXECUTOR, SERVICE_URL);
        }
    }

    /**
     * Wraps pfd, fileName and the optional mimeType each in a one-element list, so the task
     * receives the same list shape as in the path-based upload.
     */
    protected void uploadFile(List<? extends Pair<String, ?>> params, String progressMsg, ParcelFileDescriptor pfd, String fileName) {
        uploadFile(params, progressMsg, pfd, fileName, null);
    }

    protected void uploadFile(List<? extends Pair<String, ?>> params, String progressMsg, ParcelFileDescriptor pfd, String fileName, String mimeType) {
        progressMsg = (progressMsg == null) ? mContext.getResources().getString(R.string.process_message_upload) : progressMsg;
        wst.setMethod(WebServiceTask2.TaskMethod.POST_TASK);
        wst.setProcessMessage(progressMsg);

        ArrayList<ParcelFileDescriptor> pfdAL = new ArrayList<>();
        pfdAL.add(pfd);
        wst.setUploadParcelFileDescriptor(pfdAL);
        ArrayList<String> fileNameAL = new ArrayList<>();
        fileNameAL.add(fileName);
        wst.setUploadFileName(fileNameAL);
        if(mimeType != null) {
            ArrayList<String> mimeTypeAL = new ArrayList<>();
            mimeTypeAL.add(mimeType);
            wst.setUploadFileMimeType(mimeTypeAL);
        }
        wst.setIsUploadFile(true);

        setAPIKey(ROOTAPI_URL);

        wst.clearValuePair();
        if (params != null) {
            for (Pair<String, ?> param : params) {
                wst.addValuePair(param.first, param.second);
            }
        }

        if (mIsExecuteSerially) {
            wst.execute(SERVICE_URL);
        } else {
            wst.executeOnExecutor(WebServiceTask2.THREAD_POOL_EXECUTOR, SERVICE_URL);
        }
    }

    /**
     * Builds errMsg from the status in response.first, shows it, then always calls
     * onHandleResponse, so subclasses see every result, even a null one. Example: with
     * mIsShowErrorMessage on, status 500 gives the server error text followed by error code: 500,
     * shown as a toast.
     */
    @Override
    public void handleResponse(Pair<Integer, String> response) {
        String errMsg = null;

        if (mIsShowErrorMessage) {
            if (response == null) {
                errMsg = mContext.getResources().getString(R.string.error_message_connect_failed);
            } else if (response.first == -2) {
                errMsg = mContext.getResources().getString(R.string.error_message_connect_failed);
            } else if (response.first == -1){
                errMsg = mContext.getResources().getString(R.string.error_message_socket_timeout);
            } else if (response.first >=200 && response.first < 400) {
                // response code has 2xx or 3xx: no error
            } else if (response.first == 400) {
                // For 400 and 401 the response body itself is appended to the server error text.
                errMsg = mContext.getResources().getString(R.string.error_message_server_error) + response.second;
            } else if (response.first == 407){
                errMsg = "proxy authorization required"; // shown in the code below
            } else if (response.first == 401){
                errMsg = mContext.getResources().getString(R.string.error_message_server_error) + response.second;
            } else {
                errMsg = mContext.getResources().getString(R.string.error_message_server_error) + "error code: " + String.valueOf(response.first);
            }
        } else {
            // Silent mode: anything other than a flagged 407 or 401, including a null response,
            // leaves errMsg null, so no toast or dialog appears.
            if ((!mHandleError407) && (!mHandleError401)) {
                // this doesn't handle any error
            } else if (response == null) {
                // this doesn't handle all errors
                errMsg = null;
            } else if (mHandleError407 && (response.first == 407)) { // 407 handled below
                errMsg = "proxy authorization required";
            } else if (mHandleError401 && (response.first == 401)) { // 401 handled below
                errMsg = mContext.getResources().getString(R.string.error_message_server_error) + response.second;
            } else {
                // this doesn't handle all errors
                errMsg = null;
            }
        }

        if (errMsg != null) {
            QLog.d(TAG, "handleResponse url :" + SERVICE_URL);
            QLog.d(TAG, "handleResponse message :" + errMsg);

            // A 407 gets a toast wrapped in the optional prefix and suffix lines. Example: prefix
            // set and suffix unset gives the prefix text, a newline, then the error text.
            if ((response != null) && (response.first == 407)) {
                if (mErrorMessageId_Prefix > 0) {
                    String str = mContext.getString(mErrorMessageId_Prefix);
                    str +=  "\n";
                    str += errMsg;
                    errMsg = str;
                }
                if (mErrorMessageId_Suffix > 0) {
                    String str = errMsg;
                    str +=  "\n";
                    str += mContext.getString(mErrorMessageId_Suffix);
                    errMsg = str;
                }
                Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
            } else if ((response != null) && (response.first == 401)) {
                // The dialog shows a fixed message, not errMsg, and it skips the prefix and
                // suffix.
                alertExpired(errMsg);
            } else {
                // Every other error takes this path, including a null response while messages are
                // shown.
                if (mErrorMessageId_Prefix > 0) {
                    String str = mContext.getString(mErrorMessageId_Prefix);
                    str +=  "\n";
                    str += errMsg;
                    errMsg = str;
                }
                if (mErrorMessageId_Suffix > 0) {
                    String str = errMsg;
                    str +=  "\n";
                    str += mContext.getString(mErrorMessageId_Suffix);
                    errMsg = str;
                }
                Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
            }
        }

        onHandleResponse(response);
    };

    /**
     * Same decision table as handleResponse, but the body is bytes: for 400 and 401 it is decoded
     * as UTF-8, and if that throws, for instance on a null body, only the server error text is
     * used. Toasts add the download_file_failed line instead of the prefix and suffix resources,
     * and logging happens after display.
     */
    @Override
    public void handleDownloadResponse(Pair<Integer, Pair<String[], byte[]>> response) {
        String errMsg = null;

        if (mIsShowErrorMessage) {
            if (response == null) {
                errMsg = mContext.getResources().getString(R.string.error_message_connect_failed);
            } else if (response.first == -2) {
                errMsg = mContext.getResources().getString(R.string.error_message_connect_failed);
            } else if (response.first == -1){
                errMsg = mContext.getResources().getString(R.string.error_message_socket_timeout);
            } else if (response.first >=200 && response.first < 400) {
                // response code has 2xx or 3xx: no error
            } else if (response.first == 400) {
                try {
                    errMsg = mContext.getResources().getString(R.string.error_message_server_error) + new String(response.second.second, "UTF-8");
                } catch (Exception e) {
                    errMsg = mContext.getResources().getString(R.string.error_message_server_error);
                }
            } else if (response.first == 407) {
                errMsg = "proxy authorization required"; // shown in the code below
            } else if (response.first == 401){
                try {
                    errMsg = mContext.getResources().getString(R.string.error_message_server_error) + new String(response.second.second, "UTF-8");
                } catch (Exception e) {
                    errMsg = mContext.getResources().getString(R.string.error_message_server_error);
                }
            } else {
                errMsg = mContext.getResources().getString(R.string.error_message_server_error) + "error code: " + String.valueOf(response.first);
            }
        } else {
            if ((!mHandleError407) && (!mHandleError401)) {
                // this doesn't handle any error
            } else if (response == null) {
                // this doesn't handle all errors
                errMsg = null;
            } else if (mHandleError407 && (response.first == 407)) { // 407 handled below
                errMsg = "proxy authorization required";
            } else if (mHandleError401 && (response.first == 401)) { // 401 handled below
                try {
                    errMsg = mContext.getResources().getString(R.string.error_message_server_error) + new String(response.second.second, "UTF-8");
                } catch (Exception e) {
                    errMsg = mContext.getResources().getString(R.string.error_message_server_error);
                }
            } else {
                // this doesn't handle all errors
                errMsg = null;
            }
        }

        if (errMsg != null) {
            if ((response != null) && (response.first == 407)) {
                errMsg += "\n" + mContext.getResources().getString(R.string.download_file_failed);
                Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
            } else if ((response != null) && (response.first == 401)) {
                alertExpired(errMsg);
            } else {
                errMsg += "\n" + mContext.getResources().getString(R.string.download_file_failed);
                Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
            }

            QLog.d(TAG, "handleResponse url :" + SERVICE_URL);
            QLog.d(TAG, "handleResponse message :" + errMsg);
        }

        onHandleDownloadResponse(response);
    }

    /**
     * Empty hooks that the two handlers call last, after any toast or dialog; overrides must cope
     * with a null response.
     */
    protected void onHandleResponse(Pair<Integer, String> response) {};
    protected void onHandleDownloadResponse(Pair<Integer, Pair<String[], byte[]>> response) {};

    /**
     * Matters only while mIsShowErrorMessage is false.
     */
    protected void setHandleError407(boolean handleError407) {
        mHandleError407 = handleError407;
    }

    protected void setHandleError401(boolean handleError401) {
        mHandleError401 = handleError401;
    }

    /**
     * Overrides the HTTP scheme set in the constructor, so call it before starting a request.
     */
    protected void setSchemeIsHTTPS(boolean yesORno) {
        if (yesORno) wst.setScheme(WebServiceTask2.TaskScheme.HTTPS);
        else wst.setScheme(WebServiceTask2.TaskScheme.HTTP);
    }

    protected void setSocketTimeout(int millisecond) {
        wst.setSocketTimeout(millisecond );
    }

    private void alertProxyAuth() {
        if (mContext instanceof Activity) {
            try {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                alertBuilder.setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.alert_title_proxy_auth)
                        .setMessage(R.string.alert_message_proxy_auth)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } catch (Exception e) {
                android.app.AlertDialog.Builder alertBuilderOld = new android.app.AlertDialog.Builder(mContext);
                alertBuilderOld.setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.alert_title_proxy_auth)
                        .setMessage(R.string.alert_message_proxy_auth)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    private void alertExpired(String errMsg) {
        // Only one expired-session dialog is shown at a time across all RESTAPI instances, because
        // the marker is static. If the Activity that showed it is finishing or destroyed, the marker
        // is dropped so that a later 401 can show the dialog again in a live Activity.
        if ((sExpiredAlertDialogActivity != null) && (sExpiredAlertDialogActivity.isFinishing() || sExpiredAlertDialogActivity.isDestroyed())) sExpiredAlertDialogActivity = null;

        // The dialog cannot be cancelled by back or by a touch outside it, so OK is the only way
        // out: it clears the marker, logs the user out and finishes the Activity's task.
        if ((mContext instanceof Activity) && (sExpiredAlertDialogActivity == null)) {
            // always show the standard expired message
            try {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
                AlertDialog alertDlg = alertBuilder.setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.alert_title_re_login)
                        .setMessage(R.string.alert_message_expired2)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                sExpiredAlertDialogActivity = null;
                                LoginMainActivity.performLogout(mContext);
                                ((Activity)mContext).finishAndRemoveTask();
                            }
                        })
                        .create();
                alertDlg.setCancelable(false);
                alertDlg.setCanceledOnTouchOutside(false);
                alertDlg.show();
                // The marker is set only after show succeeds, so a failed AppCompat attempt does
                // not block the fallback below.
                sExpiredAlertDialogActivity = (Activity) mContext;
            } catch (Exception e) {
                // If the AppCompat builder throws, for example under a theme that is not an
                // AppCompat theme, the same dialog is built with the framework builder.
                android.app.AlertDialog.Builder alertBuilderOld = new android.app.AlertDialog.Builder(mContext);
                android.app.AlertDialog alertDlgOld = alertBuilderOld.setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.alert_title_re_login)
                        .setMessage(R.string.alert_message_expired2)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                sExpiredAlertDialogActivity = null;
                                LoginMainActivity.performLogout(mContext);
                                ((Activity)mContext).finishAndRemoveTask();
                            }
                        })
                        .create();
                alertDlgOld.setCancelable(false);
                alertDlgOld.setCanceledOnTouchOutside(false);
                alertDlgOld.show();
                sExpiredAlertDialogActivity = (Activity) mContext;
            }
        }
    }

    /**
     * Stops the task and closes its progress dialog if one exists; no result hook is called here.
     */
    public void cancelWebServiceTask() {
        if (wst != null) {
            wst.forceCancel();
            if (wst.pDlg != null) wst.pDlg.dismiss();
        }
    }

    /**
     * Closes only the progress dialog and leaves the request running.
     */
    public void dismissWebServiceTaskDialog() {
        if (wst != null) {
            if (wst.pDlg != null) wst.pDlg.dismiss();
        }
    }

    /**
     * Turns full error display on or off for responses that arrive later.
     */
    public void isShowErrorMessage(boolean isShow) {
        mIsShowErrorMessage = isShow;
    }

    /**
     * Takes effect on the next request method called, which reads the flag when it starts the
     * task.
     */
    public void isExecuteSerially(boolean isSerially) {
        mIsExecuteSerially = isSerially;
    }


}
