/*
 * Resets a user's multi-factor setup using a verification code. On creation it asks
 * API_SendCAMPVerifyCode to send a code for the user id from the intent, then shows where the code
 * went. Each send response starts a 100-second countdown that keeps the resend link disabled.
 * Submitting a non-empty code calls API_ResetUserMFAConfig; on success the screen sets RESULT_OK
 * and closes once the info dialog is dismissed. One progressDialog field covers whichever request
 * is running, and onDestroy cancels the timer.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.syriza.cmp.restapi.login.API_ResetUserMFAConfig;
import com.syriza.cmp.restapi.login.API_SendCAMPVerifyCode;

public class ResetUserMFAActivity extends Activity {
    private TextView mDescription;
    private TextView mResendHint;
    private TextView mResend;
    private EditText mCode;
    private Button mSubmitButton;

    private String mUserId;

    private Dialog progressDialog;

    private CountDownTimer mResendTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_user_mfa);

        // Passed unchanged to both API requests; it is null when the intent lacks the extra.
        mUserId = getIntent().getStringExtra("UserId");

        mDescription = (TextView) findViewById(R.id.description);
        mResendHint = (TextView) findViewById(R.id.resend_hint);
        mResend = (TextView) findViewById(R.id.resend);
        mCode = (EditText) findViewById(R.id.code);
        mSubmitButton = (Button) findViewById(R.id.submit);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });
        mResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });

        // The first code is requested as soon as the screen opens, without waiting for a tap.
        send();
    }

    /**
     * Shows the full 100 seconds and disables the link before counting. Any running timer is
     * cancelled first, so only one timer updates the label.
     */
    private void startResendCountDownTimer() {
        mResend.setText(String.format(getString(R.string.resend_countdown), 100));
        mResend.setEnabled(false);

        if (mResendTimer != null) {
            mResendTimer.cancel();
        }
        // 100000 ms in total, ticking every 1000 ms; integer division shows whole seconds left, so
        // 57400 ms displays 57.
        mResendTimer = new CountDownTimer(100000, 1000) {

            public void onTick(long millisUntilFinished) {
                mResend.setText(String.format(getString(R.string.resend_countdown), (millisUntilFinished / 1000)));
            }

            // When the countdown ends, the link gets its underlined resend text back and can be
            // tapped again.
            public void onFinish() {
                mResend.setText(R.string.resend_underline);
                mResend.setEnabled(true);
            }
        }.start();
    }

    /**
     * Used both for the first send from onCreate and for each resend tap; each call shows a new
     * progress dialog.
     */
    private void send() {

        progressDialog = QProgressDialog.show(this);

        API_SendCAMPVerifyCode querier = new API_SendCAMPVerifyCode(this, mUserId);
        querier.setCallBack(new API_SendCAMPVerifyCode.API_SendCAMPVerifyCodeCallBack() {
            @Override
            public void handleResponse(boolean success, String errorMessage, String type, String email, String mobile) {

                dismissProgressDialog();
                // The countdown restarts on every response, success or failure, so a failed send
                // still keeps resend disabled for 100 seconds.
                startResendCountDownTimer();

                if (success) {
                    // The delivery type is matched case-insensitively. The code field is emptied
                    // so a code typed for an earlier send is not resubmitted, and a type other
                    // than SMS or Email is shown as a send failure.
                    if ("SMS".equalsIgnoreCase(type)) {
                        mDescription.setText(getString(R.string.verify_sms_code_hint) + mobile);
                        mResendHint.setText(R.string.didnot_receive_sms);
                        mCode.setText("");
                    } else if ("Email".equalsIgnoreCase(type)) {
                        mDescription.setText(getString(R.string.verify_email_code_hint) + email);
                        mResendHint.setText(R.string.didnot_receive_email);
                        mCode.setText("");
                    } else {
                        mDescription.setText(R.string.send_failed);
                        Toast toast = Toast.makeText(ResetUserMFAActivity.this, R.string.send_failed, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    mDescription.setText(R.string.send_failed);
                    // The server's message, when present, is appended after a comma to the failure
                    // text.
                    if(errorMessage != null && !errorMessage.isEmpty()) {
                        Toast toast = Toast.makeText(ResetUserMFAActivity.this, getString(R.string.send_failed) + ", " + errorMessage, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(ResetUserMFAActivity.this, R.string.send_failed, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        });
        querier.isShowErrorMessage(true);
        querier.post();
    }

    /**
     * The code is not trimmed; a lone space passes this emptiness check.
     */
    private void attemptSubmit() {
        mCode.setError(null);

        String code = mCode.getText().toString();

        View focusView = null;
        boolean cancel = false;

        if (TextUtils.isEmpty(code)) {
            mCode.setError(getString(R.string.error_field_required));
            focusView = mCode;
            cancel = true;
        }

        if(cancel)
            focusView.requestFocus();
        else
            submit(code);
    }

    private void submit(String code) {

        progressDialog = QProgressDialog.show(this);

        API_ResetUserMFAConfig querier = new API_ResetUserMFAConfig(this, mUserId, code);
        querier.setCallBack(new API_ResetUserMFAConfig.API_ResetUserMFAConfigCallBack() {
            @Override
            public void handleResponse(boolean success, String message) {

                dismissProgressDialog();

                if(success)
                    resetUserMFAConfigSuccessfully();
                else {
                    // TextUtils.isEmpty treats both null and "" as empty, giving a title-only
                    // dialog; otherwise the server message is shown as well.
                    if(TextUtils.isEmpty(message)) {
                        new AlertDialog.Builder(ResetUserMFAActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.activate_failed)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    } else {
                        new AlertDialog.Builder(ResetUserMFAActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.activate_failed)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
            }
        });
        querier.isShowErrorMessage(true);
        querier.post();
    }

    private void resetUserMFAConfigSuccessfully() {
        // The result is set before the dialog opens, so it is already in place when finish runs.
        setResult(RESULT_OK);
        // finish runs from the dismiss listener, so the screen closes however the dialog is
        // dismissed, not only through OK.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.activate_success)
                .setMessage(R.string.mfaotp_reset_success)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops further ticks from writing to mResend after the activity is
        // destroyed.
        if (mResendTimer != null) {
            mResendTimer.cancel();
            mResendTimer = null;
        }
        super.onDestroy();
    }

    private void dismissProgressDialog() {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
