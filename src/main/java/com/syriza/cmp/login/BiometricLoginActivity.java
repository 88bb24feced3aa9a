/*
 * Shows a biometric prompt and, once it succeeds, signs the user in by renewing service tokens.
 * Tokens for every configured service except the one named "CAMP" are renewed first, one at a
 * time. The "CAMP" token is renewed last, and its value and expiry go into the shared system
 * preferences before the activity finishes with RESULT_OK. Each token request starts the next one
 * from its callback, so the requests never overlap and stop at the first failure. The caller gets
 * result code 1 if the user chooses account login, and 0 if the prompt is cancelled. One progress
 * dialog field spans the whole request chain, and each ending branch and onDestroy clears it.
 */
package com.syriza.cmp.login;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import com.syriza.cmp.R;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.BiometricHelper;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.restapi.login.API_GetUserProfileCookieTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class BiometricLoginActivity extends AppCompatActivity {

    private String mCurrentUser;
    private String mDeviceUId;

    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentUser = getIntent().getStringExtra("CurrentUser");
        mDeviceUId = getIntent().getStringExtra("DeviceUId");
        String loginAccount = getIntent().getStringExtra("LoginAccount");

        // The negative button goes to password login; any other error shows a toast.
        // onAuthenticationFailed fires for a biometric that is not recognised, and it only shows
        // the generic toast, so the prompt stays open for another try.
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {

                    loginWithPassword();
                } else {

                    // Only ERROR_CANCELED and ERROR_USER_CANCELED finish the activity with result
                    // 0; other errors show the message and leave the activity open with no result
                    // set.
                    loginFailed(errString.toString(), errorCode == BiometricPrompt.ERROR_CANCELED || errorCode == BiometricPrompt.ERROR_USER_CANCELED);
                }
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                loginSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

                loginFailed(null, false);
            }
        });

        biometricPrompt.authenticate(BiometricHelper.getBiometricPromptInfo(
                getString(R.string.set_biometric),
                getString(R.string.prompt_use_biometric) + loginAccount,
                getString(R.string.prompt_use_account)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        dismissProgressDialog();
    }

    private void loginWithPassword() {
        // Result code 1 is how the caller learns to switch to password login; the launching intent
        // is handed back so its extras return unchanged.
        setResult(1, getIntent());
        finish();
    }

    /**
     * A null or empty message leaves just the generic "login failed" text; otherwise the message
     * is added on a second line.
     */
    private void loginFailed(String message, boolean cancel) {
        String prompt = getString(R.string.login_failed);
        if (message != null && !message.isEmpty())
            prompt = prompt + "\n" + message;

        Toast toast = Toast.makeText(getApplicationContext(), prompt, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        if (cancel) {
            setResult(0, getIntent());
            finish();
        }
    }

    private void loginSucceeded() {
        doLogin();
    }

    private void doLogin() {
        // The dialog stays up across the whole chain of token requests and is dismissed only by
        // the branch that ends it.
        progressDialog = QProgressDialog.show(this);

        Hashtable<String, UserTokenHelper.UserTokenConfig> userTokenConfigHashtable = UserTokenHelper.getUserTokenConfig(this);
        final UserTokenHelper.UserTokenConfig campConfig;

        ArrayList<UserTokenHelper.UserTokenConfig> userTokenConfigs = new ArrayList<UserTokenHelper.UserTokenConfig>();

        UserTokenHelper.UserTokenConfig cmpConfig = null;

        // Services are matched to "CAMP" ignoring case; if more than one matches, the last one in
        // hashtable iteration order wins, and the rest keep that unspecified order.
        for(UserTokenHelper.UserTokenConfig userTokenConfig : userTokenConfigHashtable.values()) {
            if ("CAMP".equalsIgnoreCase(userTokenConfig.ServiceName)) {

                cmpConfig = userTokenConfig;
            } else {
                userTokenConfigs.add(userTokenConfig);
            }
        }

        // Stays null when no service is named "CAMP", which makes the chain end in the generic
        // failure toast.
        campConfig = cmpConfig;

        final Context context = this;
        getUserToken(context, campConfig, userTokenConfigs, 0);
    }

    /**
     * Walks the list one index per callback. Example with services A and B plus CAMP: index 0
     * requests A, a token moves to 1 and requests B, and a token there moves to 2, which equals
     * the size and triggers the CAMP request.
     */
    private void getUserToken(final Context context, final UserTokenHelper.UserTokenConfig campConfig, final ArrayList<UserTokenHelper.UserTokenConfig> userTokenConfigs, final int index) {

        if (index < userTokenConfigs.size()) {

            final UserTokenHelper.UserTokenConfig userTokenConfig = userTokenConfigs.get(index);

            String userToken = UserTokenHelper.getUserToken(this, userTokenConfig.ServiceName);

            API_GetUserProfileCookieTask task = new API_GetUserProfileCookieTask(this,
                    mCurrentUser, userTokenConfig.ClientId, userTokenConfig.ClientSecret, userToken, mDeviceUId);

            task.setCallBack(new API_GetUserProfileCookieTask.API_GetUserProfileCookieTaskCallBack() {
                public void handleResponse(Context context, String token, int tokenExpireSecond, String errorMessage) {

                    // An empty token ends the chain here: later services are not tried, tokens
                    // already saved for earlier services are kept, and the activity stays open.
                    if (!TextUtils.isEmpty(token)) {

                        UserTokenHelper.setUserToken(context, userTokenConfig.ServiceName, token);

                        getUserToken(context, campConfig, userTokenConfigs, index + 1);
                    } else {
                        dismissProgressDialog();

                        String prompt = getString(R.string.login_failed);
                        if (errorMessage != null && !errorMessage.isEmpty())
                            prompt = prompt + "\n" + errorMessage;

                        Toast toast = Toast.makeText(getApplicationContext(), prompt, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
            task.execute();

        } else {

            if (campConfig != null) {
                String userToken = UserTokenHelper.getUserToken(this, campConfig.ServiceName);

                API_GetUserProfileCookieTask task = new API_GetUserProfileCookieTask(this,
                        mCurrentUser, campConfig.ClientId, campConfig.ClientSecret, userToken, mDeviceUId, true);

                task.setCallBack(new API_GetUserProfileCookieTask.API_GetUserProfileCookieTaskCallBack() {
                    public void handleResponse(Context context, String token, int tokenExpireSecond, String errorMessage) {

                        if (!TextUtils.isEmpty(token)) {

                            UserTokenHelper.setUserToken(context, campConfig.ServiceName, token);

                        }

                        // Runs whether or not a token came back, so saveProfile handles both the
                        // success path and the failure toast and dialog dismissal.
                        saveProfile(token, tokenExpireSecond, mCurrentUser, errorMessage);
                    }
                });
                task.execute();
            } else {
                // With no CAMP configuration there is no error detail to show, only the generic
                // failure text.
                dismissProgressDialog();

                String prompt = getString(R.string.login_failed);

                Toast toast = Toast.makeText(getApplicationContext(), prompt, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    private void saveProfile(String token, int tokenExpireSecond, String userLogin, String errorMessage) {
        dismissProgressDialog();

        if (!TextUtils.isEmpty(token)) {

            AppSharedSystemPreference preference = new AppSharedSystemPreference(this);

            preference.setUserToken(token);
            // The expiry is an absolute time in milliseconds; for 3600 seconds it is now +
            // 3,600,000. The 1000L forces long arithmetic so large second counts cannot overflow
            // an int.
            preference.setUserTokenExpireDate(new Date().getTime() + tokenExpireSecond * 1000L);

            preference.setLogout(false);

            setResult(RESULT_OK, getIntent());
            finish();
        } else {

            // On failure no result is set and the activity stays open.
            String prompt = getString(R.string.login_failed);
            if (errorMessage != null && !errorMessage.isEmpty())
                prompt = prompt + "\n" + errorMessage;

            Toast toast = Toast.makeText(getApplicationContext(), prompt, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
