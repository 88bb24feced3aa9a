/*
 * Uploads one file, plus text fields, as a multipart/form-data POST on a background thread and
 * hands the HTTP status and response text back on the main thread. The setters must be called
 * before execute. doInBackground then opens the connection through getHttpClient, which uses an
 * authenticated proxy from getProxy when one applies. doResponse writes the body through
 * ProgressFilterOutputStream, whose per-chunk callbacks reach UploadFileProgressCallBack via
 * publishProgress, and doInBackground then reads the response or error body. Results are a Pair of
 * status code and text, where -1 means a read timeout and -2 means a failure while connecting or
 * sending; mHttpClient holds the live connection so onCancelled can disconnect it from another
 * thread.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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

/**
 * Takes the target URL as the execute argument, publishes progress as {percent, bytesSent,
 * totalBytes} Long triples, and produces a (status, text) Pair or null.
 */
public class UploadFileTask2 extends AsyncTask<String, Long, Pair<Integer,String>> {

    private static final String TAG = "UploadFileTask2";
    private String mURL;
    private String mUploadFilePath;
    private ParcelFileDescriptor mPfd;
    private String mUploadFileName;
    private String mUploadFileMimeType;
    /**
     * POST_TASK is the only method, so doResponse always builds and sends the multipart body.
     */
    private TaskMethod taskType = TaskMethod.POST_TASK;
    private TaskScheme taskScheme = TaskScheme.HTTP;

    private Context mContext = null;
    /**
     * Applied after User-Agent is set in getHttpClient, so a "User-Agent" entry here replaces the
     * default; any "Content-Type" entry is later replaced by the multipart one.
     */
    private ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
    /**
     * Each entry becomes a text/plain UTF-8 part; values go through String.valueOf, so a null
     * value is sent as the text "null".
     */
    private ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
    private UploadFileTaskCallBack mCallbacks = null;
    private UploadFileProgressCallBack mProgressCallbacks = null;
    private String mProxyAccount, mProxyPassword;
    /**
     * Read timeout in milliseconds (60000 by default), separate from the fixed 10000 ms connect
     * timeout in CONN_TIMEOUT.
     */
    private int mSocketTimeout = SOCKET_TIMEOUT;
    private static final int SOCKET_TIMEOUT = 60000;
    private static final int CONN_TIMEOUT = 10000;
    private String mUserAgent;

    /**
     * Volatile because the background thread writes it while onCancelled reads and clears it on
     * another thread.
     */
    private volatile HttpURLConnection mHttpClient;

    public enum TaskMethod {
        POST_TASK
    }

    public enum TaskScheme {
        HTTP, HTTPS
    }

    public UploadFileTask2(Context context) {
        mContext = context;
        mUserAgent = WebServiceTask2.getDefaultUserAgent(mContext);
    }

    public void setUploadFilePath(String uploadFilePath) {
        mUploadFilePath = uploadFilePath;
    }

    /**
     * Used only when no upload path is set; the path takes priority in doResponse.
     */
    public void setUploadParcelFileDescriptor(ParcelFileDescriptor pfd) {
        mPfd = pfd;
    }

    /**
     * Overrides the name sent for the file part; null or empty counts as unset.
     */
    public void setUploadFileName(String uploadFileName) {
        mUploadFileName = uploadFileName;
    }

    public void setUploadFileMimeType(String uploadFileMimeType) {
        mUploadFileMimeType = uploadFileMimeType;
    }

    /**
     * Only takes effect when the http.proxyHost and http.proxyPort system properties are also set;
     * see getProxy.
     */
    public void setProxyAccountPassword(String account, String password) {
        mProxyAccount = account;
        mProxyPassword = password;
    }

    public void setSocketTimeout(int timeout) {
        mSocketTimeout = timeout;
    }

    public void setUserAgent(String ua) {
        mUserAgent = ua;
    }

    public void clearHeaders() {
        headers.clear();
    }

    public void addHeaders(String key, String value) {
        headers.add(new BasicNameValuePair(key, value));
    }

    public void clearValuePair() {
        params.clear();
    }

    public void addValuePair(Pair<String, Object> nameValuePair) {
        params.add(nameValuePair);
    }

    public void addValuePair(String key, Object value) {
        params.add(new Pair<String, Object>(key, value));
    }

    public void setCallBack(UploadFileTaskCallBack callbacks) {
        mCallbacks = callbacks;
    }

    public void setProgressCallBack(UploadFileProgressCallBack callbacks) {
        mProgressCallbacks = callbacks;
    }

    /**
     * cancel(true) can interrupt the worker, and calling onCancelled directly disconnects the open
     * connection at once instead of waiting for the worker to end; returns false if the task had
     * already finished or been cancelled.
     */
    public boolean forceCancel() {
        boolean result = cancel(true);
        onCancelled(null);
        return result;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Pair<Integer,String> doInBackground(String... urls) {
        Pair<Integer,String> result = null;
        // Expects at least one URL; only the first is used, and an empty argument list throws.
        mURL = urls[0];
        if (isCancelled()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = doResponse(urls[0]);
        }catch(Exception e) {
            String exceptionMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
            // Any failure while connecting or sending maps to status -2 with a text such as
            // "UnknownHostException: <message>".
            result = new Pair(-2, exceptionMsg);
        }

        // If the task was cancelled while the body was being sent, the connection is only closed
        // and the result stays null or the -2 pair.
        if (connection!=null && !isCancelled()) {
            mHttpClient = connection;
            // Perform processing on the request.
            // Get the Response's InputStream & InputStreamReader
            InputStream inputStream = null;
            InputStream errorStream = null;
            BufferedReader reader = null;
            int statusCode = -1;
            String errorMessage = "";
            try {
                // For error statuses getInputStream throws IOException, which routes to the
                // error-stream branch below.
                inputStream = connection.getInputStream();
                statusCode = connection.getResponseCode();
                // Convert the InputStream's content to a String
                String inputStreamString = inputStreamToString(inputStream);
                // The text is null when the task was cancelled during reading, since
                // inputStreamToString returns null then.
                result = new Pair(statusCode, inputStreamString);
            } catch (IllegalStateException e) {
                // The result stays null here, which onPostExecute reports as "fail to connect".
                QLog.e(TAG, e.getMessage(), e);
            } catch (IOException e) {
                QLog.e(TAG, "url: "+urls[0]);
                QLog.e(TAG, "exception: "+e.getMessage(), e);
                try {
                    statusCode = connection.getResponseCode();
                    QLog.e(TAG, "statusCode: " + statusCode);
                    errorStream = connection.getErrorStream();
                    // Bodies of 200 and 404 responses are not read, so a 404 yields (404, "")
                    // while a 500 yields (500, errorBodyText).
                    if( errorStream!=null && statusCode!=200 && statusCode!=404 ) {
                        reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                        if( reader!=null ) {
                            StringBuffer resultText = new StringBuffer();
                            String line = "";
                            while ((line = reader.readLine()) != null) {
                                // Lines are joined without separators, so a body of "a\nb" becomes
                                // "ab".
                                resultText.append(line);
                            }
                            errorMessage = resultText.toString();
                            QLog.e(TAG, "errorMessage: " + errorMessage);
                        }
                    }
                    result = new Pair(statusCode, errorMessage);
                } catch (SocketTimeoutException timeoutException) {
                    // A read timeout while waiting for the status maps to (-1, null).
                    result = new Pair(-1, null);
                } catch (IOException ignored) {
                    // the error response could not be read, no result is reported
                }
            } finally {
                if (errorStream != null) {
                    try {
                        errorStream.close();
                    } catch (IOException e) {
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                // Runs on every path once the body has been sent, so the connection is never
                // reused after this task.
                connection.disconnect();
            }
        } else if( connection!=null ) {
            connection.disconnect();
        }

        return result;
    }

    /**
     * Opens the connection, sends headers and the full multipart body, and returns the connection
     * with its response still unread; on any failure it disconnects and rethrows.
     */
    private HttpURLConnection doResponse(String url) throws Exception {
        HttpURLConnection connection = null;
        FileInputStream in = null;
        BufferedOutputStream out = null;
        ProgressFilterOutputStream progressOut = null;
        try {
            // First create a new HttpURLConnection
            connection = getHttpClient(url);
            // Kept so that onCancelled can disconnect while the body is being written.
            mHttpClient = connection;

            // Next populate HttpURLConnection with all headers set by the user
            for (NameValuePair header : headers) {
                // setRequestProperty replaces earlier values, so with duplicate keys the last
                // added header wins.
                connection.setRequestProperty(header.getName(), header.getValue());
            }

            if (taskType == TaskMethod.POST_TASK) {
                // Lastly populate HttpURLConnection with all value pairs set by
                // the user.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // Add text param
                ContentType textContentType = ContentType.create("text/plain", Consts.UTF_8);
                for (Pair<String, Object> nameValuePair : params) {
                    builder.addTextBody(nameValuePair.first, String.valueOf(nameValuePair.second), textContentType);
                }
                // Add the file part, either from a path or from a file descriptor
                String fileName;
                // A file path beats a descriptor; when neither is set, only the text parts are
                // sent.
                if( mUploadFilePath!=null ) {
                    File uploadFile = new File(mUploadFilePath);
                    if( mUploadFileName!=null && mUploadFileName.length()>0 ) {
                        fileName = mUploadFileName;
                    } else {
                        fileName = uploadFile.getName();
                    }
                    ContentType fileContentType;
                    if( mUploadFileMimeType!=null && mUploadFileMimeType.length()>0 ) {
                        fileContentType = ContentType.create(mUploadFileMimeType);
                    } else {
                        fileContentType = ContentType.DEFAULT_BINARY;
                    }
                    // The file name is sent as "=?utf-8?B?<base64>?=" with flag 2 (Base64.NO_WRAP)
                    // keeping it on one line; "report.pdf" becomes "=?utf-8?B?cmVwb3J0LnBkZg==?=".
                    builder.addBinaryBody("file", uploadFile, fileContentType, "=?utf-8?B?"+Base64.encodeToString(fileName.getBytes(), 2)+"?=");
                } else if( mPfd!=null ) {
                    String encodedName = null;
                    ContentType encodedContentType;
                    if( mUploadFileMimeType!=null && mUploadFileMimeType.length()>0 ) {
                        encodedContentType = ContentType.create(mUploadFileMimeType);
                    } else {
                        encodedContentType = ContentType.DEFAULT_BINARY;
                    }
                    if( mUploadFileName!=null && mUploadFileName.length()>0 ) {
                        // Without a configured name the part has no file name at all, because a
                        // descriptor has no name of its own.
                        encodedName = "=?utf-8?B?"+Base64.encodeToString(mUploadFileName.getBytes(), 2)+"?=";
                    }
                    in = new FileInputStream(mPfd.getFileDescriptor());
                    builder.addBinaryBody("file", in, encodedContentType, encodedName);
                }
                HttpEntity multipartEntity = null;
                long contentLength = -1;
                // Runs on the background thread for each written chunk; publishProgress hands the
                // values to onProgressUpdate on the main thread.
                ProgressFilterOutputStream.ProgressListener progressListener = new ProgressFilterOutputStream.ProgressListener() {
                    @Override
                    public void onProgressChanged(int progress, long transferred, long total) {
                        publishProgress( new Long[]{Long.valueOf(progress), transferred, total});
                    }
                };

                multipartEntity = builder.build();
                Header contentTypeHeader = multipartEntity.getContentType();
                // Carries the generated multipart boundary and is set after the user headers, so
                // it replaces any Content-Type given there.
                connection.setRequestProperty(contentTypeHeader.getName(), contentTypeHeader.getValue());
                contentLength = multipartEntity.getContentLength();
                // A descriptor stream has no known length, so the entity reports -1 and
                // fixed-length streaming is skipped; a file path gives an exact length.
                if (contentLength > -1L) {
                    connection.setFixedLengthStreamingMode(contentLength);
                }
                out = new BufferedOutputStream(connection.getOutputStream());
                progressOut = new ProgressFilterOutputStream(out, progressListener, contentLength);
                // Every chunk written here goes through ProgressFilterOutputStream and raises a
                // progress callback.
                multipartEntity.writeTo(progressOut);
                progressOut.flush();
            }
            return connection;
        }catch(Exception e){
            QLog.e(TAG, "doResponse url: "+url);
            QLog.e(TAG, "doResponse exception: "+e.getMessage(), e);
            // Disconnecting before rethrowing lets doInBackground turn the exception into the -2
            // result without holding the connection open.
            if( connection!=null ) {
                connection.disconnect();
            }
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if( out!= null ) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if( progressOut!= null ) {
                try {
                    progressOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress ) {
        if( mProgressCallbacks!=null ) {
            mProgressCallbacks.onProgressChanged(progress[0].intValue(), progress[1], progress[2]);
        }
    }

    @Override
    protected void onPostExecute(Pair<Integer,String> result) {
        mHttpClient = null;
        if (mCallbacks != null) {
            mCallbacks.handleResponse(result);
        }
        if( !isCancelled() ) {
            if (result != null) {
                // Every outcome other than 200 is recorded, with -1 and -2 labelled apart from
                // real HTTP codes such as 500.
                if (result.first != 200) {
                    AppSharedSystemPreference appPreferences = new AppSharedSystemPreference(mContext);
                    String userId = appPreferences.getCurrentUser();
                    if( result.first == -1 ) {
                        AppTrackerHelper.recordErrorLow(mContext, userId, mURL+", SocketTimeoutException");
                    } else if( result.first == -2 ) {
                        AppTrackerHelper.recordErrorLow(mContext, userId, mURL+", ConnectionException:"+result.second);
                    } else {
                        AppTrackerHelper.recordErrorLow(mContext, userId, mURL+", error code:" + String.valueOf(result.first)+", message:" + result.second );
                    }
                }
            } else {
                AppSharedSystemPreference appPreferences = new AppSharedSystemPreference(mContext);
                String userId = appPreferences.getCurrentUser();
                // A null result comes from a cancel before connecting, an unreadable error
                // response, or an IllegalStateException while reading.
                AppTrackerHelper.recordErrorLow(mContext, userId, mURL+", fail to connect");
            }
        }
    }

    @Override
    protected void onCancelled(Pair<Integer,String> result) {
        try {
            if( mHttpClient!=null ) {
                mHttpClient.disconnect();
            }
        }catch(Exception e) {
        }
        mHttpClient = null;
    }

    /**
     * Opens the connection but does not connect; the read timeout, the 10-second connect timeout
     * and User-Agent are set here, before doResponse adds user headers.
     */
    private HttpURLConnection getHttpClient(String url) throws IOException {
        URL myurl = new URL(url);
        HttpURLConnection httpClient = null;
        // A null proxy means openConnection is called without an explicit proxy.
        Proxy proxy = getProxy(null);
        if( taskScheme == TaskScheme.HTTP ) {
            if( proxy!=null ) {
                httpClient = (HttpURLConnection) myurl.openConnection(proxy);
            } else {
                httpClient = (HttpURLConnection) myurl.openConnection();
            }
        } else {
            if( proxy!=null ) {
                httpClient = (HttpsURLConnection) myurl.openConnection(proxy);
            } else {
                httpClient = (HttpsURLConnection) myurl.openConnection();
            }
        }
        httpClient.setReadTimeout(mSocketTimeout);
        httpClient.setConnectTimeout(CONN_TIMEOUT);
        httpClient.setRequestProperty("User-Agent", mUserAgent);
        return httpClient;
    }

    /**
     * Builds an HTTP proxy from the system properties only when host, port, account and password
     * are all present, and returns null otherwise.
     */
    private Proxy getProxy(MyAuthenticator auth) {
        String proxyIP = System.getProperty("http.proxyHost");
        String proxyPortText = System.getProperty("http.proxyPort");
        // A missing port becomes -1, which disables the proxy; a non-numeric port throws
        // NumberFormatException, which doResponse reports as -2.
        int iPort = Integer.parseInt( proxyPortText==null?"-1":proxyPortText );
        Proxy proxy = null;
        InetSocketAddress proxyAddress = null;
        if( proxyIP!=null && iPort!=-1 && mProxyAccount!=null && mProxyPassword!=null ) {

            proxyAddress = InetSocketAddress.createUnresolved(proxyIP, iPort);
            proxy = new Proxy(Proxy.Type.HTTP,proxyAddress);
            if( auth==null ) {
                auth = new MyAuthenticator();
            }
            auth.setProxy(proxyAddress, mProxyAccount, mProxyPassword);
            // Authenticator.setDefault is process-wide, so this authenticator also answers
            // credential requests from other connections in the process.
            Authenticator.setDefault(auth);
        }

        return proxy;
    }

    public interface UploadFileTaskCallBack {
        void handleResponse(Pair<Integer,String> result);
    }

    /**
     * Reads the whole body line by line in the platform default charset, dropping line breaks;
     * returns null if cancelled and "" on a read error.
     */
    private String inputStreamToString(InputStream is) {

        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        try {
            while (!isCancelled()) {
                line = rd.readLine();
                if( line!=null ) {
                    total.append(line);
                } else {
                    break;
                }
            }
            if( isCancelled() ) {
                return null;
            }
        } catch (IOException e) {
            QLog.e(TAG, e.getMessage(), e);
            return "";
        }

        // Return full string
        return total.toString();
    }

    /**
     * Supplies the proxy credentials only for challenges from the configured proxy host and port,
     * and otherwise falls back to the default account from the two-argument constructor, or to
     * null.
     */
    private class MyAuthenticator extends Authenticator {
        private InetSocketAddress mProxyAddress;
        private String mProxyAccount;
        private String mProxyPassword;
        private String mDefaultAccount;
        private String mDefaultPassword;

        public MyAuthenticator() {}
        public MyAuthenticator(String account, String password) {
            mDefaultAccount = account;
            mDefaultPassword = password;
        }

        public void setProxy(InetSocketAddress proxyAddress, String proxyAccount, String proxyPassword) {
            mProxyAddress = proxyAddress;
            mProxyAccount = proxyAccount;
            mProxyPassword = proxyPassword;
        }

        protected PasswordAuthentication getPasswordAuthentication(){
            if( mProxyAddress!=null && mProxyAccount!=null && mProxyPassword!=null &&
                    mProxyAddress.getHostString().equalsIgnoreCase(getRequestingHost()) && mProxyAddress.getPort()==getRequestingPort() ) {
                return new PasswordAuthentication(mProxyAccount, mProxyPassword.toCharArray());
            } else {
                if( mDefaultAccount!=null && mDefaultPassword!=null ) {
                    return new PasswordAuthentication(mDefaultAccount, mDefaultPassword.toCharArray());
                }
            }
            return null;
        }
    }

    /**
     * Passes bytes to the wrapped stream in slices of at most BUFFER_SIZE and reports cumulative
     * progress after each slice.
     */
    private static class ProgressFilterOutputStream extends FilterOutputStream
    {
        private static final int BUFFER_SIZE = 8192;
        private final ProgressListener mProgressListener;
        private long transferred;
        private long totalBytes;

        ProgressFilterOutputStream(OutputStream outputStream, ProgressListener progressListener, long total)
        {
            super(outputStream);
            mProgressListener = progressListener;
            transferred = 0L;
            totalBytes = total;
        }

        /**
         * Splits large writes so progress moves smoothly; a 20000-byte write goes out as 8192,
         * 8192 and 3616 bytes with three callbacks.
         */
        public void write(byte[] buffer, int offset, int length) throws IOException
        {
            int i = 0;
            int j;
            do
            {
                if (length <= i)
                    break;
                j = length - i;
                if (j > BUFFER_SIZE)
                    j = BUFFER_SIZE;
                this.out.write(buffer, offset + i, j);
                i += j;
                transferred += j;
                mProgressListener.onProgressChanged(getCurrentProgress(), transferred, totalBytes);
            }
            while (true);
        }

        /**
         * Single-byte writes report progress on every byte.
         */
        public void write(int value) throws IOException
        {
            this.out.write(value);
            transferred += 1L;
            mProgressListener.onProgressChanged(getCurrentProgress(), transferred, totalBytes);
        }

        /**
         * Integer percent of the total, such as 4096 of 10000 bytes giving 40; an unknown total
         * (-1) or zero always gives 0.
         */
        private int getCurrentProgress() {
            int p = 0;
            if( totalBytes>0 )
                p = (int)(transferred*100L/totalBytes);
            return p;
        }

        public interface ProgressListener
        {
            public abstract void onProgressChanged(int progress, long transferred, long total);
        }
    }

    public interface UploadFileProgressCallBack {
        void onProgressChanged(int progress, long transferred, long total);
    }
}
