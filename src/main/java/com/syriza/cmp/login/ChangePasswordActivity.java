/*
 * Lets a user set a new password, either as an ordinary change that needs the current password or,
 * when the launching intent sets IsResetPassword, as the last step of a reset that sends a
 * verification code pair instead. onCreate reads the intent extras and wires three show/hide
 * toggles and the submit button. In reset mode it also hides the old-password row, and in both
 * modes it then fetches the password-rule text shown above the form. attemptSubmit checks the
 * three fields locally and, only if all pass, posts either API_VerifyResetPassword or
 * API_UpdatePassword. The rule request and the submit request share the progressDialog field,
 * which dismissProgressDialog closes and clears.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syriza.cmp.R;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.restapi.login.API_GetItems;
import com.syriza.cmp.restapi.login.API_UpdatePassword;
import com.syriza.cmp.restapi.login.API_VerifyResetPassword;

import java.util.ArrayList;

public class ChangePasswordActivity extends Activity {

    /**
     * Account name from the CurrentUser extra; it is sent only with the ordinary update, never in
     * reset mode.
     */
    private String mCurrentUser;
    /**
     * Set once in onCreate and never changed; it decides which fields are shown, which checks run
     * and which API is posted.
     */
    private boolean mIsResetPassword;
    private EditText mPassword;
    private EditText mPasswordNew;
    private EditText mPasswordConfirm;
    /**
     * This field and mCode come from the verifyCode and code extras and are read only in reset
     * mode; otherwise they stay null.
     */
    private String mVerifyCode;
    private String mCode;
    private TextView mPasswordRule;
    /**
     * Holds the dialog currently showing, if any; each request replaces it, and
     * dismissProgressDialog nulls it after closing it.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        Intent intent = getIntent();
        mCurrentUser = intent.getStringExtra("CurrentUser");
        mIsResetPassword = intent.getBooleanExtra("IsResetPassword", false);
        mPasswordRule = ((TextView) findViewById(R.id.description));
        mPassword = ((EditText) findViewById(R.id.changpassword_old));
        mPasswordNew = ((EditText) findViewById(R.id.changpassword_new));
        mPasswordConfirm = ((EditText) findViewById(R.id.changpassword_confirm));
        findViewById(R.id.changpassword_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });
        findViewById(R.id.text_input_changpassword_old_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getInputType returns the class and variation flags combined. A visible field
                // reads TYPE_CLASS_TEXT|TYPE_TEXT_VARIATION_VISIBLE_PASSWORD = 0x91, which is at
                // least 0x90, while a masked field reads 0x81 and falls below it. The comparison
                // therefore tells the two states apart without masking out the class bit.
                if (mPassword.getInputType() >= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    ((ImageView) v).setImageResource(R.drawable.img_password);
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((ImageView) v).setImageResource(R.drawable.img_password_active);
                }
                // Puts the cursor back after the last character once the input type has changed;
                // an empty field is left alone.
                Editable etText = mPassword.getText();
                if (etText != null) {
                    int position = etText.length();
                    if (position > 0) {
                        mPassword.setSelection(position);
                    }
                }
            }
        });
        findViewById(R.id.text_input_changpassword_new_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same show/hide toggle and cursor handling as the old-password field, applied to
                // the new-password field.
                if (mPasswordNew.getInputType() >= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    mPasswordNew.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    ((ImageView) v).setImageResource(R.drawable.img_password);
                } else {
                    mPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((ImageView) v).setImageResource(R.drawable.img_password_active);
                }
                Editable etText = mPasswordNew.getText();
                if (etText != null) {
                    int position = etText.length();
                    if (position > 0) {
                        mPasswordNew.setSelection(position);
                    }
                }
            }
        });
        findViewById(R.id.text_input_changpassword_confirm_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle again, for the confirmation field.
                if (mPasswordConfirm.getInputType() >= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    mPasswordConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    ((ImageView) v).setImageResource(R.drawable.img_password);
                } else {
                    mPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((ImageView) v).setImageResource(R.drawable.img_password_active);
                }
                Editable etText = mPasswordConfirm.getText();
                if (etText != null) {
                    int position = etText.length();
                    if (position > 0) {
                        mPasswordConfirm.setSelection(position);
                    }
                }
            }
        });
        // The reset API needs the code pair, and the old-password label, input and divider are
        // hidden because reset mode never asks for the current password.
        if (mIsResetPassword) {
            mVerifyCode = intent.getStringExtra("verifyCode");
            mCode = intent.getStringExtra("code");
            findViewById(R.id.password).setVisibility(View.GONE);
            findViewById(R.id.container_changpassword_old).setVisibility(View.GONE);
            findViewById(R.id.line_changpassword_old).setVisibility(View.GONE);
        }
        // Clears the description until the server rule arrives; if the request returns no items it
        // stays empty.
        mPasswordRule.setText("");
        getPasswordRule();
    }

    private void getPasswordRule() {
        // The progress dialog opens before the request, and the callback dismisses it whether or
        // not any items came back.
        progressDialog = QProgressDialog.show(this);
        API_GetItems api = new API_GetItems(ChangePasswordActivity.this, API_GetItems.ItemName.PasswordRule);
        api.setCallBack(new API_GetItems.API_GetItemsCallBack() {
            @Override
            public void handleResponse(ArrayList<API_GetItems.Item> items) {
                if (null != items && items.size() > 0) {
                    setupPasswordRule(items);
                }

                dismissProgressDialog();
            }
        });
        api.post();
    }

    private void setupPasswordRule(ArrayList<API_GetItems.Item> items) {
        if (null == items || items.size() <= 0)
            return;
        // Only the first item's text is shown; any further items are ignored.
        mPasswordRule.setText(items.get(0).ItemText);
    }

    private void attemptSubmit() {

        // Clears errors from the previous attempt so that only this attempt's failure is marked.
        mPassword.setError(null);
        mPasswordNew.setError(null);
        mPasswordConfirm.setError(null);

        // Store values at the time of the submit attempt.
        String password = mPassword.getText().toString();
        String passwordNew = mPasswordNew.getText().toString();
        String passwordConfirm = mPasswordConfirm.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that the fields are filled and the new passwords match.
        if (!mIsResetPassword && TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.error_field_required));
            focusView = mPassword;
            cancel = true;
        } else if (TextUtils.isEmpty(passwordNew)) {
            mPasswordNew.setError(getString(R.string.error_field_required));
            focusView = mPasswordNew;
            cancel = true;
        } else if (TextUtils.isEmpty(passwordConfirm)) {
            mPasswordConfirm.setError(getString(R.string.error_field_required));
            focusView = mPasswordConfirm;
            cancel = true;
        } else if (!mIsResetPassword && password.equals(passwordNew)) {
            mPasswordNew.setError(getString(R.string.change_password_alert3));
            focusView = mPasswordNew;
            cancel = true;
        } else if (!passwordNew.equals(passwordConfirm)) {
            mPasswordConfirm.setError(getString(R.string.change_password_alert4));
            focusView = mPasswordConfirm;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is never null here.
        if (cancel) {
            // There was an error; don't submit and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            if (mIsResetPassword) {
                // Reset path: sends the two codes from the intent with the new password; the old
                // password is not sent.
                progressDialog = QProgressDialog.show(this);
                API_VerifyResetPassword api = new API_VerifyResetPassword(ChangePasswordActivity.this, mVerifyCode, mCode, passwordNew);
                api.setCallBack(new API_VerifyResetPassword.API_VerifyResetPasswordCallBack() {
                    @Override
                    public void handleResponse(boolean isSuccess, String message) {
                        // The progress dialog closes before either outcome dialog. On success the
                        // activity finishes only when OK is pressed; on failure it stays open with
                        // the server message so the user can retry.
                        dismissProgressDialog();
                        if (isSuccess) {
                            String msg = getString(R.string.change_password_success2) + ", " + getString(R.string.alert_message_login_new_password);
                            new AlertDialog.Builder(ChangePasswordActivity.this).setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ChangePasswordActivity.this.finish();
                                }
                            }).show();

                        } else {
                            new AlertDialog.Builder(ChangePasswordActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.update_fail).setMessage(message).setPositiveButton(R.string.ok, null).show();
                        }
                    }
                });
                api.isShowErrorMessage(true);
                api.post();
            } else {
                progressDialog = QProgressDialog.show(this);
                // Ordinary path: sends the current user with the old and new passwords.
                API_UpdatePassword api = new API_UpdatePassword(ChangePasswordActivity.this, mCurrentUser, password, passwordNew, false);
                api.setCallBack(new API_UpdatePassword.API_UpdatePasswordCallBack() {
                    @Override
                    public void handleResponse(Context context, boolean isSuccess, String message) {
                        dismissProgressDialog();
                        if (isSuccess) {
                            // RESULT_OK is set only here, so a caller that started the activity
                            // for a result gets the default result after a reset.
                            setResult(RESULT_OK);
                            String msg = getString(R.string.change_password_success2) + ", " + getString(R.string.alert_message_login_new_password);
                            new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ChangePasswordActivity.this.finish();
                                }
                            }).show();
                        } else {
                            new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.update_fail).setMessage(message).setPositiveButton(R.string.ok, null).show();
                        }
                    }
                });
                api.isShowErrorMessage(true);
                api.post();
            }
        }

    }

    /**
     * Dismisses and nulls the shared dialog; a second call finds null and does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
