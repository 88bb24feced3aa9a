package com.syriza.cmp.restapi.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;

import com.syriza.cmp.R;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.DownloadFileTask2;
import com.syriza.cmp.library.FileUtilities;
import com.syriza.cmp.library.QProgressDialog;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Call API to download upgrade file from server
 */
public class API_DownloadUpgradeFile implements
		DownloadFileTask2.DownloadFileTaskCallBack,  DownloadFileTask2.DownloadFileProgressCallBack {
	
    private Context mContext;
    private DownloadFileTask2 mDownloadFileTask;
	private API_DownloadUpgradeFileCallBack mCallBack;

	//given input
    private String mVersionName = null;
	public String APK_URL = null;
	private String mFileName = null;
	
	private ProgressDialog mProgressDialog;
	private int mProgressDivider = 1;
	private boolean mAlreadyCallBack = false; //this is to make sure callback only will be done one time

    /**
     * construct objects 
     */
    public API_DownloadUpgradeFile(Context context, String versionName, String apkUrl, String fileName) {
        mContext = context;
        mVersionName = versionName;
        APK_URL = apkUrl;
        mFileName = fileName;
        
        //get download path and create download file with name specified
        String downloadFolder = null;
        // From API 30 the file goes to the app-specific external Downloads folder, which needs no
        // shared-storage permission. Earlier versions use the app's external files folder.
        if (Build.VERSION.SDK_INT >= 30) {
        	downloadFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        } else {
        	downloadFolder = CommonUtilities.getDownloadDir(context).getPath();
        }
        File aFile = new File(downloadFolder, mFileName);
        
		//create task to download file
		mDownloadFileTask = new DownloadFileTask2(context);
        mDownloadFileTask.setCallBack(this);
        mDownloadFileTask.setProgressCallBack(this);
        mDownloadFileTask.setMethod(DownloadFileTask2.TaskMethod.GET_TASK);
        
        mDownloadFileTask.setDownloadFilePath(aFile.getAbsolutePath());
    }

    public void setCallBack(API_DownloadUpgradeFileCallBack callback) {
        mCallBack = callback;
    }
    
    public void setProxyAccountPassword(String proxyAccount, String proxyPassword) {
        mDownloadFileTask.setProxyAccountPassword(proxyAccount, proxyPassword);
    }

    public void setSocketTimeout(int socketTimeout) {
        mDownloadFileTask.setSocketTimeout(socketTimeout);
    }
    
    /**
     * The dialog is shown before the task starts so that progress callbacks find it. Cancelling it
     * goes through the cancel listener below.
     */
    public void download() {    	
    	//show progress dialog here
		mProgressDialog = QProgressDialog.showProgressDialog(
				mContext, 
				mContext.getResources().getString(R.string.process_message_download),
				mVersionName ,
				false, this.mDownloadFileTaskProgressDialogOnCancelListener);
		
    	//then actually execute the task
        mDownloadFileTask.executeOnExecutor(DownloadFileTask2.THREAD_POOL_EXECUTOR, new String[] {APK_URL});
    }


	@Override
	public void handleResponse(Pair<Integer, Pair<String, byte[]>> response, Bundle userData) {
		String urlContentType = null;
		String fileName = null;
		
		// The callback runs once only. A forced cancel reports failure through here first, and the
		// task's later response then only dismisses the dialog.
		if (mCallBack != null && mAlreadyCallBack == false) {
			mAlreadyCallBack = true;
			
			// On any failure both values stay null, which tells the callback the download failed.
			if (response != null && response.first == HttpURLConnection.HTTP_OK && response.second != null && response.second.second != null) {
				urlContentType = FileUtilities.getFileContentType(mFileName);
				// The type taken from the file name wins, and an empty one falls back to the type
				// the server sent.
				if (urlContentType.length() == 0) {
					urlContentType = response.second.first;
				}
				fileName = mDownloadFileTask.getDownloadFilePath();
			}
	
			//dismiss progress dialog here
			QProgressDialog.dismiss(mProgressDialog);
			
			mCallBack.handleResponse(mContext, urlContentType, fileName);
		} else {
			//dismiss progress dialog here
			QProgressDialog.dismiss(mProgressDialog);
		}
	}
	
	/**
	 * Handler when download file progress dialog is canceled
	 */
	private DialogInterface.OnCancelListener mDownloadFileTaskProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Failure is reported here only if the task was actually cancelled; otherwise the
			// task's own response reports it.
			if ( mDownloadFileTask.forceCancel()) {
				handleResponse(null, null);
			}
		}
	};

	@Override
	public void onProgressChanged(int percent, long totalDownloadedBytes, long totalFileSize) {
		
		if (mProgressDialog != null) {
			// The max is set only while progress is still 0 and the file size is known.
			if (mProgressDialog.getProgress() == 0 && totalFileSize > 0) {

				//max value of the dialog must fit into an int
				long fileSize = totalFileSize;
				// Scales the max to fit an int. Example: 3,000,000,000 bytes exceeds
				// 2,147,483,647, so the divider becomes 1000 and the max 3,000,000.
				while (fileSize > Integer.MAX_VALUE) {
					mProgressDivider *= 1000;
					fileSize = fileSize / mProgressDivider;
				}
				
				mProgressDialog.setMax((int) fileSize);
			}

			long downloadedKB = totalDownloadedBytes;
			if (mProgressDivider > 1) {
				downloadedKB = downloadedKB / mProgressDivider;
				// Keeps scaled progress at 1 or more, so getProgress() stays above 0 and the max
				// and divider are not set again.
				if (downloadedKB < 1) {
					downloadedKB = 1;
				}
			}
			
			mProgressDialog.setProgress((int) downloadedKB);
		}
	}

	
	/**
	 * This is the interface which will be called after upgrade file was download giving URL
	 */
	public interface API_DownloadUpgradeFileCallBack {
		/**
		 * @param context passing back Context for when Interface Callback invoke
		 * @param urlContentType Server content type
		 * @param fileName saved file location
		 */
		public void handleResponse(Context context, String urlContentType, String fileName);
	}

}
