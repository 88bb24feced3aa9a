/*
 * Screen that takes an account string, fetches company information for it through
 * API_GetCompanyInformation, and returns the result to its caller. The activate button and the
 * keyboard action both run attemptActivate, which rejects an empty entry and otherwise calls
 * activate. activate shows a progress dialog that stays up until the callback reaches
 * saveCompanyInformation. On success the company data is written to AppSharedSystemPreference and
 * returned as RESULT_OK extras; on a null result a toast appears and the screen stays open.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syriza.cmp.R;
import com.syriza.cmp.data.CompanyInformation;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.restapi.login.API_GetCompanyInformation;

public class ActivateActivity extends Activity {

    /**
     * Set by activate and cleared by dismissProgressDialog, so it is null whenever no lookup is
     * running.
     */
    private Dialog progressDialog;

    private EditText mAccountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        mAccountView = findViewById(R.id.account);
        mAccountView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Fires for the layout's own action id or for IME_NULL (Enter on a hardware
                // keyboard), so both behave like tapping the activate button.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptActivate();
                    return true;
                }
                return false;
            }
        });

        mActivateButton = findViewById(R.id.activate);
        mActivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptActivate();
            }
        });

        mSkipButton = findViewById(R.id.skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skip();
            }
        });

        View v_info = findViewById(R.id.infoTitle);
        v_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfo();
            }
        });
    }

    private Button mActivateButton;

    public void attemptActivate() {
        // Reset errors.
        mAccountView.setError(null);

        // Store values at the time of the activation attempt.
        String account = mAccountView.getText().toString();

        // With a single field, cancel is true exactly when the account is empty, and focusView is
        // then non-null.
        boolean cancel = false;
        View focusView = null;

        // Check that an account was entered.
        if (TextUtils.isEmpty(account)) {
            mAccountView.setError(getString(R.string.error_field_required));
            focusView = mAccountView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt activation and focus the
            // form field with the error.
            focusView.requestFocus();
        } else {
            activate(account);
        }
    }

    private void activate(String account) {
        progressDialog = QProgressDialog.show(this);
        // The account is sent exactly as typed. The callback always goes to
        // saveCompanyInformation, which closes the progress dialog on both outcomes.
        API_GetCompanyInformation api = new API_GetCompanyInformation(this, account);
        api.setCallBack(new API_GetCompanyInformation.API_GetCompanyInformationCallBack() {
            @Override
            public void handleResponse(final String companyId, CompanyInformation companyInformation) {
                saveCompanyInformation(companyId, companyInformation);
            }
        });
        api.get();
    }

    private Button mSkipButton;

    private void skip() {
        Intent resultIntent = new Intent();
        // Skipping returns the same RESULT_OK code as a successful activation, but carries only
        // the extras this screen was started with. It has no company data and no isFromActivate
        // flag.
        if (getIntent().getExtras() != null) {
            resultIntent.putExtras(getIntent().getExtras());
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void saveCompanyInformation(String companyId, CompanyInformation companyInformation) {
        // A null CompanyInformation is the only failure signal from the lookup. The progress
        // dialog is dismissed in both branches so it never outlives the request.
        if (companyInformation != null) {
            new AppSharedSystemPreference(this).setCompanyInformation(companyInformation);

            dismissProgressDialog();

            Intent resultIntent = new Intent();
            // The company bundle is extended with isFromActivate and companyId, so the caller
            // receives the company fields and these two keys in one set of extras.
            Bundle bundle = companyInformation.getBundle();
            bundle.putBoolean("isFromActivate", true);
            bundle.putString("companyId", companyId);
            resultIntent.putExtras(bundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            dismissProgressDialog();
            Toast toast = Toast.makeText(getApplicationContext(), R.string.activate_failed, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void showInfo() {
        // Tries the AppCompat dialog first and falls back to the framework AlertDialog with
        // identical content if building or showing it throws.
        try {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.btn_scode_info)
                    .setTitle(R.string.hint_activate)
                    .setMessage(R.string.prompt_activate)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } catch (Exception e) {
            new android.app.AlertDialog.Builder(this)
                    .setIcon(R.drawable.btn_scode_info)
                    .setTitle(R.string.hint_activate)
                    .setMessage(R.string.prompt_activate)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Clears the field after dismissing, so a second call does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
