/*
 * Collects a new account's registration form, checks the required fields and the password rules in
 * attemptSubmit, and only then lets submit build an API_Register request. That request carries
 * every field plus the agreement id taken from the launching intent. While the request runs, the
 * progressDialog field holds a progress dialog. The response callback dismisses it, then either
 * shows a success dialog that closes the screen or shows a centered failure toast. In both
 * spinners, position 0 is the "nothing chosen" entry, and submit maps the later positions to fixed
 * codes.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syriza.cmp.R;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.restapi.login.API_Register;

public class RegisterActivity extends Activity {
    private EditText mEmail;
    private EditText mPassword;
    private EditText mConfirmPassword;
    private EditText mName;
    private EditText mEnglishName;
    private Spinner mSexSpinner;
    private EditText mCompanyName;
    private EditText mPhone1;
    private EditText mPhone2;
    private EditText mFax;
    private Spinner mCountrySpinner;
    private EditText mPostCode;
    private EditText mAddress;

    private String mAgreementId;

    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Null when the intent has no such extra; the value is passed unchanged to API_Register.
        mAgreementId = getIntent().getStringExtra("AgreementId");

        Button button = (Button) findViewById(R.id.submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });

        button = (Button) findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        findViewById(R.id.infoTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordInfo();
            }
        });

        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mConfirmPassword = (EditText) findViewById(R.id.confirmPassword);
        mName = (EditText) findViewById(R.id.name);
        mEnglishName = (EditText) findViewById(R.id.englishName);
        mSexSpinner = (Spinner) findViewById(R.id.sex);
        mCompanyName = (EditText) findViewById(R.id.companyName);
        mPhone1 = (EditText) findViewById(R.id.phone1);
        mPhone2 = (EditText) findViewById(R.id.phone2);
        mFax = (EditText) findViewById(R.id.fax);
        mCountrySpinner = (Spinner) findViewById(R.id.country);
        mPostCode = (EditText) findViewById(R.id.postCode);
        mAddress= (EditText) findViewById(R.id.address);

        // The closed spinner view for position 0 gets the sex label as a hint; dropdown rows come
        // from getDropDownView, which this override leaves alone.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                this, R.layout.spinner_item_register, android.R.id.text1, getResources().getStringArray(R.array.register_sex)) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (position == 0)
                    ((TextView)view).setHint(R.string.sex);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSexSpinner.setAdapter(adapter);

        // Same placeholder treatment as the sex spinner, using the country label as the hint for
        // position 0.
        adapter = new ArrayAdapter<CharSequence>(
                this, R.layout.spinner_item_register, android.R.id.text1, getResources().getStringArray(R.array.register_country)) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (position == 0)
                    ((TextView)view).setHint(R.string.country);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountrySpinner.setAdapter(adapter);
    }

    /**
     * Old errors are cleared first, so only the field that fails this attempt shows an error.
     */
    private void attemptSubmit() {
        mEmail.setError(null);
        mPassword.setError(null);
        mConfirmPassword.setError(null);
        mName.setError(null);
        mCompanyName.setError(null);
        mPhone1.setError(null);

        // Values are trimmed, so whitespace-only input counts as empty; submit gets the trimmed
        // email, password, name and company name, but it re-reads phone1 from the field itself.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString().trim();
        String confirmPassword = mConfirmPassword.getText().toString().trim();
        String name = mName.getText().toString().trim();
        String companyName = mCompanyName.getText().toString().trim();
        String phone1 = mPhone1.getText().toString().trim();

        View focusView = null;
        boolean cancel = false;

        // The checks form one else-if chain, so each tap reports at most one problem, in field
        // order; for example, an empty email together with a short password reports only the
        // email.
        if (TextUtils.isEmpty(email)) {
            mEmail.setError(getString(R.string.error_field_required));
            focusView = mEmail;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.error_field_required));
            focusView = mPassword;
            cancel = true;
        } else if (TextUtils.isEmpty(confirmPassword)) {
            mConfirmPassword.setError(getString(R.string.error_field_required));
            focusView = mConfirmPassword;
            cancel = true;
        } else if (TextUtils.isEmpty(name)) {
            mName.setError(getString(R.string.error_field_required));
            focusView = mName;
            cancel = true;
        } else if (TextUtils.isEmpty(companyName)) {
            mCompanyName.setError(getString(R.string.error_field_required));
            focusView = mCompanyName;
            cancel = true;
        } else if (TextUtils.isEmpty(phone1)) {
            mPhone1.setError(getString(R.string.error_field_required));
            focusView = mPhone1;
            cancel = true;
        } else if (password.length() < 8) {
            mPassword.setError(getString(R.string.error_field_password_length));
            focusView = mPassword;
            cancel = true;
        } else if(!isPasswordValid(password)) {
            mPassword.setError(getString(R.string.error_field_password_format_invalid));
            focusView = mPassword;
            cancel = true;
        } else if(!password.equals(confirmPassword)) {
            mConfirmPassword.setError(getString(R.string.error_field_password_nomatch));
            focusView = mConfirmPassword;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is not null here.
        if(cancel)
            focusView.requestFocus();
        else
            submit(email, password, name, companyName);
    }

    /**
     * The English name, second phone, fax, post code and address are optional and are sent
     * untrimmed, possibly empty.
     */
    private void submit(String email, String password, String name, String companyName) {

        progressDialog = QProgressDialog.show(this);

        String englishName = mEnglishName.getText().toString();
        int sexPosition = mSexSpinner.getSelectedItemPosition();
        // Position 1 becomes "M" and position 2 becomes "F"; the placeholder at position 0 and any
        // other position send an empty string.
        String sex = "";
        if (sexPosition == 1)
            sex = "M";
        else if (sexPosition == 2)
            sex = "F";

        String phone1 = mPhone1.getText().toString();
        String phone2 = mPhone2.getText().toString();
        String fax = mFax.getText().toString();
        int countryPosition = mCountrySpinner.getSelectedItemPosition();
        // Positions 1, 2 and 3 map to "TW", "CN" and "US"; position 0 and any other position send
        // an empty string.
        String country = "";
        if (countryPosition == 1)
            country = "TW";
        else if (countryPosition == 2)
            country = "CN";
        else if (countryPosition == 3)
            country = "US";
        String postCode = mPostCode.getText().toString();
        String address = mAddress.getText().toString();

        API_Register querier = new API_Register(this, email, mAgreementId, password, name, englishName, sex, companyName, phone1, phone2, fax, country, postCode, address);
        querier.setCallBack(new API_Register.API_RegisterCallBack() {
            @Override
            public void handleResponse(boolean success, String activateUserGuid) {

                dismissProgressDialog();

                if (success) {
                    // Tries the appcompat dialog first; if building or showing it throws, the
                    // catch shows the same message and button with the framework AlertDialog.
                    try {
                        new AlertDialog.Builder(RegisterActivity.this)
                                .setMessage(R.string.register_success)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the OK button finishes the activity; cancelling the
                                        // dialog in another way leaves the form open.
                                        finish();
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                        new android.app.AlertDialog.Builder(RegisterActivity.this)
                                .setMessage(R.string.register_success)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                } else {
                    // On failure, a non-empty activateUserGuid is appended to the server-error
                    // text; a null or empty value gives the generic failure toast.
                    if (activateUserGuid == null || activateUserGuid.length() == 0) {
                        Toast toast = Toast.makeText(RegisterActivity.this, R.string.register_failed, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(RegisterActivity.this, getString(R.string.error_message_server_error) + activateUserGuid, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        });
        querier.post();
    }

    /**
     * Finishes without setting a result, so the caller receives the default result.
     */
    private void cancel() {
        finish();
    }

    private void showPasswordInfo() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.prompt_password_register)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } catch (Exception e) {
            new android.app.AlertDialog.Builder(this)
                    .setMessage(R.string.prompt_password_register)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Clearing the field after dismissing makes a repeated call do nothing.
     */
    private void dismissProgressDialog() {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns true only if every character is a letter or digit and at least one of each appears,
     * judging by the characters scanned before the early return. Any letter-or-digit character
     * that Character.isDigit rejects counts as a letter. For example, "abcd1234" is true,
     * "abcdefgh" is false because it has no digit, and "abc-1234" is false when the scan reaches
     * '-'. An empty string is false, although attemptSubmit only calls this after the length
     * check.
     */
    public boolean isPasswordValid(String password) {

        boolean hasDigit = false;
        boolean hasLetter = false;

        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (!Character.isLetterOrDigit(c))
                return false;

            if (hasDigit && hasLetter)
                return true;

            if (Character.isDigit(c))
                hasDigit = true;
            else
                hasLetter = true;
        }

        return hasDigit && hasLetter;
    }
}
