/*
 * Runs one HTTP GET or POST on an AsyncTask background thread and returns the status code together
 * with the content type and body, either held in memory or written to a file. doInBackground opens
 * the connection through doResponse, which uses getHttpClient and getProxy, then reads the stream
 * with inputStreamToByteArray or inputStreamToFile and publishes percent progress while reading.
 * Failures become negative codes (-2 for connect or read errors, -1 for a timeout while reading
 * the error status) or a null result. onPostExecute reports every outcome to the callback, with a
 * null result turned into 504, and records non-200 results other than 404 through
 * AppTrackerHelper. All setters must be called before execute, because the fields they set are
 * read on the worker thread.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The result's first value is the HTTP status or a negative error code, and its second value is a
 * Pair of content type and body bytes.
 */
public class DownloadFileTask2 extends AsyncTask<String, Long, Pair<Integer, Object>> {

    private static final int CONN_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 30000;
    private static final String TAG = "DownloadFileTask2";

    public enum TaskMethod {POST_TASK, GET_TASK}
    public enum TaskScheme {HTTP, HTTPS}

    private TaskMethod taskType = TaskMethod.GET_TASK;
    private TaskScheme taskScheme = TaskScheme.HTTP;
    private Context mContext = null;
    private ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
    private ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
    private String mURL;
    private String mUserAgent;
    private DownloadFileTaskCallBack mCallbacks = null;
    private DownloadFileProgressCallBack mProgressCallbacks = null;
    private String mProxyAccount;
    private String mProxyPassword;
    private String mDownloadFilePath; // if = null, save to memory
    private int mSocketTimeout = SOCKET_TIMEOUT;
    /**
     * Kept only while the body is being read, so that onCancelled can disconnect a transfer that
     * is still running.
     */
    private HttpURLConnection mHttpClient;

    /**
     * Handed back unchanged to the callback with every response.
     */
    private Bundle mArg;

    public DownloadFileTask2(Context context) {
        mContext = context;
        // setUserAgent can replace this default, but only before execute, since getHttpClient
        // reads it when the connection opens.
        mUserAgent = WebServiceTask2.getDefaultUserAgent(context);
    }

    public DownloadFileTask2(Context context, Bundle args) {
        mContext = context;
        mArg = args;
        mUserAgent = WebServiceTask2.getDefaultUserAgent(context);
    }

    /**
     * When a path is set, the body is streamed to that file and the result carries an empty byte
     * array instead of the data.
     */
    public void setDownloadFilePath(String path) {
        mDownloadFilePath = path;
    }

    public String getDownloadFilePath() {
        return mDownloadFilePath;
    }

    /**
     * Both values must be non-null, and the http.proxyHost and http.proxyPort system properties
     * must be set, before getProxy routes the request through a proxy.
     */
    public void setProxyAccountPassword(String account, String password) {
        mProxyAccount = account;
        mProxyPassword = password;
    }

    /**
     * Only POST_TASK sends a request body; any other value leaves the connection at its default
     * GET.
     */
    public void setMethod(TaskMethod type) {
        this.taskType = type;
    }

    public void addHeaders(String name, String value) {
        headers.add(new BasicNameValuePair(name, value));
    }

    public void addValuePair(Pair<String, Object> value) {
        params.add(value);
    }

    /**
     * Parameters are sent only for POST, as one JSON object; if a key is repeated, the later put
     * replaces the earlier value.
     */
    public void addValuePair(String key, Object value) { params.add(new Pair<String, Object>(key, value)); }

    /**
     * Read timeout in milliseconds; the connect timeout stays fixed at CONN_TIMEOUT.
     */
    public void setSocketTimeout(int socketTimeout) {
        mSocketTimeout = socketTimeout;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public void setCallBack(DownloadFileTaskCallBack cb) {
        mCallbacks = cb;
    }

    public void setProgressCallBack(DownloadFileProgressCallBack cb) {
        mProgressCallbacks = cb;
    }

    /**
     * Calls onCancelled directly so that a running connection is disconnected at once; it returns
     * false when cancel(true) fails, for example when the task has already finished.
     */
    public boolean forceCancel() {
        boolean wantCancel = false;
        wantCancel = cancel(true);

        if (wantCancel) onCancelled(null);

        return wantCancel;
    }

    @Override
    protected Pair<Integer, Object> doInBackground(String... arg) {
        // Stored so that onPostExecute can include the URL in tracked error messages.
        mURL = arg[0];
        if (isCancelled()) return null;
        Pair<Integer, Object> result = null;
        HttpURLConnection client = null;
        try {
            // Any failure here becomes code -2 with a null content type and the text "ClassName:
            // message" as UTF-8 bytes, for example "UnknownHostException: ...".
            client = doResponse(arg[0]);
        } catch (Exception e) {
            byte[] message = null;
            String errStr = e.getClass().getSimpleName() + ": " + e.getMessage();
            try {
                message = errStr.getBytes("UTF-8");
            } catch (Exception err) {
            }
            result = new Pair<Integer, Object>(-2, new Pair<String, byte[]>(null, message));
        }

        // A connection that succeeds but is cancelled returns null, and a failed connection
        // returns the -2 pair built above.
        if (client == null || isCancelled()) {
            if (client != null) client.disconnect();
            return result;
        }

        mHttpClient = client;

        InputStream in = null;
        try {
            // Setup the returned values
            in = client.getInputStream();
            int statusCode = client.getResponseCode();
            int contentLength = client.getContentLength();
            String contentType = client.getContentType();
            if(contentType == null) {
                contentType = "";
            }
            byte[] body = (mDownloadFilePath != null) ? inputStreamToFile(in, contentLength, mDownloadFilePath) : inputStreamToByteArray(in, contentLength);
            // A null body caused by cancellation is not treated as an error and keeps the real
            // status, with a null body.
            if (body == null && !isCancelled()) {
                result = new Pair<Integer, Object>(-2, new Pair<String, byte[]>(null, "IOException: failed to read response body".getBytes("UTF-8")));
            } else {
                result = new Pair<Integer, Object>(statusCode, new Pair<String, byte[]>(contentType, body));
            }
        } catch (IllegalStateException e) {
            QLog.e(TAG,  e.getMessage(), e);
        } catch (IOException e) {
            QLog.e(TAG, "url: " + mURL);
            QLog.e(TAG, "exception: " + e.getMessage(), e);

            result = null;
            BufferedReader reader = null;
            InputStream err = null;
            try {
                // Asking for the status again tells an HTTP error apart from a transport failure;
                // a timeout here gives -1, and any other IOException gives null.
                int statusCode = client.getResponseCode();
                QLog.e(TAG, "statusCode: " + statusCode);

                err = client.getErrorStream();
                String errStr = "";
                byte[] message = null;

                // The error body is read only when it exists and the status is neither 200 nor
                // 404; otherwise the message is an empty byte array.
                if ((err != null) && statusCode != 200 && statusCode != 404) {
                    reader = new BufferedReader(new InputStreamReader(err, "UTF-8"));
                    StringBuffer resp = new StringBuffer();
                    String res;
                    while ((res = reader.readLine()) != null) {
                        resp.append(res);
                    }
                    errStr = resp.toString();
                    QLog.e(TAG, "errorMessage: " + errStr);
                }

                message = errStr.getBytes("UTF-8");
                result = new Pair<Integer, Object>(statusCode, new Pair<String, byte[]>(null, message));
            } catch (SocketTimeoutException se) {
                result = new Pair<Integer, Object>(-1, null);
            } catch (IOException ioe) {
                result = null;
            } finally {
                if (err != null) {
                    try {
                        err.close();
                    } catch (IOException ioe) {
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }
            // The connection is disconnected on every path once the body or error has been
            // handled.
            if (client != null) client.disconnect();
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Long... value) {
        if (mProgressCallbacks != null) {
            // publishProgress passes percent, bytes read so far and total length, in that order.
            mProgressCallbacks.onProgressChanged(value[0].intValue(), value[1], value[2]);
        }
    }

    @Override
    protected void onPostExecute(Pair<Integer, Object> response) {
        mHttpClient = null;
        if (mCallbacks != null) {
            if (response != null) {
                // The second value is cast back to the Pair of content type and body that
                // doInBackground stores there.
                mCallbacks.handleResponse(new Pair<Integer, Pair<String, byte[]>>(response.first, (Pair<String, byte[]>) response.second), mArg);
            } else {
                // A null result, whether from an IllegalStateException, an unexpected IOException
                // or cancellation, reaches the callback as status 504 with a null body.
                mCallbacks.handleResponse(new Pair<Integer, Pair<String, byte[]>>(504, null), mArg);
            }
        }

        // Error tracking runs only after the callback and is skipped when the task was cancelled
        // or has no context.
        if (isCancelled()) {
            return;
        }
        if (mContext == null) {
            return;
        }

        if (response != null) {
            // Statuses 200 and 404 are never recorded; -1, -2 and every other code are recorded
            // with distinct messages.
            if (response.first != 200) {
                AppSharedSystemPreference pref = new AppSharedSystemPreference(mContext);
                String user = pref.getCurrentUser();

                if (response.first == -1) {
                    AppTrackerHelper.recordErrorLow(mContext, user, mURL + ", " + "SocketTimeoutException");
                } else if (response.first == -2) {
                    String message = "";
                    try {
                        message = new String(((Pair<String, byte[]>) response.second).second, "UTF-8");
                    } catch (Exception err) {
                    }
                    AppTrackerHelper.recordErrorLow(mContext, user, mURL + ", " + "ConnectionException" + ":" + message);
                } else if (response.first != 404) {
                    String message = "";
                    try {
                        message = new String(((Pair<String, byte[]>) response.second).second, "UTF-8");
                    } catch (Exception err) {
                    }
                    AppTrackerHelper.recordErrorLow(mContext, user, mURL + ", " + "error code" + ":" + String.valueOf(response.first) + ", message:" + message);
                }
            }
        } else {
            AppSharedSystemPreference pref = new AppSharedSystemPreference(mContext);
            String user = pref.getCurrentUser();
            AppTrackerHelper.recordErrorLow(mContext, user, mURL + ", " + "fail to connect");
        }
    }

    /**
     * Builds the connection and, for POST, writes the body, but does not read the response.
     * Headers are applied after the default User-Agent, so a User-Agent header added with
     * addHeaders replaces it. When it fails, the connection is disconnected and the exception is
     * rethrown to doInBackground.
     */
    private HttpURLConnection doResponse(String url) throws Exception {
        BufferedOutputStream propOut = null;
        HttpURLConnection client = null;
        try {
            client = getHttpClient(url);
            for (NameValuePair h : headers) {
                client.setRequestProperty(h.getName(), h.getValue());
            }

            if (taskType != TaskMethod.GET_TASK && taskType == TaskMethod.POST_TASK) {
                client.setDoOutput(true);
                client.setRequestMethod("POST");

                if (params.size() > 0) {
                    JSONObject data = new JSONObject();
                    for (Pair<String, Object> param : params) {
                        data.put(param.first, param.second);
                    }
                    byte[] postDataBytes = data.toString().getBytes("UTF-8");
                    // The length is the UTF-8 byte count, not the character count; for example,
                    // "é" counts as 2 bytes.
                    client.setFixedLengthStreamingMode(postDataBytes.length);
                    propOut = new BufferedOutputStream(client.getOutputStream());
                    propOut.write(postDataBytes);
                    propOut.flush();
                }
            }
        } catch (Exception e) {
            QLog.e(TAG, "doResponse url: " + url);
            QLog.e(TAG, "doResponse exception: " + e.getMessage(), e);
            if (client != null) {
                client.disconnect();
            }
            throw e;
        } finally {
            if (propOut != null) {
                try {
                    propOut.close();
                } catch (IOException e) {
                }
            }
        }

        return client;
    }

    @Override
    protected void onCancelled(Pair<Integer, Object> object) {
        try {
            if (mHttpClient != null) mHttpClient.disconnect();
        } catch (Exception e) { }
        mHttpClient = null;
    }

    /**
     * Opens the connection either through the proxy from getProxy or without one, and sets the
     * read timeout, the connect timeout and the User-Agent.
     */
    private HttpURLConnection getHttpClient(String url) throws IOException {
        URL link = new URL(url);

        HttpURLConnection con = null;
        Proxy proxy = getProxy(null);
        if(taskScheme == TaskScheme.HTTP) {
            if(proxy != null) con = (HttpURLConnection) link.openConnection(proxy);
            else con = (HttpURLConnection) link.openConnection();
        }
        else {
            if(proxy != null) con = (HttpsURLConnection) link.openConnection(proxy);
            else con = (HttpsURLConnection) link.openConnection();
        }

        con.setReadTimeout(mSocketTimeout);
        con.setConnectTimeout(CONN_TIMEOUT);
        con.setRequestProperty("User-Agent", mUserAgent);

        return con;
    }

    /**
     * Returns an HTTP proxy only when both proxy system properties and the proxy account and
     * password are all present; otherwise it returns null. Authenticator.setDefault installs the
     * credentials for the whole process, not just for this task.
     */
    private Proxy getProxy(MyAuthenticator authenticator) {
        // check http.proxyHost
        String host = System.getProperty("http.proxyHost");
        int port = Integer.parseInt(System.getProperty("http.proxyPort", "-1"));
        if(host != null && port != -1) {
            // check account and password
            if(mProxyAccount != null && mProxyPassword != null) {
                final InetSocketAddress address = InetSocketAddress.createUnresolved(host, port);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, address);

                if(authenticator == null) authenticator = new MyAuthenticator();
                authenticator.setProxy(address, mProxyAccount, mProxyPassword);
                Authenticator.setDefault(authenticator);

                return proxy;
            }
        }
        return null;
    }

    /**
     * The no-argument constructor used by getProxy leaves the default account empty, so in that
     * case only requests from the matching proxy host and port get credentials.
     */
    private class MyAuthenticator extends Authenticator {
        private InetSocketAddress mProxyAddress;
        private String mProxyAccount;
        private String mProxyPassword;
        private String mDefaultAccount;
        private String mDefaultPassword;

        public MyAuthenticator() {
            super();
        }

        public MyAuthenticator(String _account, String _password) {
            super();

            mDefaultAccount = _account;
            mDefaultPassword = _password;
        }

        public void setProxy(InetSocketAddress address, String account, String password) {
            mProxyAddress = address;
            mProxyAccount = account;
            mProxyPassword = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // Proxy credentials only for the proxy host and port, otherwise the defaults
            if(mProxyAddress != null && mProxyAccount != null && mProxyPassword != null && mProxyAddress.getHostString().equalsIgnoreCase(getRequestingHost()) && mProxyAddress.getPort() == getRequestingPort()) {
                return new PasswordAuthentication(mProxyAccount, mProxyPassword.toCharArray());
            }
            else if(mDefaultAccount != null && mDefaultPassword != null) {
                return new PasswordAuthentication(mDefaultAccount, mDefaultPassword.toCharArray());
            }
            else
                return null;
        }
    }

    /**
     * Reads 1 KB at a time until end of stream or cancellation, and returns null when cancelled or
     * on IOException.
     */
    private byte[] inputStreamToByteArray(InputStream in, long totalLength) {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int count = -1;
            long current = 0;
            while(!isCancelled() && (count = in.read(data)) != -1) {
                bos.write(data, 0, count);
                // Progress is published only when the server gave a positive content length; -1,
                // meaning unknown, reports nothing.
                if (totalLength > 0) {
                    current += count;
                    // With a total of 2048 bytes, the first 1024-byte read gives 1024*100/2048 =
                    // 50 percent.
                    long progress = (current * 100) / totalLength;
                    publishProgress(progress , current, totalLength);
                }
            }
            if (isCancelled()) return null;
            return bos.toByteArray();

        } catch (IOException e) {
            QLog.e(TAG,  e.getMessage(), e);
            return null;
        }
    }

    /**
     * Writes the stream to filePath, replacing any existing file, and returns an empty array on
     * success. On cancellation or an IOException, it deletes the partial file and returns null.
     */
    private byte[] inputStreamToFile(InputStream in, long totalLength, String filePath) {
        if (isCancelled()) return null;
        boolean result = false;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int length = -1;

            long current = 0;
            while(!isCancelled() && (length = in.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
                if (totalLength > 0) {
                    current += length;
                    long progress = (current * 100) / totalLength;
                    publishProgress(progress , current, totalLength);
                }
            }

            // Cancellation during the loop counts as failure, so the partial file is deleted
            // below.
            result = !isCancelled();
        } catch (IOException e) {
            QLog.e(TAG, e.getMessage(), e);
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {}
        }

        byte[] body = null;
        if (result) {
            body = new byte[0];
        } else {
            File file = new File(filePath);
            file.delete();
        }

        return body;
    }

    /**
     * Receives the status, the content type and body pair (which may be null), and the Bundle
     * given to the constructor.
     */
    public interface DownloadFileTaskCallBack {
        void handleResponse(Pair<Integer, Pair<String, byte[]>> result, Bundle arg);
    }

    public interface DownloadFileProgressCallBack {
        /**
         * Progress is an integer percent from 0 to 100, derived from current and total.
         */
        void onProgressChanged(int progress, long current, long total);
    }
}
