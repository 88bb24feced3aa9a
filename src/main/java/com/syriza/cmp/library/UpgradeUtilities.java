/*
 * Handles the upgrade button of an update dialog. Store builds open the store listing, or the APK
 * URL in a browser when no store app handles it. Other builds download the APK through
 * API_DownloadUpgradeFile and then fire a view intent for the saved file. Before R, the download
 * waits for storage permission: the pending click is parked in the static mUpgradeButtonClick and
 * replayed from onRequestPermissionsResult, which the hosting activity must forward to. On a
 * forced update, the activity is finished after the launch, or when the user dismisses an error
 * alert.
 */
package com.syriza.cmp.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.syriza.cmp.IConfiguration;
import com.syriza.cmp.R;
import com.syriza.cmp.ShareFileProvider;
import com.syriza.cmp.restapi.home.API_DownloadUpgradeFile;

import java.io.File;

public class UpgradeUtilities {
	/**
	 * Dialog listener that carries everything the upgrade needs, so it can be stored and replayed
	 * later with a null dialog after a permission prompt.
	 */
	public static class UpgradeButtonClick implements DialogInterface.OnClickListener {
		private Activity mActivity;
		private String mVersionName;
		private boolean mForcedUpdate;
		private IConfiguration mConfiguration;

		public UpgradeButtonClick(Activity activity, String versionName, boolean forcedUpdate, IConfiguration configuration) {
			this.mActivity = activity;
			this.mVersionName = versionName;
			this.mForcedUpdate = forcedUpdate;
			this.mConfiguration = configuration;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Store builds never download anything; an ActivityNotFoundException from the store
			// intent falls back to opening the APK URL.
			if(this.mConfiguration.isReleaseForStore()) {
				try {
					// Open app store
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(this.mConfiguration.getStoreAppURL()));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String packageName = this.mConfiguration.getStorePackageName();
					if(!TextUtils.isEmpty(packageName)) {
						// Pinning the package leaves only that store app eligible, so if it is not
						// installed, startActivity throws and the catch takes over.
						i.setPackage(packageName);
					}
					this.mActivity.startActivity(i);
				} catch(ActivityNotFoundException ex) {
					// Use browser open apk file
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(this.mConfiguration.getAppAPKURL()));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.mActivity.startActivity(i);
				}

				// This runs after either intent has launched; if the browser fallback also throws,
				// the exception leaves onClick before reaching this point.
				if(this.mForcedUpdate) {
					this.mActivity.finish();
				}

			} else {
				if (StorageHelper.isExternalStorageAvailableAndWritable()) {
					// From R on, no runtime storage permission is requested before the download.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						doUpgrade(mActivity, mVersionName, mForcedUpdate,  mConfiguration);
					} else {
						if (PermissionHelper.checkRequestPermission_ExternalStorage(mActivity)) {
							doUpgrade(mActivity, mVersionName, mForcedUpdate, mConfiguration);
						} else {
							// Permission is being requested, so this click is parked for
							// onRequestPermissionsResult to retry.
							UpgradeUtilities.mUpgradeButtonClick = this;
						}
					}
				} else {
					alertNoStorage(R.string.alert_no_sdcard_savefile);
				}

			}
		}

		/**
		 * Shows a one-button alert; for a forced update, OK finishes the activity, otherwise it
		 * only dismisses the alert.
		 */
		private void alertNoStorage(int stringResId) {
			DialogInterface.OnClickListener callback = null;

			if (this.mForcedUpdate)
				callback = new CancelForceUpdateClickListener(mActivity);

			try {
				AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
				b.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(" ")
						.setMessage(stringResId).setPositiveButton(android.R.string.ok, callback)
						.show();
			} catch (Exception ex) {
				// Reached when the AppCompat builder throws, as it does under a non-AppCompat
				// theme; the framework dialog shows the same content.
				android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this.mActivity);
				b.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(" ")
						.setMessage(stringResId).setPositiveButton(android.R.string.ok, callback)
						.show();
			}
		}
	}

	/**
	 * Starts the download. The callback gets the local path, or null on failure, and casts its
	 * Context to Activity whenever mForcedUpdate is set.
	 */
	private static void doUpgrade(Activity activity, String mVersionName, boolean mForcedUpdate, IConfiguration configuration) {
		API_DownloadUpgradeFile download = new API_DownloadUpgradeFile(activity, mVersionName, configuration.getAppAPKURL(), configuration.getAppAPKName());
		// call api to do upgrade
		download.setCallBack(new API_DownloadUpgradeFile.API_DownloadUpgradeFileCallBack() {
			@Override
			public void handleResponse(Context context, String apkMimeType, String localAPKFile) {
				if (localAPKFile != null) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					File file = new File(localAPKFile);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Uri uri = ShareFileProvider.getUriForFile(context, file);
						i.setDataAndType(uri, apkMimeType);
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						Uri uri = Uri.fromFile(file);
						i.setDataAndType(uri, apkMimeType);
					}
					try {
						context.startActivity(i);

						// Stop activity if upgrade is forced to do.
						if (mForcedUpdate)
							((Activity) context).finish();

					} catch (ActivityNotFoundException ex) {
						// No app can open the APK type, so the user is told, and for a forced
						// update OK finishes the activity.
						DialogInterface.OnClickListener callback = null;
						if (mForcedUpdate)
							callback = new CancelForceUpdateClickListener((Activity) context);

						try {
							AlertDialog.Builder b = new AlertDialog.Builder(context);
							b.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(" ")
									.setMessage(R.string.alert_no_app_openfile)
									.setPositiveButton(android.R.string.ok, callback).show();
						} catch (Exception ex2) {
							android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(context);
							b.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(" ")
									.setMessage(R.string.alert_no_app_openfile)
									.setPositiveButton(android.R.string.ok, callback).show();
						}
					}

				} else {
					// Download failed; same alert pattern with the failure message.
					DialogInterface.OnClickListener callback = null;
					if (mForcedUpdate)
						callback = new CancelForceUpdateClickListener((Activity) context);

					try {
						AlertDialog.Builder b = new AlertDialog.Builder(context);
						b.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(" ")
								.setMessage(R.string.download_file_failed)
								.setPositiveButton(android.R.string.ok, callback).show();
					} catch (Exception ex2) {
						android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(context);
						b.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(" ")
								.setMessage(R.string.download_file_failed)
								.setPositiveButton(android.R.string.ok, callback).show();
					}
				}
			}
		});
		download.download();
	}

	/**
	 * OK handler for forced-update alerts; it closes the activity and drops its reference to it.
	 */
	private static class CancelForceUpdateClickListener implements DialogInterface.OnClickListener {
		private Activity mActivity;

		public CancelForceUpdateClickListener(Activity activity) {

			this.mActivity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			this.mActivity.finish();
			this.mActivity = null;
		}
	}

	/**
	 * Holds at most one pending click while a storage permission request is outstanding.
	 */
	private static UpgradeButtonClick mUpgradeButtonClick;
	public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PermissionHelper.REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE) {
			boolean granted = PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if(UpgradeUtilities.mUpgradeButtonClick != null) {
				UpgradeButtonClick click = UpgradeUtilities.mUpgradeButtonClick;
				// Cleared before the replay, so that the replay can park itself again if
				// permission is requested once more.
				UpgradeUtilities.mUpgradeButtonClick = null;
				if(granted) {
					// onClick ignores its dialog arguments, so passing null replays the full
					// check, storage availability included.
					click.onClick(null, 0);
				} else {
					click.alertNoStorage(R.string.alert_no_permission_storage);
				}
			}
			// True means the request code belongs to this class, whether or not a click was
			// pending.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares the strings character by character, ignoring case and not as numbers; returns true
	 * only when currentAppVersion sorts after serverAppVersion.
	 */
	public static boolean hasNewAppVersion(String currentAppVersion, String serverAppVersion) {
		return (currentAppVersion.compareToIgnoreCase(serverAppVersion) > 0);
	}

}
