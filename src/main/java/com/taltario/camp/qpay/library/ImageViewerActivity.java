/*
 * Full-screen viewer for one image described by intent extras. If "photouri" is given, a local
 * file is shown at once. Otherwise a thumbnail is shown while the full image downloads from "url".
 * The inner callback moves the progress bar, swaps in the full image, enables touch and arms
 * sharing. onDestroy cancels a running download and clears mDownloadFileTask, which the callback
 * reads to ignore a late completion. setShareIntent runs from both menu creation and download
 * completion, so whichever happens last sets the share intent.
 */
package com.taltario.camp.qpay.library;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.syriza.cmp.ShareFileProvider;
import com.syriza.cmp.library.DownloadFileTask2;
import com.syriza.cmp.library.PermissionHelper;
import com.syriza.cmp.library.TouchImageView;
import com.taltario.camp.qpay.R;

public class ImageViewerActivity extends Activity {
	/**
	 * Static, so it is shared by every instance; each onCreate resets it to null.
	 */
	public static String mUri;
	private String mWindowId;
	private String mMessageId;
	/**
	 * Set to true only after a successful download; setShareIntent does nothing until then.
	 */
	private boolean mCanDownload = false;
	/**
	 * Chooses which file helper backs the shared URI; a successful download sets it to false.
	 */
	private boolean mIsSendingImage = false;
	/**
	 * Non-null only while a download is running; the callback treats null as a forced cancel.
	 */
	private DownloadFileTask2 mDownloadFileTask;
	private ShareActionProvider mShareActionProvider;
	private String mPhotoUri;
	private String mStopName;
	private String mStopMemo;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageviewer);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The extras are read without a null check, so the activity must be started with them.
		Bundle arguments = getIntent().getExtras();
		mPhotoUri =  arguments.getString("photouri");
		mStopName = arguments.getString("stopName");
		mStopMemo = arguments.getString("stopMemo");
		mWindowId = arguments.getString("windowId");
		mMessageId = arguments.getString("messageId");
		mUri = null;
		ProgressBar imageViewer_progressBar = (ProgressBar) findViewById(R.id.progressBar);
		final TouchImageView imageView = (TouchImageView) findViewById(R.id.imageView);
		imageView.setTag(arguments);
		final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		final TextView tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);
		ImageView imageClose = (ImageView)findViewById(R.id.imageClose);
		imageClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Bitmap bitmap;
		if (mPhotoUri != null) {
					imageViewer_progressBar.setVisibility(View.GONE);
					// "photouri" holds a file name and a path separated by a comma: "a.jpg,/dir"
					// splits into "a.jpg" and "/dir". A value with no comma throws
					// ArrayIndexOutOfBoundsException.
					String imageFileName = mPhotoUri.split(",")[0];
					String imageAbsolutePath = mPhotoUri.split(",")[1];
					bitmap = ChatImageHelper.getImage(getApplicationContext(), imageFileName, imageAbsolutePath);
					BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
					imageView.setImageDrawable(drawable);
					tvTitle.setText(mStopName);
					tvSubtitle.setText(mStopMemo);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setCanHandleTouch(true);
		}
		else {
					// The download starts first, then the cached thumbnail is shown as a
					// placeholder until the callback replaces it.
					mDownloadFileTask = ChatImageHelper.downloadImageFile(this, arguments.getString("url"), mWindowId, mMessageId, false, null, new DownloadImageFileTaskCallBack(this, arguments, imageView, imageViewer_progressBar));
					bitmap = ChatImageHelper.getThumbsImage(this, mWindowId, mMessageId);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setImageBitmap(bitmap);
					// Touch stays off on the thumbnail; the callback enables it once the full
					// image is in place.
					imageView.setCanHandleTouch(false);
					final ActionBar actionBar = getActionBar();
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setDisplayHomeAsUpEnabled(false);
					// Tapping toggles the action bar, which starts hidden and with no title or up
					// button.
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (actionBar.isShowing()) actionBar.hide();
							else actionBar.show();
						}
					});
					imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					actionBar.hide();
		}
	}
	
	protected void onDestroy() {
		if (mDownloadFileTask != null) {
			// Clearing the field after forceCancel is what makes onDownloadCompleted return early
			// if the task still reports back.
			mDownloadFileTask.forceCancel();
			mDownloadFileTask = null;
		}
		super.onDestroy();		
	}
	
	/**
	 * An inner class, so it can update the activity's download and share fields.
	 */
	public class DownloadImageFileTaskCallBack implements ChatImageHelper.DownloadFileTaskCallBack {
		private Bundle mArgument;
		private TouchImageView mImageView;
		private ProgressBar mProgressBar;
		private Context mContext;
		
		public DownloadImageFileTaskCallBack(Context context, Bundle argument, TouchImageView imageView, ProgressBar progressBar) {
			mContext = context;
			mArgument = argument;
			mImageView = imageView;
			mProgressBar = progressBar;
		}
		
		/**
		 * Drops the view references; afterwards a completion only clears the task field and
		 * touches no views.
		 */
		public void onDestroy() {
			mImageView = null;
			mProgressBar = null;
		}
		
		public void onDownloadCompleted(boolean success) {
			if (mDownloadFileTask == null) {
				// canceled by force
				return;
			}
			// Cleared before any UI work, so a later onDestroy does not force-cancel a task that
			// has already finished.
			mDownloadFileTask = null;
				
			if (mImageView != null) {
				if (success) {
					String WindowId = mArgument.getString("windowId");
					String MessageId = mArgument.getString("messageId");
					if (mProgressBar != null)
						mProgressBar.setProgress(100);
					mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// The full image is loaded by the window and message ids from the bundle, not
					// from the URL.
					mImageView.setImageBitmap(ChatImageHelper.getImage(mContext, WindowId, MessageId));
					mImageView.setCanHandleTouch(true);
									
					mIsSendingImage = false;
					mCanDownload = true;
									
					setShareIntent();
				}
				else 
					Toast.makeText(mContext, R.string.download_file_failed, Toast.LENGTH_LONG).show();
			}
			// Runs on both success and failure; the 300 ms delay leaves the bar visible before it
			// is hidden.
			if (mProgressBar != null)
				mProgressBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setVisibility(View.GONE);
					} 
				
				}, 300);
		}

		public void onDownloadProgressChanged(int progress) {
			if (mProgressBar != null)
				mProgressBar.setProgress(progress);
		}
		
	}
	
	/**
	 * Request code matched in onRequestPermissionsResult; any other code goes to the superclass.
	 */
	private final static int REQUEST_STORAGE_ID = 160;

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case REQUEST_STORAGE_ID:
	            boolean policyrequestpermission = PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            // A false result from PermissionHelper shows the storage-permission toast.
	            if (!policyrequestpermission){
	            	Toast.makeText(this, R.string.alert_no_permission_storage, Toast.LENGTH_SHORT).show();
	            }
	            break;

	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	}
	
	/**
	 * Builds an ACTION_SEND intent that streams a content URI from ShareFileProvider. The
	 * read-grant flag lets the receiving app open that URI.
	 */
	private void setShareIntent() {
		// the menu, and with it the share provider, may not be built yet when the download ends
		if (mShareActionProvider != null && mCanDownload) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM,
            		ShareFileProvider.getUriForFile(this, (mIsSendingImage? ChatImageHelper.createSendingImageFile(this, mWindowId, mMessageId): ChatImageHelper.createImageFile(this, mWindowId, mMessageId))));

            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mShareActionProvider.setShareIntent(shareIntent);
		}
	}
	
	/**
	 * The share item gets its intent once the image is downloaded. Item selection returns false,
	 * so no item is consumed.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_share, menu);
		// Only sharing is offered; the save item stays hidden.
		menu.findItem(R.id.action_save).setVisible(false);
		mShareActionProvider = (ShareActionProvider) menu.findItem(R.id.action_share).getActionProvider();
		setShareIntent();
		return true;
    }
    
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true keeps the menu shown on every prepare.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
