/*
 * Handles both forgotten-password and forgotten-account requests on one screen, chosen by the
 * IsForgetPassword extra; account mode relabels the input as an email field. attemptSubmit checks
 * the required fields and submit posts API_ForgetPW. Its callback may hand off to
 * VerifySMSCodeActivity or show a result dialog. In account mode with status "1" it instead
 * reveals the hidden name field so the user can resubmit with a name. The progressDialog field
 * covers the request, and dismissProgressDialog clears it.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syriza.cmp.R;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.restapi.login.API_ForgetPW;

public class ForgetIdPwdActivity extends Activity {

    private Button mSubmitButton;
    private EditText mAccountView;
    private EditText mNameView;
    /**
     * Read once from the intent; false selects the account variant, and its negation is passed to
     * API_ForgetPW.
     */
    private boolean mIsForgetPassword;
    private View mLineView;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetidpwd);
        Intent intent = this.getIntent();
        mIsForgetPassword = intent.getBooleanExtra("IsForgetPassword", false);
        final TextView titleView = ((TextView) findViewById(R.id.title));
        final TextView promptView = ((TextView) findViewById(R.id.prompt_input));
        mAccountView = (EditText) findViewById(R.id.account);
        mNameView = (EditText) findViewById(R.id.name);
        mLineView = findViewById(R.id.line1);
        // Account mode switches the title, prompt, hint and keyboard to email input; password mode
        // keeps the layout's defaults.
        if (!mIsForgetPassword) {
            titleView.setText(R.string.forget_account);
            promptView.setText(R.string.prompt_forget_account);
            mAccountView.setHint(R.string.email);
            mAccountView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        }

        mAccountView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the editor action whose id equals R.id.login or on IME_NULL, which a
                // hardware Enter key reports; other actions fall through to default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptSubmit();
                    return true;
                }
                return false;
            }
        });

        mSubmitButton = (Button) findViewById(R.id.submit);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });
        findViewById(R.id.back_to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToLogin();
            }
        });
        findViewById(R.id.register).setVisibility(View.GONE);
    }

    public void attemptSubmit() {
        // Reset errors.
        mAccountView.setError(null);

        // Store values at the time of the submit attempt.
        String account = mAccountView.getText().toString();
        // name stays null while the name field is hidden, and that null is what API_ForgetPW
        // receives on a first attempt.
        String name = null;
        if (mNameView.getVisibility() == View.VISIBLE)
            name = mNameView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that the required fields are filled.
        if (TextUtils.isEmpty(account)) {
            mAccountView.setError(getString(R.string.error_field_required));
            focusView = mAccountView;
            cancel = true;
        } else if ((mNameView.getVisibility() == View.VISIBLE) && TextUtils.isEmpty(name)) {
            mNameView.setError(getString(R.string.error_field_required));
            focusView = mNameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't submit and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            submit(account, name);
        }
    }

    private void submit(final String account, String name) {
        progressDialog = QProgressDialog.show(this);
        API_ForgetPW api = new API_ForgetPW(ForgetIdPwdActivity.this, account, name, !mIsForgetPassword);
        api.setCallBack(new API_ForgetPW.API_ForgetPWCallBack() {
            @Override
            public void handleResponse(boolean isSuccess, String verifyCodeType, String verifyCode, String mobile, String status, String message) {
                dismissProgressDialog();
                if (isSuccess) {
                    // An SMS verify type forwards to the code-entry screen; any other type,
                    // including null, only shows the success message.
                    if ("SMS".equalsIgnoreCase(verifyCodeType)) {
                        verifySMSCode(account, verifyCode, mobile);
                    } else {
                        // The AppCompat builder throws when the theme is not an AppCompat theme,
                        // which this plain Activity does not guarantee; the catch then shows the
                        // same dialog with the platform builder.
                        try {
                            new AlertDialog.Builder(ForgetIdPwdActivity.this).setMessage(R.string.forget_pwd_success).setPositiveButton(R.string.ok, null).show();
                        } catch (Exception e) {
                            new android.app.AlertDialog.Builder(ForgetIdPwdActivity.this).setMessage(R.string.forget_pwd_success).setPositiveButton(R.string.ok, null).show();
                        }
                    }

                } else {
                    // In account mode, status "1" switches the form to ask for a name instead of
                    // reporting failure; every other failure shows the server message.
                    if (!mIsForgetPassword && "1".equals(status)) {
                        needInputNameValue();
                    } else {
                        try {
                            new AlertDialog.Builder(ForgetIdPwdActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.forget_pwd_failed).setMessage(message).setPositiveButton(R.string.ok, null).show();
                        } catch (Exception e) {
                            new android.app.AlertDialog.Builder(ForgetIdPwdActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.forget_pwd_failed).setMessage(message).setPositiveButton(R.string.ok, null).show();
                        }
                    }
                }
            }
        });
        api.isShowErrorMessage(true);
        api.post();
    }

    private void needInputNameValue() {
        // Making the field visible changes attemptSubmit: the name becomes required and is sent
        // with the next submit.
        mNameView.setVisibility(View.VISIBLE);
        mLineView.setVisibility(View.VISIBLE);
        mNameView.requestFocus();

        try {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.forget_id_name_message).setPositiveButton(R.string.ok, null).show();
        } catch (Exception e) {
            new android.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.forget_id_name_message).setPositiveButton(R.string.ok, null).show();
        }
    }

    private void backToLogin() {
        finish();
    }

    private void register() {
        startActivity(new Intent(this, AgreementActivity.class));
        finish();
    }

    /**
     * Passes the account, verify code and mobile number as extras, then finishes, so going back
     * from the next screen does not return here.
     */
    private void verifySMSCode(String account, String verifyCode, String mobile) {
        Intent intent = new Intent(this, VerifySMSCodeActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("verifyCode", verifyCode);
        intent.putExtra("mobile", mobile);
        startActivity(intent);
        finish();
    }

    /**
     * Dismisses and nulls the shared dialog; a later call finds null and does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
