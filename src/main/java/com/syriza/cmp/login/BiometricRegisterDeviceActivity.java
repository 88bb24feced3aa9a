/*
 * Verifies a code sent to the user by SMS or email so this device can be registered. Its settings,
 * including NoticeType, which picks the wording, come from intent extras. Resend asks
 * API_RegisterUserDevice for a new code using register type 1, then takes the channel and contact
 * details from the response. Submit sends the device id and the entered code as register type 2.
 * On success it returns the server's device id to the caller with RESULT_OK. A 100-second
 * countdown keeps the resend link disabled; it starts in onCreate and restarts after every resend
 * response. Both requests share a single progress dialog field.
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
import com.syriza.cmp.restapi.login.API_RegisterUserDevice;

public class BiometricRegisterDeviceActivity extends Activity {

    private String mCurrentUser;
    private String mDeviceUId;
    private String mNoticeType;
    private String mEmail;
    private String mMobile;
    private String mAppName;
    private String mAppPlatform;

    private TextView mDescription;
    private TextView mResendHint;
    private TextView mResend;
    private EditText mCode;
    private Button mSubmitButton;

    private Dialog progressDialog;

    private CountDownTimer mResendTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_biometric_register_device);

        mCurrentUser = getIntent().getStringExtra("CurrentUser");
        mDeviceUId = getIntent().getStringExtra("DeviceUId");
        mNoticeType = getIntent().getStringExtra("NoticeType");
        mEmail = getIntent().getStringExtra("Email");
        mMobile = getIntent().getStringExtra("Mobile");
        mAppName = getIntent().getStringExtra("AppName");
        mAppPlatform = getIntent().getStringExtra("AppPlatform");

        mDescription = findViewById(R.id.description);
        mResendHint = findViewById(R.id.resend_hint);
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
                resend();
            }
        });

        // A NoticeType other than SMS or Email leaves the description and hint as the layout set
        // them.
        if ("SMS".equalsIgnoreCase(mNoticeType)) {
            mDescription.setText(getString(R.string.verify_sms_code_hint) + mMobile);
            mResendHint.setText(R.string.didnot_receive_sms);
        } else if ("Email".equalsIgnoreCase(mNoticeType)) {
            mDescription.setText(getString(R.string.verify_email_code_hint) + mEmail);
            mResendHint.setText(R.string.didnot_receive_email);
        }
        startResendCountDownTimer();
    }

    private void startResendCountDownTimer() {
        // Shows 100 at once, before the first tick arrives.
        mResend.setText(String.format(getString(R.string.resend_countdown), 100));
        mResend.setEnabled(false);
        // Cancels any running timer first, so two timers never write to the resend link at the
        // same time.
        if (mResendTimer != null) {
            mResendTimer.cancel();
        }
        // Runs for 100000 ms with a tick every 1000 ms. Integer division turns 99500 ms left into
        // 99, and onFinish swaps in the underlined resend text and enables the link again.
        mResendTimer = new CountDownTimer(100000, 1000) {

            public void onTick(long millisUntilFinished) {
                mResend.setText(String.format(getString(R.string.resend_countdown), millisUntilFinished / 1000));
            }

            public void onFinish() {
                mResend.setText(R.string.resend_underline);
                mResend.setEnabled(true);
            }
        }.start();
    }

    private void resend() {
        progressDialog = QProgressDialog.show(this);

        // A type 1 request sends no device id or code; it only asks for a new code to be sent.
        API_RegisterUserDevice task = new API_RegisterUserDevice(this, mCurrentUser,
                1, mAppName, mAppPlatform);

        task.setCallBack(new API_RegisterUserDevice.API_RegisterUserDeviceRegisterType1CallBack() {
            public void handleResponse(boolean success, String error, String noticeType, String email, String mobile) {
                dismissProgressDialog();

                // The countdown restarts whether or not the resend succeeded.
                startResendCountDownTimer();

                if (success) {

                    // The response's channel can differ from the original one, so the stored
                    // contact and the texts are replaced, and any code already typed is cleared.
                    if ("SMS".equalsIgnoreCase(noticeType)) {
                        mMobile = mobile;

                        mDescription.setText(getString(R.string.verify_sms_code_hint) + mMobile);
                        mResendHint.setText(R.string.didnot_receive_sms);
                        mCode.setText("");

                        Toast toast = Toast.makeText(BiometricRegisterDeviceActivity.this, R.string.send_success, + Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if ("Email".equalsIgnoreCase(noticeType)) {
                        mEmail = email;

                        mDescription.setText(getString(R.string.verify_email_code_hint) + mEmail);
                        mResendHint.setText(R.string.didnot_receive_email);
                        mCode.setText("");

                        Toast toast = Toast.makeText(BiometricRegisterDeviceActivity.this, R.string.send_success, + Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(BiometricRegisterDeviceActivity.this, R.string.send_failed, + Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                } else {

                    // A null or empty error gives the generic text; otherwise the error follows it
                    // after a comma.
                    if (error == null || error.isEmpty()) {

                        Toast toast = Toast.makeText(BiometricRegisterDeviceActivity.this, R.string.send_failed, + Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {

                        Toast toast = Toast.makeText(BiometricRegisterDeviceActivity.this, getString(R.string.send_failed) + ", " +
                                error, + Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        });

        task.isShowErrorMessage(true);
        task.post();
    }

    /**
     * The only local check is that the code is not empty; the server judges whether it is valid.
     */
    private void attemptSubmit() {
        // Reset errors.
        mCode.setError(null);

        // Store the entered code at the time of the submit attempt.
        String code = mCode.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a code was entered.
        if (TextUtils.isEmpty(code)) {
            mCode.setError(getString(R.string.error_field_required));
            focusView = mCode;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt activate and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            submit(code);
        }
    }

    private void submit(String code) {
        progressDialog = QProgressDialog.show(this);

        // A type 2 request carries the device id from the extras together with the entered code.
        API_RegisterUserDevice task = new API_RegisterUserDevice(this, mCurrentUser,
                2, mDeviceUId, code, mAppName, mAppPlatform);

        task.setCallBack(new API_RegisterUserDevice.API_RegisterUserDeviceRegisterType2CallBack() {
            public void handleResponse(boolean success, String error, String deviceUId) {
                dismissProgressDialog();

                if (success) {
                    registerDeviceSuccessfully(deviceUId);
                } else {
                    // On failure a dialog is shown and the activity stays open so the user can
                    // enter the code again or resend.
                    if (TextUtils.isEmpty(error)) {
                        new AlertDialog.Builder(BiometricRegisterDeviceActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.activate_failed)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    } else {
                        new AlertDialog.Builder(BiometricRegisterDeviceActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.activate_failed)
                                .setMessage(error)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
            }
        });

        task.isShowErrorMessage(true);
        task.post();
    }

    private void registerDeviceSuccessfully(String deviceUId) {

        // A fresh intent is used, so DeviceUId, the value the server returned, is the only extra
        // the caller receives.
        Intent intent = new Intent();
        intent.putExtra("DeviceUId", deviceUId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops ticks from updating the resend view after the activity is
        // destroyed.
        if (mResendTimer != null) {
            mResendTimer.cancel();
            mResendTimer = null;
        }
        super.onDestroy();
    }

    /**
     * The null check and reset make a second call do nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
