/*
 * Runs the login flow as a chain of child activities started for result. preProcess chooses
 * between a welcome screen, biometric login, password login or direct entry, and onActivityResult
 * sends each child's result to the next step by request code. Fields and two preference stores
 * carry state between steps; preProcess needs the stores built in onCreate, so it must run after
 * onCreate. After the second welcome screen, biometric enrollment may be offered before the
 * subclass's enterMainActivity takes over and this activity finishes. Static performLogout clears
 * login state, removes the account, then restarts the login activity by class name with the
 * welcome screen skipped.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.syriza.cmp.IConfiguration;
import com.syriza.cmp.authenticator.AccountHelper;
import com.syriza.cmp.data.CompanyInformation;
import com.syriza.cmp.library.AppSharedPreference;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.AppTrackerHelper;
import com.syriza.cmp.library.BiometricHelper;
import com.syriza.cmp.library.CookieHelper;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.notification.NotificationHelper;
import com.syriza.cmp.restapi.login.API_CheckUserDevice;

import java.util.Iterator;

/**
 * Subclasses supply the hand-off to their main screen and may override which login and welcome
 * activities are used.
 */
public abstract class LoginMainActivity extends Activity {
	/**
	 * Each child activity gets its own code so onActivityResult can tell the results apart;
	 * several children also return the custom result code 1.
	 */
	private static final int REQUEST_CODE_WELCOME = 12;
	private static final int REQUEST_CODE_ACTIVATE = 13;
	private static final int REQUEST_CODE_LOGIN = 14;
	private static final int REQUEST_CODE_WELCOME2 = 15;
	private static final int REQUEST_CODE_LOGIN_BIOMETRIC = 16;
	private static final int REQUEST_CODE_ENROLL_BIOMETRIC = 17;

	private String mProductId;
	private String mAppName;
	private String mAppPlatform;
	private String mAppVersion;
	private boolean mForcedUpdate;
	private int mWelcomeBackgroundResourceId;
	private int mWelcomeIconResourceId;
	/**
	 * Set only when handing off to the main activity, so onDestroy knows not to release the
	 * tracker.
	 */
	private boolean mGotoMainActivity = false;
	/**
	 * Defaults to true until preProcess overwrites it with the result of isNeedLogin.
	 */
	private boolean mNeedLogin = true;
	/**
	 * Written as a side effect of isNeedLogin; gotoLogin reads it to rule out biometric login
	 * while any service token is missing.
	 */
	private boolean mNeedLoginToken = false;
	/**
	 * Static so the static performLogout(Context) can restart the concrete subclass; it stays null
	 * until an instance is created, and then startLoginMain does nothing.
	 */
	private static String sClassNameLoginMainActivity;
	private Dialog progressDialog;

	private AppSharedSystemPreference mSharedPref_system;
	private AppSharedPreference mSharedPref;

	protected abstract void enterMainActivity(Intent intent);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getClass returns the running subclass, not this abstract class.
		sClassNameLoginMainActivity = this.getClass().getName();

		mSharedPref_system = new AppSharedSystemPreference(this);
		mSharedPref = new AppSharedPreference(this);

		AppTrackerHelper.startTrackUncaughtError(this);
	}

	@Override
	protected void onDestroy() {
		// The tracker is released here only when the flow ends without reaching the main activity,
		// for example after a cancel.
		if (!mGotoMainActivity)
			AppTrackerHelper.closeAndRelease(this, mSharedPref_system.getCurrentUser());
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only notification intents are handled; if login is still needed the intent is dropped
		// and the running flow goes on.
		if (NotificationHelper.isFromNotification(intent)) {
			if (!isNeedLogin()) {
				enterMainActivity(intent);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WELCOME) {
			// A cancel at any step finishes the whole login flow.
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			} else if (resultCode == Activity.RESULT_OK) {
				gotoActivateOrLogin();
			}
		} else if (requestCode == REQUEST_CODE_ACTIVATE) {
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			} else if (resultCode == Activity.RESULT_OK) {
				gotoLogin(data.getExtras());
			}
		} else if (requestCode == REQUEST_CODE_LOGIN) {
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			} else if (resultCode == Activity.RESULT_OK) {
				enterAPP(data.getExtras());
			} else if (resultCode == 1) {
				gotoActivate(data.getExtras());
			}
		} else if (requestCode == REQUEST_CODE_LOGIN_BIOMETRIC) {
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			} else if (resultCode == Activity.RESULT_OK) {
				enterAPP(data.getExtras());
			} else if (resultCode == 1) {
				loginWithAccountPassword(data.getExtras());
			}
		} else if (requestCode == REQUEST_CODE_WELCOME2) {
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			} else if (resultCode == 1) {
				// performLogout restarts this activity with a cleared task, so finishing first
				// does not leave the user without a screen.
				finish();
				performLogout();
			} else if (resultCode == Activity.RESULT_OK) {
				// Kept in fields because the enrollment step may come between this result and
				// enterMainActivity.
				mAppVersion = data.getStringExtra("AppVersion");
				mForcedUpdate = data.getBooleanExtra("ForcedUpdate", false);

				promptEnrollBiometric();
			}
		} else if (requestCode == REQUEST_CODE_ENROLL_BIOMETRIC) {
			// The enrollment result code is ignored; the app is entered either way.
			enterMainActivity(mAppVersion, mForcedUpdate);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void enterMainActivity(String appVersion, boolean forcedUpdate) {
		// The launching intent is reused, so its original extras such as notification data reach
		// the subclass, plus an upgrade bundle when a version was reported.
		Intent intent = getIntent();
		if (appVersion != null && intent != null) {
			Bundle bundle = new Bundle();
			bundle.putString("AppVersion", appVersion);
			bundle.putBoolean("ForcedUpdate", forcedUpdate);
			intent.putExtra("upgradeParameter", bundle);
		}
		enterMainActivity(intent);
		// Set before finish so onDestroy sees it and keeps the tracker.
		mGotoMainActivity = true;
		finish();
	}

	protected Class<? extends Activity> getLoginActivity() {
		return LoginNewActivity.class;
	}

	protected Class<? extends Activity> getWelcomeActivity() {
		return WelcomeNew2Activity.class;
	}

	protected void performLogout() {
		performLogout(LoginMainActivity.this, sClassNameLoginMainActivity);
	}

	private boolean isNeedLogin() {
		String currentUser = mSharedPref_system.getCurrentUserFromPreference();
		String companyID = mSharedPref_system.getCompanyIDFromPreference();
		String chineseName = mSharedPref_system.getChineseNameFromPreference();
		String englishName = mSharedPref_system.getEnglishNameFromPreference();
		boolean logout = mSharedPref_system.getLogout();
		// Empty names still count as logged in; only null names, a blank user or company, or the
		// logout flag force a login.
		boolean needLogin = currentUser == null || currentUser.equals("") || companyID == null
				|| companyID.equals("") || chineseName == null || englishName == null || logout;

		// Stops at the first service whose user token is missing
		Iterator<UserTokenHelper.UserTokenConfig> iterator = UserTokenHelper.getUserTokenConfig(this).values()
				.iterator();
		while (iterator.hasNext()) {
			String userToken = UserTokenHelper.getUserToken(this, iterator.next().ServiceName);
			// Example: with configs A (token present) and B (token empty), the loop stops at B
			// with the flag true. With no configs the field keeps its earlier value.
			mNeedLoginToken = TextUtils.isEmpty(userToken);
			if (mNeedLoginToken) {
				break;
			}
		}

		return needLogin || mNeedLoginToken;
	}

	/**
	 * Entry point for subclasses: stores the app details the later steps pass to child screens,
	 * then starts the flow.
	 */
	protected void preProcess(IConfiguration configuration, NotificationHelper notificationHelper,
			int welcomeBackgroundResourceId, int welcomeIconResourceId) {
		mProductId = configuration.getProductId();
		mAppName = configuration.getAppName(this);
		mAppPlatform = configuration.getAppPlatform();
		mWelcomeBackgroundResourceId = welcomeBackgroundResourceId;
		mWelcomeIconResourceId = welcomeIconResourceId;

		// startLoginMain sets this extra, for example after a logout.
		boolean skipWelcome = getIntent().getBooleanExtra("skipWelcome", false);
		mNeedLogin = isNeedLogin();
		// The first welcome screen appears only when login is needed and it was not skipped.
		if (!skipWelcome && mNeedLogin) {
			Intent intent = new Intent(LoginMainActivity.this, WelcomeNewActivity.class);
			startActivityForResult(intent, REQUEST_CODE_WELCOME);
		} else {
			gotoActivateOrLogin();
		}
	}

	private void gotoActivateOrLogin() {
		// Saved company details, when present, are passed to the login screen; activation is
		// reached only through the login screen's result code 1.
		CompanyInformation companyInformation = mSharedPref_system.getCompanyInformation();
		if (companyInformation != null) {
			gotoLogin(companyInformation.getBundle());
		} else {
			gotoLogin(null);
		}
	}

	private void gotoActivate(Bundle bundle) {
		Intent intent = new Intent(LoginMainActivity.this, ActivateActivity.class);
		if (bundle != null)
			intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_ACTIVATE);
	}

	private void gotoLogin(Bundle bundle) {
		// When already logged in, login is skipped and the flow goes straight to the second
		// welcome screen.
		if (mNeedLogin) {
			String currentUser = mSharedPref_system.getCurrentUserFromPreference();
			String deviceUId = mSharedPref_system.getDeviceUId();
			boolean useBiometricLogin = mSharedPref.getUseBiometricLogin().equals("Y");
			// Biometric login needs every condition. Example: user saved, flag "Y", device id
			// present, but one service token empty, so password login is used.
			if (!mNeedLoginToken && !TextUtils.isEmpty(currentUser) && useBiometricLogin
					&& !deviceUId.isEmpty() && BiometricHelper.canAuthenticate_login(this)) {
				loginWithBiometric(bundle, currentUser, deviceUId);
			} else {
				loginWithAccountPassword(bundle);
			}
		} else {
			enterAPP(bundle);
		}
	}

	private void loginWithBiometric(Bundle bundle, String currentUser, String deviceUId) {
		Intent intent = new Intent(LoginMainActivity.this, BiometricLoginActivity.class);
		// A caller's bundle gets the extra keys added to it directly.
		if (bundle == null)
			bundle = new Bundle();
		bundle.putString("CurrentUser", currentUser);
		bundle.putString("DeviceUId", deviceUId);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_LOGIN_BIOMETRIC);
	}

	private void loginWithAccountPassword(Bundle bundle) {
		Intent intent = new Intent(LoginMainActivity.this, getLoginActivity());
		if (bundle != null)
			intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	private void enterAPP(Bundle bundle) {
		// Read now, not taken from the earlier isNeedLogin check.
		String currentUser = mSharedPref_system.getCurrentUserFromPreference();
		String companyID = mSharedPref_system.getCompanyIDFromPreference();
		Intent intent = new Intent(LoginMainActivity.this, getWelcomeActivity());
		if (bundle == null)
			bundle = new Bundle();

		bundle.putInt("BackgroundResource", mWelcomeBackgroundResourceId);
		bundle.putInt("Icon", mWelcomeIconResourceId);
		bundle.putString("ProductId", mProductId);
		bundle.putString("AppName", mAppName);
		bundle.putString("AppPlatform", mAppPlatform);
		bundle.putString("CurrentUser", currentUser);
		bundle.putString("CompanyID", companyID);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE_WELCOME2);
	}

	private void promptEnrollBiometric() {
		String currentUser = mSharedPref_system.getCurrentUserFromPreference();
		String deviceUId = mSharedPref_system.getDeviceUId();
		String useBiometricLogin = mSharedPref.getUseBiometricLogin();
		// A stale "Y" without a device id is reset to "" so the branch below can offer enrollment
		// again. Example: id "" and flag "Y" give flag "", then enrollment if the hardware allows.
		if (deviceUId.isEmpty() && useBiometricLogin.equals("Y")) {
			useBiometricLogin = "";
			mSharedPref.setUseBiometricLogin(useBiometricLogin);
		}
		// With a device id and flag "Y", the server is asked whether this device is still
		// registered before the main screen opens.
		if (!deviceUId.isEmpty() && useBiometricLogin.equals("Y")) {
			progressDialog = QProgressDialog.show(this);
			API_CheckUserDevice checkUserDeviceTask = new API_CheckUserDevice(LoginMainActivity.this, currentUser,
					deviceUId, mAppName, mAppPlatform);
			checkUserDeviceTask.setCallBack(new API_CheckUserDevice.API_CheckUserDeviceCallBack() {
				@Override
				public void handleResponse(boolean isSuccess, boolean isDeviceRegistered, String error) {
					dismissProgressDialog();
					if ( isSuccess ) {
						if ( isDeviceRegistered ) {
							enterMainActivity(mAppVersion, mForcedUpdate);
						} else {
							// The device is not registered, so the flag is cleared and enrollment
							// is offered again when possible.
							mSharedPref.setUseBiometricLogin("");
							if ( BiometricHelper.canAuthenticate_enroll_login(LoginMainActivity.this) ) {
								Intent intent = new Intent(LoginMainActivity.this, BiometricEnrollActivity.class);

								intent.putExtra("AppName", mAppName);
								intent.putExtra("AppPlatform", mAppPlatform);
								startActivityForResult(intent, REQUEST_CODE_ENROLL_BIOMETRIC );
							} else {
								enterMainActivity(mAppVersion, mForcedUpdate);
							}
						}
					} else {
						// A failed check does not block entry; the app opens anyway.
						enterMainActivity(mAppVersion, mForcedUpdate);
					}
				}
			});
			checkUserDeviceTask.post();
		} else {
			// Enrollment is offered only for an empty flag; any other value other than "Y" goes
			// straight in.
			if ( useBiometricLogin.isEmpty(  ) && BiometricHelper.canAuthenticate_enroll_login(this) ) {
				Intent intent = new Intent(LoginMainActivity.this, BiometricEnrollActivity.class);

				intent.putExtra("AppName", mAppName);
				intent.putExtra("AppPlatform", mAppPlatform);
				startActivityForResult(intent, REQUEST_CODE_ENROLL_BIOMETRIC );
			} else {
				enterMainActivity(mAppVersion, mForcedUpdate);
			}
		}
	}

	private void dismissProgressDialog() {
		// Clearing the field makes repeated calls harmless.
		if ( progressDialog != null ) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void performLogout(Context context) {
		// Uses the class name saved by the most recent onCreate of any subclass.
		performLogout(context, sClassNameLoginMainActivity);
	}

	public static void performLogout(Context context, Class loginMainActivityClass) {
		performLogout(context, loginMainActivityClass.getName());
	}

	public static void performLogout(final Context context, final String classNameLoginMainActivity) {
		final AppSharedSystemPreference sharedPref = new AppSharedSystemPreference(context);
		// The logout flag alone makes isNeedLogin require a fresh login at the next start.
		sharedPref.setLogout(true);
		sharedPref.setSolutionID("");
		sharedPref.setDeviceTokenNeedRegister(true);
		sharedPref.setCurrentUserPasswordModifyDate(0L);

		CookieHelper.clearAllCookies(context);

		final String account = sharedPref.getLoginAccount();
		AccountHelper.removeAccount(context, account, new AccountHelper.RemoveAccountCallBack() {
			@Override
			public void removeAccountResult(boolean result) {
				// The restart happens whatever the removal result, with the welcome screen
				// skipped.
				LoginMainActivity.startLoginMain(context, true, classNameLoginMainActivity);
			}
		});
	}

	public static void startLoginMain(Context context, boolean skipWelcome, Class loginMainActivityClass) {
		startLoginMain(context, skipWelcome, loginMainActivityClass.getName());
	}

	public static void startLoginMain(Context context, boolean skipWelcome, String classLoginMainActivity) {
		if (classLoginMainActivity != null) {
			Intent intent = new Intent();
			intent.setClassName(context, classLoginMainActivity);
			// NEW_TASK with CLEAR_TASK drops the existing task, so Back cannot return to screens
			// from before the logout.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("skipWelcome", skipWelcome);
			context.startActivity(intent);
		}
	}
}
