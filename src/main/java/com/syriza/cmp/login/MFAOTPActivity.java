/*
 * Collects a one-time MFA code and exchanges it, with the caller's token, for the user profile,
 * then returns the outcome to the caller. In setup mode it fetches and shows a secret key; with
 * SetMFAOTP it hides the key and offers a reset through ResetUserMFAActivity. Results are
 * RESULT_OK with the profile extras, 1 for a locked account, 2 after a successful reset and 3 for
 * an expired token. An optional skip button shows a server notice, then submits a null code.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syriza.cmp.R;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.restapi.login.API_GetItems;
import com.syriza.cmp.restapi.login.API_GetMFAKeyTask;
import com.syriza.cmp.restapi.login.API_GetUserProfileTask;

import java.util.ArrayList;

public class MFAOTPActivity extends Activity {
	private static final int REQUEST_CODE_RESET_MFA = 100;

	private Button mSubmitButton;
	private String mUserId;
	private String mAccount;
	private String mClientId;
	private String mClientSecret;
	private String mToken;
	private EditText mCode;
	private TextView mTV_SecretKey;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mfaotp);

		mAccount = getIntent().getStringExtra("Account");
		mUserId = getIntent().getStringExtra("UserId");
		mClientId = getIntent().getStringExtra("ClientId");
		mClientSecret = getIntent().getStringExtra("ClientSecret");
		mToken = getIntent().getStringExtra("Token");
		// SetMFAOTP picks the reset layout over the secret-key layout.
		boolean setMFAOTP = getIntent().getBooleanExtra("SetMFAOTP", false);
		boolean skipMFAOTP = getIntent().getBooleanExtra("SkipMFAOTP", false);
		boolean enableSkipMFAOTP = getResources().getBoolean(R.bool.enable_skip_login_mfa);

		TextView tv_Description = (TextView) findViewById(R.id.description);
		TextView tv_ManualLink = (TextView) findViewById(R.id.manual_link);
		TextView tv_SecretKey = (TextView) findViewById(R.id.secret_key);
		mTV_SecretKey = (TextView) findViewById(R.id.secret_key_content);
		TextView tv_Reset = (TextView) findViewById(R.id.reset);
		mCode = (EditText) findViewById(R.id.code);

		mSubmitButton = (Button) findViewById(R.id.submit);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptSubmit();
			}
		});

		Button skipButton = (Button) findViewById(R.id.skip);
		// The skip button needs both the intent extra and the resource flag.
		if (skipMFAOTP && enableSkipMFAOTP) {
			skipButton.setVisibility(View.VISIBLE);
			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmSkipMFAOTP();
				}
			});
		} else {
			skipButton.setVisibility(View.GONE);
		}

		if (setMFAOTP) {
			tv_Description.setVisibility(View.GONE);
			tv_ManualLink.setVisibility(View.GONE);
			tv_SecretKey.setVisibility(View.GONE);
			mTV_SecretKey.setVisibility(View.GONE);
			tv_Reset.setVisibility(View.VISIBLE);
			tv_Reset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmReset();
				}
			});
		} else {
			tv_Description.setVisibility(View.VISIBLE);
			tv_ManualLink.setVisibility(View.VISIBLE);
			// Lets links inside the manual text respond to taps.
			tv_ManualLink.setMovementMethod(LinkMovementMethod.getInstance());
			tv_SecretKey.setVisibility(View.VISIBLE);
			mTV_SecretKey.setVisibility(View.VISIBLE);
			tv_Reset.setVisibility(View.GONE);
			// The secret key is fetched only in setup mode.
			getSecretKey();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_RESET_MFA) {
			// Any other reset result leaves the user on this screen.
			if (resultCode == RESULT_OK) {
				resetUserMFASuccessfully();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void getSecretKey() {
		progressDialog = QProgressDialog.show(this);
		API_GetMFAKeyTask fetchTask = new API_GetMFAKeyTask(this, mClientId, mClientSecret, mToken);
		fetchTask.setCallBack(new API_GetMFAKeyTask.API_GetMFAKeyTaskCallBack() {
			@Override
			public void handleResponse(Context context, String httpUrlResponse, String error) {
				dismissProgressDialog();
				// A null or empty response shows an error text; any other response is shown
				// exactly as received.
				if (httpUrlResponse == null || httpUrlResponse.isEmpty()) {
					mTV_SecretKey.setText(R.string.mfaotp_secretkey_error);
				} else {
					mTV_SecretKey.setText(httpUrlResponse);
				}
			}
		});
		fetchTask.execute(new String[0]);
	}

	private void confirmReset() {
		new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.mfaotp_reset_confirm)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								resetMFA();
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void resetMFA() {
		Intent intent = new Intent(this, ResetUserMFAActivity.class);
		intent.putExtra("UserId", mUserId);
		startActivityForResult(intent, REQUEST_CODE_RESET_MFA);
	}

	private void attemptSubmit() {
		mCode.setError(null);

		View focusView = null;
		boolean cancel = false;

		String code = mCode.getText().toString();
		// The only check is that the field is not empty; on failure focus moves to the field and
		// nothing is sent.
		if (TextUtils.isEmpty(code)) {
			mCode.setError(getString(R.string.error_field_required));
			focusView = mCode;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			submit(code);
		}
	}

	private void submit(final String otpCode) {
		// otpCode is null when this is reached from the skip dialog.
		progressDialog = QProgressDialog.show(this);
		API_GetUserProfileTask getUserProfileTask =
				new API_GetUserProfileTask(MFAOTPActivity.this, mAccount, mToken, otpCode, mClientId, mClientSecret, true);
		getUserProfileTask.setCallBack(new API_GetUserProfileTask.GetUserProfileTaskCallBack() {
			@Override
			public void handleResponse(Context context, String token, int expires_in, String currentUser, String companyID, String chineseName, String englishName, String email, String error_description, String loginAccount) {
				dismissProgressDialog();
				// Success needs a token, a user and a company id; a missing one is treated as
				// failure even without an error text.
				if (TextUtils.isEmpty(token) || TextUtils.isEmpty(currentUser) || TextUtils.isEmpty(companyID)) {
					if (TextUtils.isEmpty(error_description)) {
						new AlertDialog.Builder(MFAOTPActivity.this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.login_failed)
								.setPositiveButton(R.string.ok, null)
								.show();
					} else if ("Account locked. account_locked".equalsIgnoreCase(error_description)) {
						// Needs an exact, case-insensitive match of the whole description, and it
						// is checked before token expiry.
						accountLocked();
					} else if (UserTokenHelper.isTokenRemainingTimeLessThan(mToken, 0L)) {
						// Tests the token this screen was given, not the empty one from the
						// response; a remaining time below zero means it has already expired.
						tokenExpired();
					} else {
						new AlertDialog.Builder(MFAOTPActivity.this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(R.string.login_failed)
								.setMessage(R.string.activate_failed)
								.setPositiveButton(R.string.ok, null)
								.show();
					}
				} else {
					loginSuccessfully(otpCode, token, expires_in, currentUser, companyID, chineseName, englishName, email, error_description, loginAccount);
				}
			}
		});
		getUserProfileTask.execute(new String[0]);
	}

	private void confirmSkipMFAOTP () {
		progressDialog = QProgressDialog.show(MFAOTPActivity.this);

		API_GetItems itemsTask = new API_GetItems(this, API_GetItems.ItemName.MFANoticeMsg);
		itemsTask.setCallBack(new API_GetItems.API_GetItemsCallBack() {
			@Override
			public void handleResponse(ArrayList<API_GetItems.Item> items) {
				dismissProgressDialog();
				// With a null or empty item list only the progress dialog closes and nothing is
				// submitted.
				if ( items != null && items.size() > 0 ) {
					new AlertDialog.Builder(MFAOTPActivity.this)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.reminder)
							.setMessage(items.get(0).ItemText)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Submitting a null code is how the skip is carried
											// out.
											submit(null);
										}
									})
							.show();
				}
			}
		});
		itemsTask.isShowErrorMessage(true);
		itemsTask.post();
	}

	private void loginSuccessfully(String otpCode, String token, int expiresIn, String currentUser, String companyID, String chineseName, String englishName, String email, String errorDescription, String loginAccount) {
		// Everything the profile call returned is passed back, including the OTP used.
		Intent intent = new Intent();
		intent.putExtra("otpCode", otpCode);
		intent.putExtra("token", token);
		intent.putExtra("expires_in", expiresIn);
		intent.putExtra("currentUser", currentUser);
		intent.putExtra("companyID", companyID);
		intent.putExtra("chineseName", chineseName);
		intent.putExtra("englishName", englishName);
		intent.putExtra("email", email);
		intent.putExtra("error_description", errorDescription);
		intent.putExtra("loginAccount", loginAccount);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void accountLocked() {
		// The result is set before the dialog, and finish runs on any dismissal, so the caller
		// always gets code 1.
		setResult(1);
		new AlertDialog.Builder(this )
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle( R.string.login_failed )
				.setMessage( R.string.mfaotp_account_locked)
				.setPositiveButton( R.string.ok, null)
				.setOnDismissListener(dialog -> finish() )
				.show();
	}

	private void tokenExpired() {
		// Same pattern as the locked case, ending with result 3.
		setResult(3);
		new AlertDialog.Builder(this )
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle( R.string.login_failed )
				.setMessage( R.string.mfaotp_token_expired)
				.setPositiveButton( R.string.ok, null)
				.setOnDismissListener(dialog -> finish() )
				.show();
	}

	private void resetUserMFASuccessfully() {
		// Tells the caller the MFA reset finished so it can handle the new state.
		setResult(2);
		finish();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
