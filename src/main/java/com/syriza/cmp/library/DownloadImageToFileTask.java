/*
 * Downloads image bytes from the first URL on a background thread with
 * CommonUtilities.byteFromUrl, then on the UI thread optionally resizes them to 64 by 64 and saves
 * them under mFileName. The callback gets the id and the saved path, or an empty path when the
 * download returned zero bytes.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

/**
 *  Download image
 *
 */

public class DownloadImageToFileTask extends AsyncTask<String, Void, Pair<Integer, byte[]>> {
    public interface DownloadImageToFileTaskCallBack {
        void handleResponse(String id, String filepath);
    }

    Context mContext;
    boolean mResize;
    String mId;
    String mFileName;
    private DownloadImageToFileTaskCallBack mCallBack;

    public DownloadImageToFileTask(Context context, String id, String filename) {
        mContext = context;
        mId = id;
        mFileName = filename;
        // Resizing is on by default; the four-argument constructor can turn it off.
        mResize = true;
    }

    public DownloadImageToFileTask(Context context, String id, String filename, boolean resize) {
        this(context, id, filename);
        mResize = resize;
    }

    protected Pair<Integer, byte[]> doInBackground(String... url) {
        byte[] data = CommonUtilities.byteFromUrl(url[0]);
        // A null download produces no callback at all, because onPostExecute returns early on a
        // null value.
        if (data == null) return null;

        return new Pair<Integer, byte[]>(200, data);
    }

    protected void onPostExecute(Pair<Integer, byte[]> value) {
        if (value == null || value.first != 200 || value.second == null) return;
        if (value.second.length > 0) {
            byte[] source = mResize ? CommonUtilities.resizeBitmap(value.second, 64, 64) : value.second;
            String path = CommonUtilities.writePictureFile(mContext, mFileName, source);

            if (mCallBack != null) mCallBack.handleResponse(mId, path);
        } else {
            if (mCallBack != null) mCallBack.handleResponse(mId, "");
        }
    }

    public void setCallBack(DownloadImageToFileTaskCallBack cb) {
        this.mCallBack = cb;
    }
}
