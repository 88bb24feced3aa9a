/*
 * Runs one HTTP or HTTPS request on a background thread and hands the outcome to a callback on the
 * main thread, optionally behind a progress dialog. Callers set up a task through the setters,
 * then execute it with the URL as the first argument. doInBackground asks doResponse to open the
 * connection through getHttpClient and getProxy and to write any body. It then reads the reply as
 * text or, in download mode, as bytes plus three headers. Each outcome is packed into a pair of a
 * status code and a payload, where negative codes mark local failures. onPostExecute logs non-200
 * results and routes the pair to the text or download callback, while mHttpClient holds the live
 * connection so onCancelled can disconnect it.
 */
package com.syriza.cmp.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Pair;
import android.webkit.WebSettings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The URL is the first string passed to execute. The result pair's first value is an HTTP status
 * or a negative error code. Its second value is a String in text mode, or a Pair of a header array
 * and bytes in download mode.
 */
public class WebServiceTask2 extends AsyncTask<String, Integer, Pair<Integer, Object>> implements Cloneable {

    private static final String TAG = "WebServiceTask2";

    private static final int CONN_TIMEOUT = 10000; //timeout for establishing connection
    private static final int SOCKET_TIMEOUT = 30000; //timeout for retrieve json object
    /**
     * Negative codes lie outside the HTTP status range, so they can share the first slot of the
     * result pair. -2 means doResponse threw while building or sending the request. -1 means
     * fetching the status after a failed read timed out. -3 covers any other failure.
     */
    public static final int ERRORCODE_ConnectionException = -2;
    public static final int ERRORCODE_SocketTimeoutException = -1;
    private static final int ERRORCODE_Exception = -3;

    public enum TaskMethod {POST_TASK, GET_TASK, PUT_TASK, DELETE_TASK};
    public enum TaskScheme{HTTP, HTTPS};
    /**
     * With GET, doResponse never calls setRequestMethod and relies on HttpURLConnection's own GET
     * default.
     */
    private TaskMethod taskType = TaskMethod.GET_TASK;
    /**
     * Must match the URL's protocol. With HTTPS, getHttpClient casts the connection to
     * HttpsURLConnection; an http URL makes that cast throw, which surfaces as code -2.
     */
    private TaskScheme taskScheme = TaskScheme.HTTPS;
    private Context mContext = null;
    private String processMessage = "Processing...";
    /**
     * Applied in doResponse after getHttpClient has set User-Agent, so a header named User-Agent
     * here replaces mUserAgent. A repeated name keeps its last value, because setRequestProperty
     * replaces.
     */
    private ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
    /**
     * Sent as a JSON object for POST and PUT, or as multipart text fields when uploading; never
     * appended to the URL.
     */
    private ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
    public  ProgressDialog pDlg = null;
    private boolean mIsShowProcessDialog = true;
    private boolean mIsDownloadFile = false;
    private boolean mIsUploadFile = false;
    /**
     * When not null, sent as the body of a non-upload POST or of a PUT in place of params.
     */
    private String mRawContentToPost;
    private WebServiceTaskCallBack mCallbacks = null;
    private WebServiceTaskDownloadCallBack mDownloadCallbacks = null;
    private String mURL;
    /**
     * Read timeout only; the connect timeout stays fixed at CONN_TIMEOUT.
     */
    private int mSocketTimeout = SOCKET_TIMEOUT;

    /**
     * Shared by every instance and filled once per process by getDefaultUserAgent.
     */
    private static String USER_AGENT;
    private String mUserAgent;
    private String mAccount;
    private String mPassword;
    /**
     * The four upload lists are matched by index: name i and MIME type i describe path i or
     * descriptor i. A missing entry falls back to a default. The path list wins when both the path
     * and descriptor lists are set.
     */
    private ArrayList<String> mUploadFilePath;
    private ArrayList<ParcelFileDescriptor> mPfd;
    private ArrayList<String> mUploadFileName;
    private ArrayList<String> mUploadFileMimeType;


    /**
     * Written on the worker thread and read by onCancelled, which disconnects it. Set back to null
     * when the task finishes or is cancelled.
     */
    private HttpURLConnection mHttpClient;

    /**
     * Asks WebSettings once and caches the answer in the static field. A null or empty answer is
     * replaced by a fixed string, so after the first call the cached value is returned without
     * asking again.
     */
    public static String getDefaultUserAgent(Context ctx) {
        if(USER_AGENT == null || USER_AGENT.length() == 0) {
            USER_AGENT = WebSettings.getDefaultUserAgent(ctx);
            if(USER_AGENT == null || USER_AGENT.length() == 0)
                USER_AGENT ="Mozilla/5.0 (Linux; Android 4.0) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
        }
        return USER_AGENT;
    }

    /**
     * Leaves the method as GET, the scheme as HTTPS and the dialog message at its default.
     */
    public WebServiceTask2(Context context) {
        super();
        mContext = context;
        mUserAgent = getDefaultUserAgent(context);
    }

    /**
     * A null processMessage suppresses the dialog even when mIsShowProcessDialog is true, because
     * showProgressDialog checks for null.
     */
    public WebServiceTask2(TaskMethod taskType,Context context, String processMessage) {
		super();
		this.taskType = taskType;
        this.mContext = context;
		this.processMessage = processMessage;
        this.mUserAgent = getDefaultUserAgent(context);
	}

	/**
	 * Builds a fresh task with the same settings, which is needed to repeat a request because an
	 * AsyncTask instance can execute only once. The header, parameter and upload lists are shared
	 * rather than copied, so clearing or adding to them on one task changes the other. mURL and
	 * mHttpClient are not carried over.
	 */
	public WebServiceTask2 clone() {
	    WebServiceTask2 v = new WebServiceTask2(mContext);
        v.taskType = taskType;
        v.taskScheme = taskScheme;
        v.processMessage = processMessage;
        v.headers = headers;
        v.params = params;
        v.mIsShowProcessDialog = mIsShowProcessDialog;
        v.mIsDownloadFile = mIsDownloadFile;
        v.mIsUploadFile = mIsUploadFile;
        v.mCallbacks = mCallbacks;
        v.mDownloadCallbacks = mDownloadCallbacks;
        v.mAccount = mAccount;
        v.mPassword = mPassword;
        v.mSocketTimeout = mSocketTimeout;

        v.mUploadFilePath = mUploadFilePath;
        v.mPfd = mPfd;
        v.mUploadFileName = mUploadFileName;
        v.mUploadFileMimeType = mUploadFileMimeType;
        v.mRawContentToPost = mRawContentToPost;

        v.mUserAgent = mUserAgent;

        return v;
	}

    public void setMethod(TaskMethod taskType) {
        this.taskType = taskType;
    }

    public void setScheme(TaskScheme taskScheme) {
        this.taskScheme = taskScheme;
    }

	public void setProcessMessage (String processMessage) {
		this.processMessage = processMessage;
	}

	public String getProcessMessage () {
		return processMessage;
	}

    public void setIsShowProcessDialog (boolean isShow) {
		this.mIsShowProcessDialog = isShow;
	}

    public boolean getIsShowProcessDialog () {
        return mIsShowProcessDialog;
    }

    public void setIsDownloadFile (boolean isDownloadFile) {
        this.mIsDownloadFile = isDownloadFile;
    }

    public void setIsUploadFile (boolean isUploadFile) {
        this.mIsUploadFile = isUploadFile;
    }

    /**
     * When this list is non-null, the descriptor list is ignored. Each path is read through a File
     * when the multipart entity is written.
     */
    public void setUploadFilePath (ArrayList<String> uploadPath) {
        this.mUploadFilePath = uploadPath;
    }
    
    /**
     * Each descriptor is wrapped in a FileInputStream during doResponse; its name and MIME type
     * come from the same index of the other upload lists.
     */
    public void setUploadParcelFileDescriptor(ArrayList<ParcelFileDescriptor> pfd) {
        this.mPfd = pfd;
    }

    public void setUploadFileName (ArrayList<String> uploadName) {
        this.mUploadFileName = uploadName;
    }

    public void setUploadFileMimeType (ArrayList<String> mimeType) {
        this.mUploadFileMimeType = mimeType;
    }

    /**
     * Both values must be non-null for getHttpClient to install an authenticator. The credentials
     * are then offered only to the request's own host and protocol.
     */
    public void setAccountPassword (String account, String password) {
        this.mAccount = account;
        this.mPassword = password;
    }

    /**
     * Milliseconds, passed to setReadTimeout; zero means waiting without limit.
     */
    public void setSocketTimeout(int socketTimeout) {
        this.mSocketTimeout = socketTimeout;
    }

    public void setUserAgent(String ua) {
        this.mUserAgent = ua;
    }

	public void clearHeaders () {
		headers.clear();
	}

	public void addHeaders (String name, String value) {
		headers.add(new BasicNameValuePair(name, value));
	}
	
	public void clearValuePair() {
		params.clear();
	}

	public void addValuePair(Pair<String, Object> kv) {
		params.add(kv);
	}

    /**
     * Order is kept. For a JSON body, a repeated key keeps its last value and a null value leaves
     * the key out. Multipart sends a null value as the text null.
     */
    public void addValuePair(String key, Object value) {
        params.add(new Pair<String, Object>(key, value));
    }
    
    public void setRawContentToPost(String raw) {
        mRawContentToPost = raw;
    }
    
    /**
     * Used only when download mode is off; download mode calls the WebServiceTaskDownloadCallBack
     * instead.
     */
    public void setCallBack(WebServiceTaskCallBack res) {
        mCallbacks = res;
    }

    public void setCallBack(WebServiceTaskDownloadCallBack res) {
        mDownloadCallbacks = res;
    }

    /**
     * cancel(true) may interrupt the running worker. onCancelled is then called directly, so the
     * connection and dialog are released at once rather than when the framework runs it.
     * onCancelled nulls both fields, so the framework's later call finds nothing left to close.
     * Returns the result of cancel.
     */
    public boolean forceCancel () {
        boolean bRes = cancel(true);
        onCancelled();
        return bRes;
    }

	/**
	 * Dismisses a dialog that is still showing before opening a new one; a null message shows
	 * nothing.
	 */
	private void showProgressDialog() {
		if (processMessage != null) {
            if(pDlg != null) {
                try {
                    if(pDlg.isShowing()) {
                        pDlg.dismiss();
                        pDlg = null;
                    }
                } catch (Exception e) {}
            }
			pDlg = QProgressDialog.show(mContext, processMessage);
		}
	}

	/**
	 * Runs on the main thread before doInBackground.
	 */
	@Override
	protected void onPreExecute() {
		if (mIsShowProcessDialog) {
			showProgressDialog();
		}
	}

    /**
     * Tolerates repeated calls because each resource is checked for null and cleared after
     * release. Exceptions from disconnect are swallowed so that the dialog cleanup still runs.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        try {
            if (mHttpClient != null) {
                mHttpClient.disconnect();
            }
        } catch (Exception e) {
        }
        mHttpClient = null;

        try {
            if(pDlg != null) {
                pDlg.dismiss();
                pDlg = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Only urls[0] is used. A completed exchange yields the server status; a doResponse failure
     * yields -2; a timeout while recovering from a read error yields -1; anything else yields -3.
     * A cancel before the request yields null.
     */
    @Override
	protected Pair<Integer, Object> doInBackground(String... urls) {
        Pair<Integer, Object> response = null;

        String url = urls[0];
        // Stored for the error report that onPostExecute builds.
        mURL = url;

        if(isCancelled())
            return null;

        HttpURLConnection connection = null;
		try {
		    connection = doResponse(url);
		} catch (Exception e) {
			// doResponse has already logged and disconnected. Only the exception text reaches the
			// caller, as bytes in download mode so the payload keeps the pair type the download
			// callback expects.
			String result = e.toString();
            if (mIsDownloadFile) {
                byte[] errorMessageByte = null;
                try {
                    errorMessageByte = result.getBytes("UTF-8");
                } catch (Exception e1){}
                response = new Pair<Integer, Object>(ERRORCODE_ConnectionException, new Pair<String[], byte[]>(null, errorMessageByte));
            } else
                response = new Pair<Integer, Object>(ERRORCODE_ConnectionException, result);
		}

		// connection is null only when doResponse threw, so response already holds the -2 result.
		// A cancel that arrived while the body was being sent discards the connection and returns
		// null.
		if(connection == null || isCancelled()) {
            if(connection != null)
                connection.disconnect();
            return response;
        }

        mHttpClient = connection;

        InputStream in = null;
        int statusCode = -1;
        try {
            in = connection.getInputStream();
            // getInputStream throws for error statuses of 400 and up, so reaching here means a
            // reply was read. Any status other than exactly 200, such as 201, is still reported as
            // an error by onPostExecute.
            statusCode = connection.getResponseCode();

            if(mIsDownloadFile) {
                // The whole body is held in memory; a cancel during the read leaves rawBytes null.
                byte[] rawBytes = inputStreamToByteArray(in);
                String header = connection.getContentType();
                if (header == null) header = "";
                String length = connection.getHeaderField("Content-Length");
                if (length == null) length = "0";
                String header1 = connection.getHeaderField("Content-Disposition");
                if (header1 == null) header1 = "";
                // Fixed order that callers read: content type, Content-Length,
                // Content-Disposition. Missing headers become empty strings and a missing length
                // becomes "0". For example, a chunked reply with 5000 body bytes reports the
                // length as "0".
                String[] headers = {header, length, header1};

                response = new Pair<Integer, Object>(statusCode, new Pair<String[], byte[]>(headers, rawBytes));
            } else {
                // inputStreamToString wraps a read failure as a RuntimeException, so it skips the
                // IOException branch and lands in the generic catch as -3.
                String result = inputStreamToString(in);
                response = new Pair<Integer, Object>(statusCode, result);
            }
		} catch(IOException e) {
            QLog.e(TAG, "url: " + url);
            QLog.e(TAG, "exception: " + e.getMessage(), e);

            // Reached only from getInputStream or getResponseCode, because the stream helpers
            // rethrow read failures unchecked. The status is fetched again because statusCode may
            // still be -1. For codes other than 200 and 404, the error stream body becomes the
            // message; otherwise the exception text does. A 500 reply with body "busy" gives (500,
            // "busy"), while a 404 gives (404, the exception text).
            InputStream errorStream = null;
            BufferedReader br = null;
            String errorMessage = null;
            try {
                statusCode = connection.getResponseCode();
                QLog.e(TAG, "statusCode: " + statusCode);
                errorStream = connection.getErrorStream();
                if(errorStream != null && statusCode != 200 && statusCode != 404) {
                    br = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                    // Lines are joined without their breaks, the same way as in
                    // inputStreamToString.
                    StringBuffer sb = new StringBuffer();
                    String thisLine = "";
                    while ((thisLine = br.readLine()) != null)
                        sb.append(thisLine);
                    errorMessage = sb.toString();
                    QLog.e(TAG, "errorMessage: " + errorMessage);
                }

                if (errorMessage == null) {
                    errorMessage = e.toString();
                }

                // Error payloads in download mode carry null headers with the message as UTF-8
                // bytes, matching the pair type that the download callback casts to.
                if(mIsDownloadFile) {
                    byte[] errorMessageByte = null;
                    try {
                        errorMessageByte = errorMessage.getBytes("UTF-8");
                    } catch (Exception e1){}
                    response = new Pair<Integer, Object>(statusCode, new Pair<String[], byte[]>(null, errorMessageByte));
                } else
                    response = new Pair<Integer, Object>(statusCode, errorMessage);
            } catch(SocketTimeoutException e1) {
                // A timeout while fetching the status code replaces it with -1.
                errorMessage = e1.toString();
                if(mIsDownloadFile) {
                    byte[] errorMessageByte = null;
                    try {
                        errorMessageByte = errorMessage.getBytes("UTF-8");
                    } catch (Exception e2){}
                    response = new Pair<Integer, Object>(ERRORCODE_SocketTimeoutException, new Pair<String[], byte[]>(null, errorMessageByte));
                } else
                    response = new Pair<Integer, Object>(ERRORCODE_SocketTimeoutException, errorMessage);
            } catch (Exception e1) {
                // Always a plain String, even in download mode. onPostExecute never casts a -3
                // payload and passes null to the callback instead.
                errorMessage = e1.toString();
                response = new Pair<Integer, Object>(ERRORCODE_Exception, errorMessage);
            } finally {
                // Closed separately because the reader stays null when the error body was not
                // read.
                if (errorStream != null) {
                    try {
                        errorStream.close();
                    } catch (IOException ioe) {
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        } catch (Exception e1) {
            QLog.e(TAG, e1.getMessage(), e1);

            // Catches the RuntimeExceptions from the stream helpers, so a broken read in either
            // mode ends as -3 with a String payload.
            String result = e1.toString();
            response = new Pair<Integer, Object>(ERRORCODE_Exception, result);
        } finally {
			if (in != null) {
				try {
					in.close();
				} catch(IOException e) {}
			}

            // The connection is disconnected after every request rather than kept for reuse.
            // mHttpClient still points at it until onPostExecute or onCancelled clears it.
            if (connection != null)
                connection.disconnect();
		}

		return response;
	}

	/**
	 * Runs on the main thread. It first clears the dialog and the connection. Unless the task was
	 * cancelled, it reports every non-200 result through AppTrackerHelper with the URL, a message
	 * and the network state. It then hands the result to the callback that matches the mode.
	 */
	@Override
	protected void onPostExecute(Pair<Integer, Object> itm) {
        mHttpClient = null;

        try {
            if(pDlg != null) {
                pDlg.dismiss();
                pDlg = null;
            }
        } catch (Exception e) {}

        if(mIsDownloadFile) {
            if(!isCancelled()) {
                if(itm != null) {
                    // Payload decoding depends on the code: -1, -2 and HTTP errors carry UTF-8
                    // bytes inside a pair, while -3 carries a String. For example, (503, (null,
                    // bytes of "busy")) is logged as the URL followed by ", error code:503,
                    // message:busy, networkstate:" and the network info.
                    if(itm.first != HttpURLConnection.HTTP_OK) {
                        String errMsg = "";
                        if(itm.first == ERRORCODE_SocketTimeoutException) {
                            try {
                                final Pair<String[], byte[]> pair = (Pair<String[], byte[]>)itm.second;
                                errMsg = new String(pair.second, "UTF-8");
                            } catch(Exception e){}
                            errMsg = ", SocketTimeoutException:" + errMsg;
                        } else if(itm.first == ERRORCODE_ConnectionException) {
                            try {
                                final Pair<String[], byte[]> pair = (Pair<String[], byte[]>)itm.second;
                                errMsg = new String(pair.second, "UTF-8");
                            } catch(Exception e){}
                            errMsg = ", ConnectionException:" + errMsg;
                        } else if(itm.first == ERRORCODE_Exception) {
                            errMsg = ", Exception:" + itm.second;
                        } else {
                            try {
                                final Pair<String[], byte[]> pair = (Pair<String[], byte[]>)itm.second;
                                errMsg = new String(pair.second, "UTF-8");
                            } catch(Exception e){}
                            errMsg = ", error code:" + String.valueOf(itm.first) +", message:" + errMsg;
                        }

                        AppSharedSystemPreference prefs =  new AppSharedSystemPreference(mContext);
                        AppTrackerHelper.recordErrorLow(mContext, prefs.getCurrentUser(), mURL + errMsg + ", networkstate:" + CommonUtilities.getNetworkInfo(mContext));
                    }
                } else {
                    // A null result has no code or payload, so only the URL and the network state
                    // are logged.
                    AppSharedSystemPreference prefs =  new AppSharedSystemPreference(mContext);
                    AppTrackerHelper.recordErrorLow(mContext, prefs.getCurrentUser(), mURL + ", fail to execute, networkstate:" + CommonUtilities.getNetworkInfo(mContext));
                }
            }


            if (mDownloadCallbacks != null) {
                // -3 and a null result both become a null argument. Every other code arrives with
                // its header and byte pair, whose headers are null for errors.
                if(itm == null || itm.first == ERRORCODE_Exception) {
                    mDownloadCallbacks.handleDownloadResponse(null);
                } else
                    mDownloadCallbacks.handleDownloadResponse(new Pair<Integer, Pair<String[], byte[]>>(itm.first, (Pair<String[], byte[]>)itm.second));

            }
        } else {
            // Same reporting as the download branch, but the payloads are already Strings and are
            // appended as they are.
            if(!isCancelled()) {
                if(itm != null) {
                    if(itm.first != HttpURLConnection.HTTP_OK) {
                        String errMsg = "";
                        if(itm.first == ERRORCODE_SocketTimeoutException) {
                            errMsg = ", SocketTimeoutException:" + itm.second;
                        } else if(itm.first == ERRORCODE_ConnectionException) {
                            errMsg = ", ConnectionException:" + itm.second;
                        } else if(itm.first == ERRORCODE_Exception) {
                            errMsg = ", Exception:" + itm.second;
                        } else {
                            errMsg = ", error code:" + String.valueOf(itm.first) +", message:" + itm.second;
                        }

                        AppSharedSystemPreference prefs =  new AppSharedSystemPreference(mContext);
                        AppTrackerHelper.recordErrorLow(mContext, prefs.getCurrentUser(), mURL + errMsg + ", networkstate:" + CommonUtilities.getNetworkInfo(mContext));
                    }
                } else {
                    AppSharedSystemPreference prefs =  new AppSharedSystemPreference(mContext);
                    AppTrackerHelper.recordErrorLow(mContext, prefs.getCurrentUser(), mURL + ", fail to execute, networkstate:" + CommonUtilities.getNetworkInfo(mContext));
                }
            }

            if (mCallbacks != null) {
                // Text callers get null for -3 or a missing result; otherwise they get the code
                // with the body or error text.
                if(itm == null || itm.first == ERRORCODE_Exception) {
                    mCallbacks.handleResponse(null);
                } else
                    mCallbacks.handleResponse(new Pair<Integer, String>(itm.first, (String)itm.second));
            }
        }

    }
			
	/**
	 * Configures the connection and writes any request body, but does not read the reply;
	 * doInBackground does that. On any failure it logs, disconnects and rethrows, so
	 * doInBackground reports -2. The upload input streams and the output stream are closed in
	 * finally whether or not sending succeeded.
	 */
	private HttpURLConnection doResponse(String url) throws Exception {

        HttpURLConnection connection = null;
        ArrayList<FileInputStream> FisList = null;
        BufferedOutputStream out = null;

        try {
            connection = getHttpClient(url);
            // Kept so that onCancelled can disconnect while the body is being written.
            mHttpClient = connection;

            //add headers
            for(NameValuePair h : headers)
                connection.setRequestProperty(h.getName(), h.getValue());

            // GET and DELETE send no body; DELETE only changes the method name.
            if (taskType != TaskMethod.GET_TASK) {
                if (taskType == TaskMethod.POST_TASK) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    // Multipart path: params become UTF-8 text parts and each file becomes a
                    // binary part named file.
                    if (mIsUploadFile) {
                        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                        ContentType utf8Type = ContentType.create("text/plain", Consts.UTF_8);

                        for (Pair<String, Object> entry : params) {
                            // String.valueOf turns a null value into the text null.
                            builder.addTextBody(entry.first, String.valueOf(entry.second), utf8Type);
                        }

                        if(mUploadFilePath != null) {
                            for(int i = 0; i < mUploadFilePath.size(); i++) {
                                String temp = mUploadFilePath.get(i);
                                File file = new File(temp);

                                String fileName = file.getName();
                                if(mUploadFileName != null && i < mUploadFileName.size())
                                    fileName = mUploadFileName.get(i);

                                String mineType = null;
                                if(mUploadFileMimeType != null && i < mUploadFileMimeType.size())
                                    mineType = mUploadFileMimeType.get(i);

                                ContentType binType;
                                if(mineType != null && mineType.length() > 0)
                                    binType = ContentType.create(mineType);
                                else
                                    binType = ContentType.DEFAULT_BINARY;

                                // The name goes into the part header as an encoded word holding
                                // its Base64 bytes. For example, a.txt becomes
                                // =?utf-8?B?YS50eHQ=?=. getBytes uses the platform charset, which
                                // on Android is UTF-8, matching the label.
                                fileName = Base64.encodeToString(fileName.getBytes(), Base64.NO_WRAP);
                                fileName = "=?utf-8?B?"+ fileName + "?=";
                                builder.addBinaryBody("file", file, binType, fileName);
                            }
                        } else if(mPfd != null) {
                            // The streams are collected so that finally can close them after the
                            // entity has been written.
                            FisList = new ArrayList<FileInputStream>();

                            for(int i = 0; i < mPfd.size(); i++) {
                                ParcelFileDescriptor temp = mPfd.get(i);
                                String fileName = null;
                                if(mUploadFileName != null && i < mUploadFileName.size())
                                    fileName = mUploadFileName.get(i);

                                String mineType = null;
                                if(mUploadFileMimeType != null && i < mUploadFileMimeType.size())
                                    mineType = mUploadFileMimeType.get(i);

                                ContentType binType;
                                if(mineType != null && mineType.length() > 0)
                                    binType = ContentType.create(mineType);
                                else
                                    binType = ContentType.DEFAULT_BINARY;


                                // Without a name, the part carries no file name and nothing is
                                // encoded.
                                if(fileName != null) {
                                    fileName = Base64.encodeToString(fileName.getBytes(), Base64.NO_WRAP);
                                    fileName = "=?utf-8?B?"+ fileName + "?=";
                                }

                                FileInputStream input = new FileInputStream(temp.getFileDescriptor());
                                FisList.add(input);
                                builder.addBinaryBody("file", input, binType, fileName);
                            }
                        }

                        // The entity's Content-Type carries the multipart boundary. It must be
                        // copied onto the connection, or the server cannot split the parts.
                        HttpEntity entity = builder.build();

                        Header type = entity.getContentType();
                        connection.setRequestProperty(type.getName(), type.getValue());

                        long length = entity.getContentLength();
                        // The length is -1 when any part's size is unknown, as with descriptor
                        // streams. The connection then buffers the body itself instead of
                        // streaming it with a fixed length.
                        if(length > -1)
                            connection.setFixedLengthStreamingMode(length);

                        out = new BufferedOutputStream(connection.getOutputStream());
                        entity.writeTo(out);
                        out.flush();
                    } else if (params.size() > 0 || mRawContentToPost != null) {
                        String content;
                        // Raw content wins over params when both are set.
                        if(mRawContentToPost != null)
                            content = mRawContentToPost;
                        else  {
                            JSONObject json = new JSONObject();
                            for (Pair<String, Object> entry : params) {
                                json.put(entry.first, entry.second);
                            }

                            content = json.toString();
                        }

                        byte[] data = content.getBytes("UTF-8");
                        // The length is the UTF-8 byte count, not the character count: "é" is one
                        // character but two bytes.
                        connection.setFixedLengthStreamingMode(data.length);
                        out = new BufferedOutputStream(connection.getOutputStream());
                        out.write(data);
                        out.flush();
                    }

                } else if(taskType == TaskMethod.PUT_TASK) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("PUT");
                    // PUT follows the same body rules as a non-upload POST; uploads are never sent
                    // by PUT.
                    if (params.size() > 0 || mRawContentToPost != null) {
                        String content;
                        if(mRawContentToPost != null)
                            content = mRawContentToPost;
                        else  {
                            JSONObject json = new JSONObject();
                            for (Pair<String, Object> entry : params) {
                                json.put(entry.first, entry.second);
                            }

                            content = json.toString();
                        }

                        byte[] data = content.getBytes("UTF-8");
                        connection.setFixedLengthStreamingMode(data.length);
                        out = new BufferedOutputStream(connection.getOutputStream());
                        out.write(data);
                        out.flush();
                    }
                } else if(taskType == TaskMethod.DELETE_TASK) {
                    // setDoOutput is not enabled here, so a DELETE never carries a body, even when
                    // params are set.
                    connection.setRequestMethod("DELETE");
                }
            }


        } catch (Exception e) {
            // connection may be null when opening it failed. Whatever was created is released
            // before the exception reaches doInBackground.
            QLog.e(TAG, "doResponse url: " + url);
            QLog.e(TAG, "doResponse exception: " + e.getMessage(), e);
            if(connection != null)
                connection.disconnect();

			throw e;
		} finally {
            if(FisList != null) {
                for(FileInputStream fis : FisList) {
                    if(fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        // Returned still connected, so doInBackground can read the reply from the same object.
        return connection;
	}

    /**
     * Builds the connection with timeouts and User-Agent. When both account and password are set,
     * an authenticator bound to this URL's host and protocol is installed with
     * Authenticator.setDefault. That setting is process-wide, so it also applies to connections
     * opened by other tasks.
     */
    private HttpURLConnection getHttpClient(String url) throws IOException {
        URL u = new URL(url);
        HttpURLConnection http = null;

        MyAuthenticator authenticator = null;

        if(mAccount != null && mPassword != null) {
            authenticator = new MyAuthenticator(mAccount, mPassword);
            authenticator.mServerHost = u.getHost();
            authenticator.mServerProtocol = u.getProtocol();
            Authenticator.setDefault(authenticator);
        }

        // The authenticator is passed on so that proxy credentials are added to the same object
        // when one was made here.
        Proxy proxy = getProxy(authenticator);
        if(taskScheme == TaskScheme.HTTP) {
            if(proxy != null)
                http = (HttpURLConnection) u.openConnection(proxy);
            else
                http = (HttpURLConnection) u.openConnection();
        } else {
            if(proxy != null)
                http = (HttpsURLConnection) u.openConnection(proxy);
            else
                http = (HttpsURLConnection) u.openConnection();
        }
        // The read timeout applies to each blocking read, not to the whole body.
        http.setReadTimeout(mSocketTimeout);
        http.setConnectTimeout(CONN_TIMEOUT);

        // Set before doResponse applies the custom headers, which can override it.
        http.setRequestProperty("User-Agent", mUserAgent);
        return http;
    }


    /**
     * Uses the JVM properties http.proxyHost and http.proxyPort; without a port property there is
     * no proxy. The address is left unresolved, so the lookup happens at connect time. If proxy
     * authentication is enabled in the app preferences, the proxy account is stored on the given
     * authenticator or a new one, which is then installed as the default.
     */
    private Proxy getProxy(MyAuthenticator authenticator) {

        Proxy proxy = null;
        String proxyHost = System.getProperty("http.proxyHost");
        String pp = System.getProperty("http.proxyPort");
        // -1 stands for no port and disables the proxy below; for example, a host set with no port
        // set returns null.
        if(pp == null)
            pp = "-1";
        int proxyPort = Integer.parseInt(pp);

        if(proxyHost != null && proxyPort != -1) {
            InetSocketAddress addr = InetSocketAddress.createUnresolved(proxyHost, proxyPort);
            proxy = new Proxy(Proxy.Type.HTTP, addr);

            AppSharedSystemPreference prefs = new AppSharedSystemPreference(mContext);
            if(prefs.getProxyAuthEnabled()) {
                String at = prefs.getProxyAccount();
                String pd = prefs.getProxyPassword();

                if(authenticator == null)
                    authenticator = new MyAuthenticator();

                authenticator.setProxy(addr, at, pd);
                Authenticator.setDefault(authenticator);
            }
        }

        return proxy;
    }
    
	/**
	 * Reads the whole body as text in the platform default charset.
	 */
	private String inputStreamToString(InputStream inStream) {
        String result = "";
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStream));
        String readLine = null;
        try {
            // readLine drops line breaks, so "a\nb" comes back as "ab". A cancel during the read
            // yields null, and an IOException is rethrown unchecked.
            while(!isCancelled() && ((readLine = bufferedReader.readLine()) != null)) {
                stringBuilder.append(readLine);
            }

            result = isCancelled() ? null : stringBuilder.toString();
        } catch(IOException e) {
            QLog.e(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }

        return result;
    }

	/**
	 * Copies the body in 1024-byte chunks and checks for a cancel before each read.
	 */
	private byte[] inputStreamToByteArray(InputStream inStream) {
        byte[] result = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int readLine = 0;
            while(!isCancelled() && ((readLine = inStream.read(buffer)) != -1)) {
                baos.write(buffer, 0, readLine);
            }

            // A cancel during the read discards the partial bytes and returns null; an IOException
            // is rethrown unchecked.
            if(!isCancelled())
                result = baos.toByteArray();
        } catch(IOException e) {
            QLog.e(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }

        return result;
	}

    /**
     * Receives (status, body or error text), or null when the task ended with -3 or produced no
     * result.
     */
    public interface WebServiceTaskCallBack {
        void handleResponse(Pair<Integer, String> result);
    }

    /**
     * Receives (status, (headers, bytes)). headers is the three-element array when the body was
     * read, and null on errors, where bytes holds the error text in UTF-8. The whole argument is
     * null for -3 or no result.
     */
    public interface WebServiceTaskDownloadCallBack {
        void handleDownloadResponse(Pair<Integer, Pair<String[], byte[]>> result);
    }

    /**
     * Holds up to two credential sets: the request account, whose host and protocol getHttpClient
     * fills in directly, and the proxy account that getProxy adds.
     */
    private class MyAuthenticator extends Authenticator {
        private String mDefaultAccount;
        private String mDefaultPassword;
        private String mServerHost;
        private String mServerProtocol;
        private InetSocketAddress mProxyAddress;
        private String mProxyAccount;
        private String mProxyPassword;

        public MyAuthenticator(String account, String password) {
            super();
            mDefaultAccount = account;
            mDefaultPassword = password;
        }

        public MyAuthenticator() {
            super();
        }

        /**
         * Overwrites any earlier proxy settings on this object.
         */
        public void setProxy(InetSocketAddress addr, String account, String password) {
            mProxyAddress = addr;
            mProxyAccount = account;
            mProxyPassword = password;
        }


        // Supplies proxy credentials for the configured proxy, otherwise the default account for
        // the request's host and protocol
        protected PasswordAuthentication getPasswordAuthentication() {
            if(mProxyAddress != null && mProxyAccount != null && mProxyPassword != null) {
                // Proxy credentials are given only when both host (ignoring case) and port match
                // the proxy. A challenge from the request's own host and protocol gets the default
                // account; every other challenge gets null.
                if(mProxyAddress.getHostString().equalsIgnoreCase(getRequestingHost()) && mProxyAddress.getPort() == getRequestingPort()) {
                    return new PasswordAuthentication(mProxyAccount, mProxyPassword.toCharArray());
                }
            }

            if(mDefaultAccount != null && mDefaultPassword != null && mServerHost != null && mServerHost.equalsIgnoreCase(getRequestingHost())
                    && mServerProtocol.equalsIgnoreCase(getRequestingProtocol()))
                return new PasswordAuthentication(mDefaultAccount, mDefaultPassword.toCharArray());

            return null;
        }
   }
}
