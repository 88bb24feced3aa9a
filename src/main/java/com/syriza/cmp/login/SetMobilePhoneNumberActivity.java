/*
 * Lets a user set or change their mobile number, and the intent extra canSetPhoneNumber (default
 * true) picks one of two modes. In edit mode, it loads country codes through API_GetItems into a
 * spinner and preselects the code passed in the intent. It then submits the password, number and
 * chosen code through API_UpdateMobile. Otherwise, it hides the input area, shows an explanatory
 * message, and turns submit into an OK button that closes the screen. A successful update returns
 * RESULT_OK with the new code and number as extras.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syriza.cmp.R;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.restapi.login.API_GetItems;
import com.syriza.cmp.restapi.login.API_UpdateMobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SetMobilePhoneNumberActivity extends Activity {
    private Button mSubmitButton;
    private EditText mPasswordView;
    private EditText mMobilePhoneNumberView;
    private Spinner mSpinnerCountry;

    private String mCurrentUser;
    private String mMobileCountryCode;
    private String mMobile;

    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_mobile_phone_number);

        // In the disabled mode the input views stay null and submit only finishes the activity, so
        // attemptSubmit and the network calls are never reached.
        boolean canSetPhoneNumber = getIntent().getBooleanExtra("canSetPhoneNumber", true);
        if(canSetPhoneNumber) {
            mPasswordView = (EditText) findViewById(R.id.password);
            mMobilePhoneNumberView = (EditText) findViewById(R.id.mobile_phone_number);
            mSpinnerCountry = (Spinner) findViewById(R.id.spinner_country);

            mSubmitButton = (Button) findViewById(R.id.submit);
            mSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptSubmit();
                }
            });

            mCurrentUser = getIntent().getStringExtra("CurrentUser");
            mMobileCountryCode = getIntent().getStringExtra("mobileCountryCode");
            mMobile = getIntent().getStringExtra("mobile");
            // Prefills the number passed in by the caller so the user can edit it.
            if (!TextUtils.isEmpty(mMobile))
                mMobilePhoneNumberView.setText(mMobile);
            getCountryCode();
        } else {
            findViewById(R.id.action_container).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.prompt_input)).setText(R.string.prompt_not_set_mobile_phone_number);
            mSubmitButton = (Button) findViewById(R.id.submit);
            mSubmitButton.setText(R.string.ok);
            mSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * The progress dialog is dismissed after the items are handled, whether or not any arrived.
     * With a null or empty list, no adapter is set, and attemptSubmit later sees no country.
     */
    private void getCountryCode() {

        progressDialog = QProgressDialog.show(this);

        API_GetItems querier = new API_GetItems(this, API_GetItems.ItemName.MobileCountryCode);
        querier.setCallBack(new API_GetItems.API_GetItemsCallBack() {
            @Override
            public void handleResponse(ArrayList<API_GetItems.Item> items) {

                if(items != null && items.size()>0)
                    setupCountrySpinner(items);

                dismissProgressDialog();
            }
        });
        querier.isShowErrorMessage(true);
        querier.post();
    }

    private void setupCountrySpinner(ArrayList<API_GetItems.Item> items) {

        // Sorts ascending by OrderBy; for OrderBy values 3 and 1 the difference is 2, which is
        // positive, so the first item goes after the second.
        Collections.sort(items, new Comparator<API_GetItems.Item>() {
            @Override
            public int compare(API_GetItems.Item item1, API_GetItems.Item item2) {
                return item1.OrderBy - item2.OrderBy;
            }
        });

        // ArrayAdapter labels each row with the item's toString(), since Item is not a
        // CharSequence.
        ArrayAdapter<API_GetItems.Item> adapter = new ArrayAdapter<API_GetItems.Item>(this, R.layout.spinner_item_register, android.R.id.text1, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCountry.setAdapter(adapter);

        // Selects the first item whose ItemValue matches case-insensitively, so "tw" matches "TW";
        // with no match the spinner keeps its default first item.
        if(!TextUtils.isEmpty(mMobileCountryCode)) {
            int position = -1;
            for (int i = 0; i < items.size(); i++) {
                if (mMobileCountryCode.equalsIgnoreCase(items.get(i).ItemValue)) {
                    position = i;
                    break;
                }
            }
            if (position > -1)
                mSpinnerCountry.setSelection(position);
        }
    }

    private void attemptSubmit() {
        mPasswordView.setError(null);
        mMobilePhoneNumberView.setError(null);

        // The password and number are sent as typed, without trimming.
        String password = mPasswordView.getText().toString();
        String mobilePhoneNumber = mMobilePhoneNumberView.getText().toString();
        API_GetItems.Item country = (API_GetItems.Item) mSpinnerCountry.getSelectedItem();

        View focusView = null;
        boolean cancel = false;

        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (TextUtils.isEmpty(mobilePhoneNumber)) {
            mMobilePhoneNumberView.setError(getString(R.string.error_field_required));
            focusView = mMobilePhoneNumberView;
            cancel = true;
        } else if(country == null) {
            Toast toast = Toast.makeText(this, getString(R.string.error_field_required) + ":" + getString(R.string.country), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            focusView = mMobilePhoneNumberView;
            cancel = true;
        }

        // The else-if chain guarantees country is non-null whenever submit is reached.
        if(cancel)
            focusView.requestFocus();
        else
            submit(password, mobilePhoneNumber, country.ItemValue);
    }

    /**
     * The number and code are final because the callback captures them to return them to the
     * caller.
     */
    private void submit(String password, final String mobilePhoneNumber, final String countryCode) {

        progressDialog = QProgressDialog.show(this);

        API_UpdateMobile querier = new API_UpdateMobile(this, mCurrentUser, countryCode, mobilePhoneNumber, password);
        querier.setCallBack(new API_UpdateMobile.API_UpdateMobileCallBack() {
            @Override
            public void handleResponse(boolean success, String msg) {

                dismissProgressDialog();

                if (success) {
                    Intent intent = new Intent();
                    intent.putExtra("mobileCountryCode", countryCode);
                    intent.putExtra("mobile", mobilePhoneNumber);
                    // The result is set before the dialog opens; only the OK button then finishes
                    // the activity.
                    setResult(RESULT_OK, intent);
                    new AlertDialog.Builder(SetMobilePhoneNumberActivity.this)
                            .setMessage(R.string.update_success)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    // On failure the screen stays open and shows the server's msg under the
                    // failure title.
                    new AlertDialog.Builder(SetMobilePhoneNumberActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.update_fail)
                            .setMessage(msg)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        });
        querier.isShowErrorMessage(true);
        querier.post();
    }

    private void dismissProgressDialog() {

        // Clearing the field after dismissing makes a repeated call do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
