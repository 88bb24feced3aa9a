/*
 * Lets the user turn biometric login on or off and reports the choice through the activity result.
 * Enabling first opens BiometricTermsActivity. After it returns RESULT_OK, enable consults
 * BiometricHelper and does one of three things: open the enrollment screen, register the device
 * through API_RegisterUserDevice and BiometricRegisterDeviceActivity, or show a not-supported
 * dialog. Disabling deletes the device record through API_DeleteUserDevice when a device id is
 * stored; otherwise it only updates the local flag. The "Y"/"N" flag lives in AppSharedPreference
 * and the device id in AppSharedSystemPreference. Results are RESULT_OK for enabled,
 * RESULT_FIRST_USER for disabled and RESULT_CANCELED for cancel.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.syriza.cmp.R;
import com.syriza.cmp.library.AppSharedPreference;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.BiometricHelper;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.restapi.login.API_DeleteUserDevice;
import com.syriza.cmp.restapi.login.API_RegisterUserDevice;

public class BiometricEnrollActivity extends Activity {

    /**
     * These request codes route onActivityResult back to enrollment, device registration and the
     * terms screen.
     */
    private static final int REQUEST_CODE_ENROLL_BIOMETRIC = 1;
    private static final int REQUEST_CODE_REGISTER_DEVICE = 2;
    private static final int REQUEST_CODE_BIOMETRIC_TERMS = 3;

    private String mAppName;
    private String mAppPlatform;
    private Dialog progressDialog;

    private AppSharedSystemPreference mSharedPref_system;
    private AppSharedPreference mSharedPref;
    private String mCurrentUser;
    private String mDeviceUId;
    /**
     * Holds "Y", "N" or empty when no choice has been stored, and is read once in onCreate. Later
     * changes are written to the preference but not to this field.
     */
    private String mUseBiometricLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric_enroll);

        mAppName = getIntent().getStringExtra("AppName");
        mAppPlatform = getIntent().getStringExtra("AppPlatform");
        mSharedPref_system = new AppSharedSystemPreference(this);
        mSharedPref = new AppSharedPreference(this);
        mCurrentUser = mSharedPref_system.getCurrentUser();
        mDeviceUId = mSharedPref_system.getDeviceUId();
        mUseBiometricLogin = mSharedPref.getUseBiometricLogin();

        View enable = findViewById(R.id.enable);
        enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBiometricTerms();
            }
        });
        View dontEnable = findViewById(R.id.dont_enable);
        dontEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dont_enable();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        // Only the button that would change the current setting stays enabled; an empty flag
        // leaves both enabled.
        if (mUseBiometricLogin.equals("Y")) {
            enable.setEnabled(false);
        } else if (mUseBiometricLogin.equals("N")) {
            dontEnable.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // cancel runs after the default back handling, so pressing back still records "N" when no
        // choice was stored.
        super.onBackPressed();
        cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK or RESULT_FIRST_USER code calls enable(false), which checks again and
        // reopens enrollment if it is still needed. Any other code calls enable(true): enrollment
        // is not reopened, and registration runs only if canAuthenticate_login now holds.
        if (requestCode == REQUEST_CODE_ENROLL_BIOMETRIC) {
            boolean alreadyEnabled = resultCode == RESULT_FIRST_USER || resultCode == RESULT_OK;
            enable(!alreadyEnabled);
        } else if (requestCode == REQUEST_CODE_REGISTER_DEVICE) {
            // Only RESULT_OK from the registration screen completes enabling; any other result
            // leaves the user on this screen.
            if (resultCode == RESULT_OK) {
                enable_Successfully(data);
            }
        } else if (requestCode == REQUEST_CODE_BIOMETRIC_TERMS) {
            if (resultCode == RESULT_OK) {
                enable(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showBiometricTerms() {
        Intent intent = new Intent(this, BiometricTermsActivity.class);
        startActivityForResult(intent, REQUEST_CODE_BIOMETRIC_TERMS);
    }
    /**
     * skipEnroll only suppresses opening the enrollment screen. Because of the order of checks,
     * register runs only when canAuthenticate_enroll is false and canAuthenticate_login is true.
     */
    private void enable(boolean skipEnroll) {
        if (BiometricHelper.canAuthenticate_enroll(this)) {
            if (!skipEnroll) {
                enrollBiometric();
            }
        } else if (BiometricHelper.canAuthenticate_login(this)) {
            register();
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.enable_failed)
                    .setMessage(R.string.not_support_set_biometric)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void dont_enable() {
        // With a stored device id, the device record is deleted through the API before the flag
        // changes. With an empty id, only the local flag is set to "N".
        if (!mDeviceUId.isEmpty()) {
            progressDialog = QProgressDialog.show(this);
            API_DeleteUserDevice api = new API_DeleteUserDevice(this, mCurrentUser, mDeviceUId, mAppName, mAppPlatform);
            api.setCallBack(new API_DeleteUserDevice.API_DeleteUserDeviceCallBack() {
                @Override
                public void handleResponse(boolean isSuccessful, String errorMessage) {
                    dismissProgressDialog();
                    if (isSuccessful) {
                        // The flag and RESULT_FIRST_USER are set before the dialog appears, and
                        // finish waits for the dialog to be dismissed, so the result holds however
                        // the dialog is closed.
                        mSharedPref.setUseBiometricLogin("N");
                        setResult(RESULT_FIRST_USER);
                        new AlertDialog.Builder(BiometricEnrollActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.dont_enable_success)
                                .setPositiveButton(R.string.ok, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        // Failure keeps the screen open. The API's message is shown when present,
                        // otherwise only the title.
                        if (TextUtils.isEmpty(errorMessage)) {
                            new AlertDialog.Builder(BiometricEnrollActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(R.string.dont_enable_failed)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        } else {
                            new AlertDialog.Builder(BiometricEnrollActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(R.string.dont_enable_failed)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                        }
                    }
                }
            });
            api.isShowErrorMessage(true);
            api.post();
        } else {
            mSharedPref.setUseBiometricLogin("N");
            setResult(RESULT_FIRST_USER);
            new AlertDialog.Builder(BiometricEnrollActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.dont_enable_success)
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    private void enable_Successfully(Intent data) {
        // The device id comes from the registration screen's result extras and replaces the stored
        // one, so a later visit's dont_enable uses it.
        final String deviceUId = data.getStringExtra("DeviceUId");
        mSharedPref_system.setDeviceUId(deviceUId);
        mSharedPref.setUseBiometricLogin("Y");
        setResult(RESULT_OK);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.enable_success)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .show();
    }

    private void cancel() {
        // Empty means no choice was ever stored, so cancelling records "N". An existing "Y" or "N"
        // is left unchanged.
        if (mUseBiometricLogin.isEmpty()) {
            mSharedPref.setUseBiometricLogin("N");
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    private void register() {
        progressDialog = QProgressDialog.show(this);
        // The constant 1 pairs with the RegisterType1 callback set below. On success the callback
        // supplies the notice type, email and mobile that registerDevice forwards.
        API_RegisterUserDevice api = new API_RegisterUserDevice(this, mCurrentUser, 1, mAppName, mAppPlatform);
        api.setCallBack(new API_RegisterUserDevice.API_RegisterUserDeviceRegisterType1CallBack() {
            @Override
            public void handleResponse(boolean isSuccessful, String errorMessage, String noticeType, String email, String mobile) {
                dismissProgressDialog();
                if (isSuccessful) {
                    registerDevice(noticeType, email, mobile);
                } else {
                    // Failure keeps the screen open, with the API's message when one is given.
                    if (TextUtils.isEmpty(errorMessage)) {
                        new AlertDialog.Builder(BiometricEnrollActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.enable_failed)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    } else {
                        new AlertDialog.Builder(BiometricEnrollActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.enable_failed)
                                .setMessage(errorMessage)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
            }
        });
        api.isShowErrorMessage(true);
        api.post();
    }

    private void enrollBiometric() {
        // The result comes back under REQUEST_CODE_ENROLL_BIOMETRIC in onActivityResult.
        Intent enrollIntent = BiometricHelper.getEnrollBiometricIntent();
        startActivityForResult(enrollIntent, REQUEST_CODE_ENROLL_BIOMETRIC);
    }

    private void registerDevice(String noticeType, String email, String mobile) {
        Intent intent = new Intent(this, BiometricRegisterDeviceActivity.class);
        intent.putExtra("CurrentUser", mCurrentUser);
        // This is the id read in onCreate, which is empty when none was stored.
        intent.putExtra("DeviceUId", mDeviceUId);
        intent.putExtra("NoticeType", noticeType);
        intent.putExtra("Email", email);
        intent.putExtra("Mobile", mobile);
        intent.putExtra("AppName", mAppName);
        intent.putExtra("AppPlatform", mAppPlatform);
        startActivityForResult(intent, REQUEST_CODE_REGISTER_DEVICE);
    }

    /**
     * Clears the field after dismissing, so repeated calls are harmless.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
