/*
 * Runs the post-login welcome screen. It shows company branding, then chains asynchronous server
 * calls and finishes with a result for the activity that started it. After a 500 ms delay the flow
 * gets a solution id if none is stored, refreshes user tokens, and calls the app-init service. It
 * then walks the account checks in a fixed priority, opening the agreement, mobile-number or
 * password screens as needed. The init response is kept in fields so that onActivityResult and the
 * extend-password callback can re-run the same checks. Success ends with RESULT_OK; an invalid
 * account, a changed password or a declined step ends through forceLogout.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syriza.cmp.R;
import com.syriza.cmp.data.CompanyInformation;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.CAMPAppsSharedPreference;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.DownloadFileTask2;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.restapi.home.API_InitAPP;
import com.syriza.cmp.restapi.login.API_ExtendExpired;
import com.syriza.cmp.restapi.login.API_GetCompanyInformation;
import com.syriza.cmp.restapi.login.API_GetSolutionId;
import com.syriza.cmp.restapi.login.API_GetUserProfileCookieTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WelcomeNew2Activity extends Activity {
	/**
	 * System-wide preference store for the solution id, the user token and its expiry, the device
	 * token, company information and the stored password-modify time.
	 */
	private AppSharedSystemPreference mSharedPrefSystem;
	/**
	 * Version and forced-update flag from the init response; they are only handed back to the
	 * caller in finishWelcomeNew2Activity.
	 */
	private String mAppVersion;
	private boolean mForcedUpdate;
	/**
	 * These fields cache the init response so that onActivityResult and the extend-password
	 * callback can call _checkUserAccount again with the same inputs after a child activity
	 * returns.
	 */
	private boolean mNeedResetPassword;
	private String mNeedResetPasswordMsg;
	private boolean mAllowExtendPassword;
	private String mAllowExtendPasswordMsg;
	private boolean mAccountStatus;
	private boolean mPasswordChanged;
	private boolean mNeedModifyMobile;
	private boolean mPasswordIsExpired;
	/**
	 * Set only when the logo has to be downloaded, so the download callback knows which view to
	 * fill.
	 */
	private ImageView mCompanyLogoView;
	private String mCurrentUser;
	private String mCompanyId;
	private String mProductId;
	private String mAppName;
	private String mAppPlatform;
	/**
	 * Set in onDestroy and read by the delayed task and several callbacks, so a finished activity
	 * is not driven further.
	 */
	protected boolean mIsDestroy = false;
	
	/**
	 * Request codes for the child screens; onActivityResult dispatches on them. forceLogout also
	 * uses REQUEST_CODE_CHANGE_PASSWORD's value 1 as its result code.
	 */
	private static final int REQUEST_CODE_SET_MOBILE_PHONE_NUMBER = 0;
	private static final int REQUEST_CODE_CHANGE_PASSWORD = 1;
	private static final int REQUEST_CODE_ACCEPT_AGREEMENT = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_welcome_new2);
		
		mSharedPrefSystem = new AppSharedSystemPreference(this);
		
		// The extras carry the user, company, product and app identifiers used by the later server
		// calls.
		Bundle bundle = getIntent().getExtras();
		
		mCurrentUser = bundle.getString("CurrentUser");
		mCompanyId = bundle.getString("CompanyID");
		mProductId = bundle.getString("ProductId");
		mAppName = bundle.getString("AppName");
		mAppPlatform = bundle.getString("AppPlatform");
		
		// BackgroundResource and Icon are optional. getInt returns the 0 default when they are
		// absent, and the resId > 0 test then leaves the layout's own background and icon in
		// place.
		int resId = bundle.getInt("BackgroundResource", 0);
		if (resId > 0) {
			View content = findViewById(R.id.content);
			content.setBackgroundResource(resId);
		}
		
		resId = bundle.getInt("Icon", 0);
		if (resId > 0) {
			((ImageView)findViewById(R.id.icon)).setImageResource(resId);
		}

		setUpCompanyInfoView(bundle);
		
		// Runs on the UI thread 500 ms after being posted on the company-info view. The mIsDestroy
		// check skips the whole chain if the activity closed during the wait.
		Runnable getSolutionTask = new Runnable() {
			
			@Override
			public void run() {
				if (!mIsDestroy) {
					getSolutionId();	
				}
			}
		};
		findViewById(R.id.companyInfo).postDelayed(getSolutionTask, 500);
	}
	
	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so any callback arriving during or after teardown sees the
		// flag.
		mIsDestroy = true;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Mobile-number screen: on success the checks re-run with needModifyMobile forced false,
		// so the next condition in priority order is tested. Any other result logs out.
		if (REQUEST_CODE_SET_MOBILE_PHONE_NUMBER == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				mNeedModifyMobile = false;
				_checkUserAccount(mAccountStatus, mPasswordChanged, mNeedResetPassword, mNeedResetPasswordMsg, mAllowExtendPassword, mAllowExtendPasswordMsg, false, mPasswordIsExpired);
			} else {
				forceLogout();
			}
		} else if (REQUEST_CODE_CHANGE_PASSWORD == requestCode) {
			// Both outcomes of the change-password screen log out, so the user signs in again
			// whether or not the change went through.
			if (Activity.RESULT_OK == resultCode) {
				forceLogout();
			} else {
				forceLogout();
			}
		} else if (REQUEST_CODE_ACCEPT_AGREEMENT == requestCode) {
			// Agreement accepted: the cached init flags are checked now, the same step the init
			// callback takes when no agreement is needed.
			if (Activity.RESULT_OK == resultCode) {
				_checkUserAccount(mAccountStatus, mPasswordChanged, mNeedResetPassword, mNeedResetPasswordMsg, mAllowExtendPassword, mAllowExtendPasswordMsg, mNeedModifyMobile, mPasswordIsExpired);
			} else {
				forceLogout();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Picks the company-info source. The launch extras are used when they carry CompanyName;
	 * otherwise the CompanyInformation stored in preferences; otherwise the block is hidden.
	 */
	private void setUpCompanyInfoView(Bundle bundle){
		if (bundle==null || bundle.getString("CompanyName")==null) {
			CompanyInformation info = mSharedPrefSystem.getCompanyInformation();
			if (info!=null) {
				bundle = info.getBundle();
			} else {
				bundle = null;
			}
		}
		
		if (bundle!=null) {
			String name = bundle.getString("CompanyName");
			String logoPath = bundle.getString("CompanyLogoPath");

			// A null, empty or whitespace-only name hides the whole company block, logo included.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
				findViewById(R.id.companyInfo).setVisibility(View.GONE);
			} else {
				findViewById(R.id.companyInfo).setVisibility(View.VISIBLE);
				
				ImageView logoView = (ImageView) findViewById(R.id.companyLogo);

				((TextView)findViewById(R.id.companyName)).setText(name);
			
				// Logo priority: bytes in the bundle (decoded, shown and cached to the logo file),
				// then the cached file, then a download from CompanyLogoPath. Example: with no
				// bytes and no cached file but a path present, the view is cleared now and filled
				// later by saveCompanyLogo.
				byte[] logo = bundle.getByteArray("Logo");
				if (logo!=null && logo.length>0) {
					Bitmap logoImage = BitmapFactory.decodeByteArray(logo, 0, logo.length);
					logoView.setImageBitmap(logoImage);
					
					saveLogo(logoImage);
				} else {
					Bitmap logoImage = loadLogo();
					if (logoImage!=null) {
						logoView.setImageBitmap(logoImage);
					} else {
						logoView.setImageDrawable(null);
						
						if (TextUtils.isEmpty(logoPath)) {
							logoView.setImageBitmap(null);
						} else {
							// Kept in a field because the download completes asynchronously and
							// its callback needs the view.
							mCompanyLogoView = logoView;
							getCompanyLogo(logoPath);
						}
					}	
				}
			}
		} else {
			findViewById(R.id.companyInfo).setVisibility(View.GONE);
		}
	}
	
	/**
	 * A stored solution id skips the request. Without a product id there is nothing to request
	 * with, so both cases go straight to the token step.
	 */
	private void getSolutionId(){
		if (!TextUtils.isEmpty(mSharedPrefSystem.getSolutionID())) {
			getUserToken();
			
			return;
		}
		
		if (!TextUtils.isEmpty(mProductId)) {
			API_GetSolutionId task = new API_GetSolutionId(this, mProductId, mCompanyId);
			task.setCallBack(new API_GetSolutionId.API_GetSolutionIdCallBack() {
				
				@Override
				public void handleResponse(String id, String message) {
					saveSolutionId(id, message);
				}
			});
			task.post();
		} else {
			getUserToken();
		}
	}
	
	/**
	 * Callback of the solution-id request. A non-empty id is persisted and the flow continues.
	 * Otherwise a dialog reports a connection failure when the message is null, or the server's
	 * message, and OK finishes the activity without setting a result.
	 */
	private void saveSolutionId(String id, String message){
		if (mIsDestroy) {
			return;
		}
		
		if (!TextUtils.isEmpty(id)) {
			mSharedPrefSystem.setSolutionID(id);
			
			getUserToken();
		} else {
			if (message==null) {
				// If the AppCompat builder throws, for example because the activity theme is not
				// an AppCompat theme, the same dialog is built with the framework AlertDialog. The
				// other dialogs in this class follow the same pattern.
				try {
					new AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
		    			.setTitle(" ").setMessage(R.string.error_message_connect_failed2)
					    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
					        	finish();
					        }
					    }).show();	
				} catch (Exception e) {
					new android.app.AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
	    			.setTitle(" ").setMessage(R.string.error_message_connect_failed2)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				        	finish();
				        }
				    }).show();
				}
			} else {
				String msg = getText(R.string.alert_message_solution_id_error) + "\n" + getText(R.string.error_message_server_error) + message;
				try {
					new AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
					    .setTitle(R.string.alert_title_solution_id_error).setMessage(msg)
					    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int id) {
					        	finish();
					        }
					    }).show();	
				} catch (Exception e) {
					new android.app.AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
				    							.setTitle(R.string.alert_title_solution_id_error).setMessage(msg)
				    							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				    								public void onClick(DialogInterface dialog, int which) {
				    									finish();
				    								}
				    							}).show();
				}
			}
		}
	}
	
	/**
	 * A token counts as missing when it is empty or its stored expiry is zero or less; the expiry
	 * is not compared with the current time here. That flag decides whether a failed refresh stops
	 * the flow.
	 */
	private void getUserToken(){
		String token = mSharedPrefSystem.getUserToken();
		long expireDate = mSharedPrefSystem.getUserTokenExpireDate();
		boolean tokenExpired = TextUtils.isEmpty(token) || expireDate<=0;
		
		_getUserToken(tokenExpired);
	}
	
	private void _getUserToken(final boolean blockIfFailed) {
		// One pass per configured service. Only the entry whose name equals CAMP, ignoring case,
		// moves the flow on, either through saveUserToken or, when no refresh is due, directly to
		// checkUserAccount. Other services only store a new token when one comes back.
		for (UserTokenHelper.UserTokenConfig config : UserTokenHelper.getUserTokenConfig(this).values()) {
			final String serviceName = config.ServiceName;
			String clientId = config.ClientId;
			String clientSecret = config.ClientSecret;
			String token = UserTokenHelper.getUserToken(this, serviceName);
			
			// refresh when blocking or when the token is older than 3 hours
			if ("CAMP".equalsIgnoreCase(serviceName)) {
				// 10800000 ms is 3 × 3600 × 1000. isNeedToSetCAMPCookie lets a subclass ask the
				// CAMP request to set its cookie.
				if (blockIfFailed || UserTokenHelper.isTokenElapsedTimeMoreThan(token, 10800000L)) {
					API_GetUserProfileCookieTask task = new API_GetUserProfileCookieTask(this, mCurrentUser, clientId, clientSecret, token, isNeedToSetCAMPCookie());
					task.setCallBack(new API_GetUserProfileCookieTask.API_GetUserProfileCookieTaskCallBack() {
						
						@Override
						public void handleResponse(Context context, String accessToken, int expiresInSecond, String message) {
							if (!TextUtils.isEmpty(accessToken)) {
								// The per-service token is stored before saveUserToken runs, so it
								// is saved even after the activity is destroyed.
								UserTokenHelper.setUserToken(context, serviceName, accessToken);
							}
							
							saveUserToken(accessToken, expiresInSecond, message, blockIfFailed);
						}
					});
					task.execute();	
				} else {
					checkUserAccount();
				}
			} else {
				// Same rule for the other services. Their callback neither checks mIsDestroy nor
				// continues the flow.
				if (blockIfFailed || UserTokenHelper.isTokenElapsedTimeMoreThan(token, 10800000L)) {
					API_GetUserProfileCookieTask task = new API_GetUserProfileCookieTask(this, mCurrentUser, clientId, clientSecret, token);
					task.setCallBack(new API_GetUserProfileCookieTask.API_GetUserProfileCookieTaskCallBack() {
						
						@Override
						public void handleResponse(Context context, String accessToken, int expiresInSecond, String message) {
							if (!TextUtils.isEmpty(accessToken)) {
								UserTokenHelper.setUserToken(context, serviceName, accessToken);
							}
						}
					});
					task.execute();	
				}
			}
		}
	}
	
	private void saveUserToken(String accessToken, int expiresInSecond, String message, final boolean blockIfFailed){
		if (mIsDestroy) {
			return;
		}
		
		// When the previous token was missing and the refresh returned none, the flow stops here
		// with a centred toast built from the server message or a generic connection-failure text.
		// The activity stays open. If a usable token already existed, a failed refresh is
		// tolerated and the old token is kept.
		if (blockIfFailed && TextUtils.isEmpty(accessToken)) {
			Toast toast = null;
			if (TextUtils.isEmpty(message)) {
				toast = Toast.makeText(getApplicationContext(), R.string.error_message_connect_failed2, Toast.LENGTH_LONG);
			} else {
				toast = Toast.makeText(getApplicationContext(), getText(R.string.error_message_server_error)+ message + getText(R.string.error_message_reopen_app), Toast.LENGTH_LONG);
			}
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			// Only a non-empty token overwrites the stored token and expiry; the account check
			// runs either way.
			if (!TextUtils.isEmpty(accessToken)) {
				mSharedPrefSystem.setUserToken(accessToken);
				// The product is computed in long, so long lifetimes stay exact; for example,
				// 3600 s adds 3,600,000 ms.
				mSharedPrefSystem.setUserTokenExpireDate(new Date().getTime() + expiresInSecond * 1000L);
			}
			
			checkUserAccount();
		}
	}
	
	/**
	 * Sends the user, platform, app name, installed version name and device token to the init
	 * service. The response drives every later decision on this screen.
	 */
	private void checkUserAccount() {
		String appVersionName = CommonUtilities.getAPPVersion(this);
		
		API_InitAPP task = new API_InitAPP(this, mCurrentUser, mAppPlatform, mAppName, appVersionName, mSharedPrefSystem.getDeviceToken());
		
		task.setCallBack(new API_InitAPP.API_InitAPPCallBack() {
					
			@Override
			public void handleResponse(Context context, boolean success, String message, boolean status, String passwordModifyDate, String userType, String appVersion, boolean forcedUpdate, boolean wasRegistered, boolean needResetPassword, String needResetPasswordMsg, boolean needModifyMobile, boolean passwordIsExpired, boolean needAccept, boolean allowExtendPassword, String allowExtendPasswordMsg) {
				if (mIsDestroy) {
					return;
				}
				
				if (success) {
					// The server reports the device token as unregistered, so the need-register
					// flag is set in preferences.
					if (!wasRegistered) {
						mSharedPrefSystem.setDeviceTokenNeedRegister(true);
					}
					
					mAppVersion = appVersion;
					mForcedUpdate = forcedUpdate;
					mNeedResetPassword = needResetPassword;
					mNeedResetPasswordMsg = needResetPasswordMsg;
					mPasswordIsExpired = passwordIsExpired;
					mAllowExtendPassword = allowExtendPassword;
					mAllowExtendPasswordMsg = allowExtendPasswordMsg;
					
					mAccountStatus = status;
					
					// checkPasswordModifyDate returns false when the server's modify time is newer
					// than the stored one. mPasswordChanged then becomes true and the user is sent
					// back to login.
					mPasswordChanged = !checkPasswordModifyDate(passwordModifyDate);
					
					mNeedModifyMobile = needModifyMobile;
					
					// The agreement screen comes before all other checks; its result re-enters
					// _checkUserAccount through onActivityResult.
					if (needAccept) {
						gotoAcceptAgreement();
					} else {
						_checkUserAccount(mAccountStatus, mPasswordChanged, mNeedResetPassword, mNeedResetPasswordMsg, mAllowExtendPassword, mAllowExtendPasswordMsg, mNeedModifyMobile, mPasswordIsExpired);
					}
				} else {
					// On failure only a toast is shown; the activity stays on screen without a
					// result.
					Toast toast = null;
					if (TextUtils.isEmpty(message)) {
						toast = Toast.makeText(context.getApplicationContext(), R.string.error_message_connect_failed2, Toast.LENGTH_LONG);
					} else {
						toast = Toast.makeText(context.getApplicationContext(), context.getText(R.string.error_message_server_error)+ message + context.getText(R.string.error_message_reopen_app), Toast.LENGTH_LONG);
					}
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
		task.post();
	}
	
	private void gotoAcceptAgreement() {
		Intent intent = new Intent(this, AgreementActivity.class);
		intent.putExtra("isForRegister", false);
		intent.putExtra("CurrentUser", mCurrentUser);
		startActivityForResult(intent, REQUEST_CODE_ACCEPT_AGREEMENT);
	}
	
	/**
	 * Acts on the first check that fails, in this order: inactive account, password changed,
	 * mobile number needed, reset required, password expired. Only when none applies does the flow
	 * continue. Example: with needModifyMobile and needResetPassword both true, the mobile prompt
	 * shows first; after it returns RESULT_OK the re-run reaches the reset prompt.
	 */
	private void _checkUserAccount(boolean status, boolean pwdChanged, boolean needResetPassword, String needResetPasswordMsg, boolean allowExtendPassword, String allowExtendPasswordMsg, boolean needModifyMobile, boolean pwdExpired){
		if (!status) {
			alertInvalidAccount();
		} else if (pwdChanged) {
			alertPasswordChanged();
		} else if (needModifyMobile) {
			alertNeedModifyMobile();
		} else if (needResetPassword) {
			alertNeedResetPassword(needResetPasswordMsg);
		} else if (pwdExpired) {
			// The expired case uses needResetPasswordMsg as its main message text.
			alertPasswordExpired(needResetPasswordMsg, allowExtendPassword, allowExtendPasswordMsg);
		} else {
			gotoCustomProcessOrNext();
		}
	}
	
	private void gotoCustomProcessOrNext(){
		if (!performCustomProcess()) {
			gotoNext();
		}
	}
	
	/**
	 * Hook for subclasses. Returning true skips gotoNext, and nothing in this class then finishes
	 * the activity.
	 */
	protected boolean performCustomProcess(){
		return false;
	}
	
	/**
	 * Hook for subclasses; the value is passed only to the CAMP token request.
	 */
	protected boolean isNeedToSetCAMPCookie(){
		return false;
	}
	
	/**
	 * Final step: fetches company information if none is stored, mirrors it to the shared-info
	 * file on older Android, then returns the result.
	 */
	protected void gotoNext(){
		final String loginAccount = mSharedPrefSystem.getLoginAccount();
		CompanyInformation info  = mSharedPrefSystem.getCompanyInformation();
		//如果沒有公司資訊，則更新
		if (info==null) {
			final String companyId = mSharedPrefSystem.getCompanyIDFromPreference();
			if (!TextUtils.isEmpty(companyId)) {
				// The callback stamps the login account and the current time on the fetched
				// information before saving it; a null result is dropped.
				API_GetCompanyInformation task = new API_GetCompanyInformation(this, companyId);
				task.setCallBack(new API_GetCompanyInformation.API_GetCompanyInformationCallBack() {
					
					@Override
					public void handleResponse(String message, CompanyInformation info) {
						if (info!=null) {
							info.setLoginAccount(loginAccount);
							info.setLoginDate(new Date().getTime());
						}
						
						saveCompanyInformation(info);
					}
				});
				task.get();
			}
		} 
		
		// Runs only below API 30 and only when the file is absent. It uses the info read at the
		// top of this method, so information fetched just above is not written here in this pass.
		if (Build.VERSION.SDK_INT < 30){
			// 先檢查檔案是否已經存在，如果檔案不存在，則寫入
			CAMPAppsSharedPreference camppAppsSharedPreference = new CAMPAppsSharedPreference();
			if(!camppAppsSharedPreference.isSharedInfoFileExist() && info != null){
				camppAppsSharedPreference.writeSharedInfo(info);			
			}			
		}
		
		EndProcess();
	}
	
	private void saveCompanyInformation(CompanyInformation info){
		if (info!=null) {
			mSharedPrefSystem.setCompanyInformation(info);
		}
	}
	
	/**
	 * Writes the bitmap as PNG at quality 100 to the company logo file. Write errors are printed,
	 * and the logo is then not cached.
	 */
	private void saveLogo(Bitmap bmp){
		if (bmp!=null) {
			File f = CompanyInformation.getCompanyLogoFile(this);
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fos!=null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns null when no cached logo file exists; decodeFile also yields null if the file cannot
	 * be decoded.
	 */
	private Bitmap loadLogo(){
		File f = CompanyInformation.getCompanyLogoFile(this);
		if (f.exists()) {
			return BitmapFactory.decodeFile(f.getPath());
		} else {
			return null;
		}
	}
	
	/**
	 * The result pair holds the status code in first and, inside second, the bytes in second. A
	 * null result or a null inner pair is ignored.
	 */
	private void getCompanyLogo(String url){
		DownloadFileTask2 task = new DownloadFileTask2(this);
		task.setCallBack(new DownloadFileTask2.DownloadFileTaskCallBack() {
			@Override
			public void handleResponse(Pair<Integer, Pair<String, byte[]>> result, Bundle bundle) {
				if (result!=null && result.second!=null) {
					saveCompanyLogo(result.first, result.second.second, null);
				}
			}
		});
		task.execute(url);
	}
	
	/**
	 * Only a 200 status with non-empty bytes is accepted. The bitmap is cached to file even after
	 * the activity is destroyed, but the view is touched only while it is alive.
	 */
	private void saveCompanyLogo(int sCode, byte[] logo, String message){
		if (sCode==200 && logo!=null && logo.length>0) {
			Bitmap logoImage = BitmapFactory.decodeByteArray(logo, 0, logo.length);
			if (!mIsDestroy && mCompanyLogoView!=null) {
				mCompanyLogoView.setImageBitmap(logoImage);
			}
			
			saveLogo(logoImage);
		}
	}
	
	/**
	 * Guards the final result so a destroyed activity does not set a result or call finish again.
	 */
	private void EndProcess(){
		if (mIsDestroy) {
			return;
		}
		
		finishWelcomeNew2Activity();
	}
	
	/**
	 * Successful end: the caller gets RESULT_OK plus the version and forced-update values from the
	 * init response.
	 */
	private void finishWelcomeNew2Activity(){
		Intent intent = new Intent();
		intent.putExtra("AppVersion", mAppVersion);
		intent.putExtra("ForcedUpdate", mForcedUpdate);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Turns off receiving notifications after logout and finishes with result code 1, which the
	 * starting activity can tell apart from RESULT_OK.
	 */
	private void forceLogout() {
		mSharedPrefSystem.setReceiveNotificationAfterLogout(false);
		setResult(REQUEST_CODE_CHANGE_PASSWORD);
		finish();
	} 
	
	/**
	 * Non-cancelable, so the only way out is OK, which logs out; alertPasswordChanged works the
	 * same way.
	 */
	private void alertInvalidAccount() {
		try {
			new AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
				    .setTitle(R.string.alert_title_re_login).setMessage(R.string.alert_message_invalid_account)
				    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				        	forceLogout();
				        }
				    })	    
				    .setCancelable(false)
				    .show();	
		} catch (Exception e) {
			new android.app.AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
	    				.setTitle(R.string.alert_title_re_login).setMessage(R.string.alert_message_invalid_account)
	    				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int id) {
	        					forceLogout();
	        				}
	    				})	    
	    				.setCancelable(false)
	    				.show();
		}
	}
	
	private void alertPasswordChanged() {
		try {
			new AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
			    		.setTitle(R.string.alert_title_re_login).setMessage(R.string.alert_message_password_changed)
			    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
			        		forceLogout();
			        	}
			    		})	    
			    		.setCancelable(false)
			    		.show();	
		} catch (Exception e) {
			new android.app.AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
	    				.setTitle(R.string.alert_title_re_login).setMessage(R.string.alert_message_password_changed)
	    				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int id) {
	        					forceLogout();
	        				}
	    				})	    
	    				.setCancelable(false)
	    				.show();
		}
	}
	
	/**
	 * Compares the server's password modify time, in yyyy-MM-dd HH:mm:ss form, with the stored
	 * one. It returns false only when the server time is strictly later, and then stores the new
	 * time. With no stored time (0 or less) the server time is stored and true is returned, so a
	 * first login never counts as a change. A null or unparsable string is swallowed and also
	 * returns true.
	 */
	private boolean checkPasswordModifyDate(String modifyDateStr) {
		boolean check = true;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date modifyDate = format.parse(modifyDateStr);
			
			long dateLong = mSharedPrefSystem.getCurrentUserPasswordModifyDate();
			if (dateLong>0) {
				Date storedModifyDate = new Date(dateLong);
				if (modifyDate.after(storedModifyDate)) {
					check = false;
					
					mSharedPrefSystem.setCurrentUserPasswordModifyDate(modifyDate.getTime());
				}
			} else {
				mSharedPrefSystem.setCurrentUserPasswordModifyDate(modifyDate.getTime());
			}
		} catch (Exception e) {}
		
		return check;
	}
	
	/**
	 * Stores a parsed modify time so the next checkPasswordModifyDate does not treat it as a
	 * change. Null, empty or unparsable input leaves the stored value alone.
	 */
	private void updatePasswordModifyDate(String dateStr){
		if (dateStr!=null && dateStr.length()>0) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date date = format.parse(dateStr); 
				mSharedPrefSystem.setCurrentUserPasswordModifyDate(date.getTime());
			} catch (Exception e) {}
		}
	}
	
	/**
	 * OK opens the mobile-number screen; its result comes back under
	 * REQUEST_CODE_SET_MOBILE_PHONE_NUMBER.
	 */
	private void alertNeedModifyMobile() {
		try {
			new AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.alert_title_modify_mobile).setMessage(R.string.alert_message_modify_mobile)
				    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog, int id) {
			        			Intent intent = new Intent(WelcomeNew2Activity.this, SetMobilePhoneNumberActivity.class);
			        			intent.putExtra("CurrentUser", mCurrentUser);
			        			startActivityForResult(intent, REQUEST_CODE_SET_MOBILE_PHONE_NUMBER);
			        		}
				    	})	    
				    	.setCancelable(false)
				    	.show();
		} catch (Exception e) {
			new android.app.AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.alert_title_modify_mobile).setMessage(R.string.alert_message_modify_mobile)
		    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				Intent intent = new Intent(WelcomeNew2Activity.this, SetMobilePhoneNumberActivity.class);
	        				intent.putExtra("CurrentUser", mCurrentUser);
	        				startActivityForResult(intent, REQUEST_CODE_SET_MOBILE_PHONE_NUMBER);
	        			}
		    		})	    
		    		.setCancelable(false)
		    		.show();
		}
	}
	
	/**
	 * pwdRule is the server message shown as the dialog body. OK leads to the change-password
	 * screen, and every result of that screen logs out.
	 */
	private void alertNeedResetPassword(String pwdRule) {
		try {
			new AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
			 			.setTitle(R.string.alert_title_change_password).setMessage(pwdRule)
	    					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        					public void onClick(DialogInterface dialog, int id) {
	        						Intent intent = new Intent(WelcomeNew2Activity.this, ChangePasswordActivity.class);
	        						intent.putExtra("CurrentUser", mCurrentUser);
	        		    			startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
	        					}
	    					})	    
	    					.setCancelable(false)
	    					.show();
		} catch (Exception e) {
			new android.app.AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.alert_title_change_password).setMessage(pwdRule)
			    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int id) {
		        				Intent intent = new Intent(WelcomeNew2Activity.this, ChangePasswordActivity.class);
		        				intent.putExtra("CurrentUser", mCurrentUser);
		        				startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
		        			}
			    		})	    
			    		.setCancelable(false)
			    		.show();
		}
	}
	
	/**
	 * With extension allowed, the two server messages are joined by a newline and the user may
	 * change or extend the password. Otherwise the only button leads to change-password.
	 */
	private void alertPasswordExpired(String msg, boolean allowExtendPassword, String allowExtendPasswordMsg) {
		if (allowExtendPassword) {
			String message = msg + "\n" + allowExtendPasswordMsg;
			try {
				// This two-button dialog does not call setCancelable(false), so back or an outside
				// tap closes it and neither action runs.
				new AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
			 				.setTitle(R.string.alert_title_change_password).setMessage(message)
			 				.setPositiveButton(R.string.change_password, new DialogInterface.OnClickListener() {
	        					public void onClick(DialogInterface dialog, int id) {
	        						Intent intent = new Intent(WelcomeNew2Activity.this, ChangePasswordActivity.class);
	        						intent.putExtra("CurrentUser", mCurrentUser);
	        		    			startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
	        					}
	    					})
	    					.setNegativeButton(R.string.extend_password,new DialogInterface.OnClickListener() {
		    					
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						extendPassword();
		    					}
	    					})
	    					.show();
			} catch (Exception e) {
				new android.app.AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
		 				.setTitle(R.string.alert_title_change_password).setMessage(message)
		 				.setPositiveButton(R.string.change_password, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						Intent intent = new Intent(WelcomeNew2Activity.this, ChangePasswordActivity.class);
        						intent.putExtra("CurrentUser", mCurrentUser);
        		    			startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
        					}
    					})
    					.setNegativeButton(R.string.extend_password,new DialogInterface.OnClickListener() {
	    					
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    						extendPassword();
	    					}
    					})
    					.show();
			}
		} else {
			try {
				new AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
						 .setTitle(R.string.alert_title_change_password).setMessage(msg)
						 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int id) {
		        					Intent intent = new Intent(WelcomeNew2Activity.this, ChangePasswordActivity.class);
		        					intent.putExtra("CurrentUser", mCurrentUser);
		        		    		startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
		        				}
							})	    
						.setCancelable(false)
						.show();
			} catch (Exception e) {
				new android.app.AlertDialog.Builder(WelcomeNew2Activity.this).setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.alert_title_change_password).setMessage(msg)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int id) {
		        				Intent intent = new Intent(WelcomeNew2Activity.this, ChangePasswordActivity.class);
		        				intent.putExtra("CurrentUser", mCurrentUser);
		        		   		startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
		        			}
						})	    
						.setCancelable(false)
						.show();
			}
		}
	}
	
	/**
	 * Asks the server to extend the expired password for the current user. On success the returned
	 * modify time is stored first, so the re-run checks do not see a password change; OK then
	 * clears the expired flag and re-runs the checks. On failure the OK button has no listener, so
	 * the screen stays where it is.
	 */
	private void extendPassword() {
		API_ExtendExpired task = new API_ExtendExpired(this, mCurrentUser, true);
		task.setCallBack(new API_ExtendExpired.API_ExtendExpiredCallBack() {
			
			@Override
			public void handleResponse(boolean isExtend, String modifyDate, String message) {
				if  (isExtend) {
					updatePasswordModifyDate(modifyDate);
					try {
						new AlertDialog.Builder(WelcomeNew2Activity.this).setMessage(R.string.extend_password_success)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int id) {
		        					mPasswordIsExpired = false;
		        					_checkUserAccount(mAccountStatus, mPasswordChanged, mNeedResetPassword, mNeedResetPasswordMsg, mAllowExtendPassword, mAllowExtendPasswordMsg, mNeedModifyMobile, mPasswordIsExpired);
		        				}
							})
							.show();
					} catch (Exception e) {
						new android.app.AlertDialog.Builder(WelcomeNew2Activity.this).setMessage(R.string.extend_password_success)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int id) {
		        					mPasswordIsExpired = false;
		        					_checkUserAccount(mAccountStatus, mPasswordChanged, mNeedResetPassword, mNeedResetPasswordMsg, mAllowExtendPassword, mAllowExtendPasswordMsg, mNeedModifyMobile, mPasswordIsExpired);
		        				}
							})
							.show();
					}
				} else {
					try {
						new AlertDialog.Builder(WelcomeNew2Activity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.extend_password_failed).setMessage(message + getString(R.string.error_message_reopen_app))
							.setPositiveButton(R.string.ok, null).show();
					} catch (Exception e) {
						new android.app.AlertDialog.Builder(WelcomeNew2Activity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.extend_password_failed).setMessage(message + getString(R.string.error_message_reopen_app))
							.setPositiveButton(R.string.ok, null).show();
					}
				}
			}
		});
		
		// Passes true to isShowErrorMessage before the request is posted.
		task.isShowErrorMessage(true);
		task.post();
	}
	
	
}
