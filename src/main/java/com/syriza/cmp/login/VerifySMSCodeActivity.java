/*
 * Lets the user type the SMS code for a password reset and, once the server accepts it, opens
 * ChangePasswordActivity with the verification token and code, then finishes. The account, token
 * and mobile number come from the launching intent. A resend link stays disabled for a 100-second
 * countdown that starts in onCreate and restarts after every resend reply. A successful SMS resend
 * replaces the stored token and mobile number used by later submits. Both requests share
 * progressDialog, which dismissProgressDialog clears, and onDestroy cancels the countdown.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syriza.cmp.R;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.restapi.login.API_ForgetPW;
import com.syriza.cmp.restapi.login.API_VerifySMSCode;

public class VerifySMSCodeActivity extends Activity {
	private String mAccount;
	/**
	 * Token sent together with the typed code; a successful SMS resend replaces it, so submit
	 * always uses the newest one.
	 */
	private String mVerifyCode;
	private String mMobile;
	private TextView mDescription;
	private TextView mResend;
	private EditText mCode;
	private Button mSubmitButton;
	private Dialog progressDialog;
	private CountDownTimer mResendTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verifysmscode);
		
		mAccount = getIntent().getStringExtra("account");
		mVerifyCode = getIntent().getStringExtra("verifyCode");
		mMobile = getIntent().getStringExtra("mobile");
		
		mDescription = findViewById(R.id.description);
		mResend = findViewById(R.id.resend);
		mCode = findViewById(R.id.code);
		
		mSubmitButton = findViewById(R.id.submit);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptSubmit();
			}
		});
		mResend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resendSMS();
			}
		});

		mDescription.setText(getString(R.string.verify_sms_code_hint) + mMobile);
    	startResendCountDownTimer();
	}

	private void startResendCountDownTimer() {
		// The timer runs 100 × 1000 ms and ticks every 1000 ms; onTick divides the remaining
		// milliseconds by 1000 with truncation, so 99,400 ms left shows as 99.
		int sec = 100;
        mResend.setText(String.format(getString(R.string.resend_countdown), sec));
        // The link stays disabled until onFinish enables it again, so a resend cannot start while
        // the countdown is running.
        mResend.setEnabled(false);
        mResendTimer = new CountDownTimer(sec*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mResend.setText(String.format(getString(R.string.resend_countdown), millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                mResend.setText(R.string.resend_underline);
                mResend.setEnabled(true);
            }
        }.start();
	}
	
	private void resendSMS() {
        progressDialog = QProgressDialog.show(this);
    	// Repeats the forgot-password request for the stored account so that the server sends a
    	// new code.
    	API_ForgetPW forgetPW = new API_ForgetPW(this, mAccount, null, false);
    	forgetPW.setCallBack(new API_ForgetPW.API_ForgetPWCallBack() {
			@Override
			public void handleResponse(boolean success, String verifyType, String verifyCode, String mobile, String email, String message) {
				dismissProgressDialog();
				// The countdown restarts whatever the outcome, so a failed resend also waits the
				// full 100 seconds.
				startResendCountDownTimer();
				if (success) {
					// Only an SMS verify type updates the token and mobile number. Any other type,
					// even with success, is reported as a failed send and keeps the old values.
					if ("SMS".equalsIgnoreCase(verifyType)) {
						mVerifyCode = verifyCode;
						mMobile = mobile;
	            		mDescription.setText(getString(R.string.verify_sms_code_hint) + mMobile);

	            		Toast toast = Toast.makeText(VerifySMSCodeActivity.this, R.string.send_success, Toast.LENGTH_SHORT);
	            		toast.setGravity(Gravity.CENTER, 0, 0);
	            		toast.show();
	            	}
					else {
						Toast toast = Toast.makeText(VerifySMSCodeActivity.this, R.string.send_failed, Toast.LENGTH_LONG);
	            		toast.setGravity(Gravity.CENTER, 0, 0);
	            		toast.show();
					}
				}
				else {
					// A non-empty server message is appended after a comma. Otherwise only the
					// generic failure text is shown.
					if (message != null && message.length() > 0) {
						Toast toast = Toast.makeText(VerifySMSCodeActivity.this, getString(R.string.send_failed) + ", " + message, Toast.LENGTH_LONG);
	            		toast.setGravity(Gravity.CENTER, 0, 0);
	            		toast.show();
					}
					else {
						Toast toast = Toast.makeText(VerifySMSCodeActivity.this, R.string.send_failed, Toast.LENGTH_LONG);
	            		toast.setGravity(Gravity.CENTER, 0, 0);
	            		toast.show();
					}
				}
			}
		});
		forgetPW.isShowErrorMessage(true);
		forgetPW.post();
	}
	
/**
 * The only check is that the field is non-empty. On an empty field the error is shown on it and
 * focus moves there, and no request is sent.
 */
private void attemptSubmit() {
    	
        // Reset errors.
        mCode.setError(null);

        
        // Store values at the time of the submit attempt.
        String code = mCode.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid codes.
        if (TextUtils.isEmpty(code)) {
        	mCode.setError(getString(R.string.error_field_required));
        	focusView = mCode;
            cancel = true;
        }

        
        if (cancel) {
        	// There was an error;
            focusView.requestFocus();
        } else {
            // Show a progress indicator and submit
        	submit(code);
        }
    }
	
	private void submit(final String code) {
        progressDialog = QProgressDialog.show(this);
		// Sends the current mVerifyCode, which may have been replaced by a resend since onCreate.
		API_VerifySMSCode verifySMSCode = new API_VerifySMSCode(this, mVerifyCode, code);
		verifySMSCode.setCallBack(new API_VerifySMSCode.API_VerifySMSCodeCallBack() {
			@Override
			public void handleResponse(boolean success, String message) {
				dismissProgressDialog();
				if (success) {
					gotoResetPassword(mVerifyCode, code);
				}
				else {
					// On rejection the server message appears in a dialog and the screen stays
					// open, so the user can correct the code and submit again.
					AlertDialog.Builder builder = new AlertDialog.Builder(VerifySMSCodeActivity.this);
		    		builder.setIcon(android.R.drawable.ic_dialog_info);
		    		builder.setTitle(R.string.activate_failed);
		    		builder.setMessage(message);
		    		builder.setPositiveButton(R.string.ok, null).show();
				}
			}
		});
		verifySMSCode.isShowErrorMessage(true);
		verifySMSCode.post();
	}

	private void gotoResetPassword(String verifyCode, String code) {
    	Intent intent = new Intent(this, ChangePasswordActivity.class);
    	intent.putExtra("verifyCode", verifyCode);
    	intent.putExtra("code", code);
    	intent.putExtra("IsResetPassword", true);
    	this.startActivity(intent);
    	// Finishing removes this screen, so Back from the password screen does not return to code
    	// entry.
    	finish();
    }

	/**
	 * Dismiss the ProgressDialog if exists
	 */
	private void dismissProgressDialog() {
		// Setting the field to null after dismissing makes later calls do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
	        progressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops onTick and onFinish from updating the link after the activity is
		// destroyed.
		if (mResendTimer != null) {
			mResendTimer.cancel();
			mResendTimer = null;
		}
		super.onDestroy();
	}
}
