/*
 * Signs a user in and hands the result back to the activity that started it. Company branding for
 * the form comes from the launch intent's extras. When there are none, it comes from company
 * information shared by sibling apps: on Android 11 and later through ordered broadcasts to
 * packages signed with the same certificate, and on earlier versions through a shared file that
 * needs storage permission. A login first gets the CAMP token, then a token for each other
 * configured service in turn, each step started from the previous network callback. The CAMP
 * response decides whether a one-time-password screen runs before the profile is saved, and the
 * config fields and mUserTokenResponse carry the chain across that screen.
 */
package com.syriza.cmp.login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syriza.cmp.R;
import com.syriza.cmp.authenticator.AccountHelper;
import com.syriza.cmp.data.CompanyInformation;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.CAMPAppsSharedPreference;
import com.syriza.cmp.library.DownloadFileTask2;
import com.syriza.cmp.library.PermissionHelper;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.restapi.login.API_GetCompanyInformation;
import com.syriza.cmp.restapi.login.API_GetUserProfileTask;
import com.syriza.cmp.restapi.login.API_GetUserTokenFromLoginTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LoginNewActivity extends Activity {
    /**
     * Logo bytes taken from the extras or from a finished download; returned to the caller as the
     * "Logo" extra when non-empty.
     */
    private byte[] mLogo;
    /**
     * Set in onDestroy so that late download and broadcast callbacks leave the views alone.
     */
    private boolean mIsDestroy = false;

    private AppSharedSystemPreference mSharedPref_system;
    /**
     * Config whose login runs first; its client credentials also go to the OTP screen.
     */
    private UserTokenHelper.UserTokenConfig mUserTokenConfig_CAMP;
    /**
     * Every other service config, logged into one at a time by index.
     */
    private ArrayList<UserTokenHelper.UserTokenConfig> mUserTokenConfigs;

    /**
     * Information waiting to be written to the shared file while the storage permission request is
     * open; mToFinish records whether to finish once that request is answered.
     */
    private CompanyInformation mCompanyInformation;
    private boolean mToFinish = false;

    /**
     * One slot per broadcast reply, sized by the number of broadcasts actually sent.
     */
    private Bundle[] mCompanyInformationBundles;
    /**
     * CAMP login response held until every other service token is fetched, or rebuilt from the OTP
     * result; cleared once the profile is saved.
     */
    private API_GetUserTokenFromLoginTask.UserTokenResponse mUserTokenResponse;
    /**
     * Login account kept for the company information callback in activate.
     */
    private String mLoginAccount;

    private EditText mAccountView;
    private EditText mPasswordView;
    private Button mLoginButton;
    private ImageView mCompanyLogoView;
    /**
     * Progress dialog shown for the whole login chain; null when none is showing.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        mSharedPref_system = new AppSharedSystemPreference(this);

        mAccountView = (EditText) findViewById(R.id.account);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The login IME action and IME_NULL, which an Enter key press reports, both
                // submit; any other action gets default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.text_input_password_toggle).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Compares the current input type with 144 to decide which mode to switch to, and
                // swaps the eye icon to match.
                if (mPasswordView.getInputType() >= 144) {
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((ImageView) view).setImageResource(R.drawable.img_password);
                }
                else {
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((ImageView) view).setImageResource(R.drawable.img_password_active);
                }

                // Changing the input type can move the cursor, so it is put back at the end of any
                // typed text.
                Editable text = mPasswordView.getText();
                if (text != null) {
                    int length = text.length();
                    if (length > 0) mPasswordView.setSelection(length);
                }
            }
        });

        mLoginButton = (Button) findViewById(R.id.sign_in_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToActivate();
            }
        });

        findViewById(R.id.forget_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgetAccountPassword(false);
            }
        });

        findViewById(R.id.forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgetAccountPassword(true);
            }
        });

        findViewById(R.id.register).setVisibility(View.GONE);

        // Launch extras take priority; without them the company details are looked up from sibling
        // apps, which may call setup later.
        Bundle extras = getIntent().getExtras();
        if (extras != null) setup(extras);
        else tryToReadShareInformation();
    }

    /**
     * Applies company branding and account hints from a bundle, either the launch extras or
     * information shared by another app. A blank or whitespace-only company name shows the generic
     * image instead of the company block. The logo comes from the "Logo" bytes when they are
     * non-empty; otherwise it is downloaded from CompanyLogoPath in the background, and with no
     * path it is cleared. A non-blank LoginAccount fills the account field and moves focus to the
     * password field. A non-blank long description enables the info title, which opens showInfo.
     */
    private void setup(Bundle bundle) {
        if (bundle != null) {
            String companyName = bundle.getString("CompanyName");
            String companyLogoPath = bundle.getString("CompanyLogoPath");
            String loginShortDescription = bundle.getString("LoginShortDescription");
            String loginLongDescription = bundle.getString("LoginLongDescription");
            String loginAccount = bundle.getString("LoginAccount");

            if (TextUtils.isEmpty(companyName) || TextUtils.isEmpty(companyName.trim())) {
                findViewById(R.id.image).setVisibility(View.VISIBLE);
                findViewById(R.id.companyInfo).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.image).setVisibility(View.GONE);
                findViewById(R.id.companyInfo).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.companyName)).setText(companyName);

                mCompanyLogoView = (ImageView) findViewById(R.id.companyLogo);
                byte[] logo = bundle.getByteArray("Logo");
                if (logo == null || logo.length <= 0) {
                    if (!TextUtils.isEmpty(companyLogoPath)) getCompanyLogo(companyLogoPath);
                    else mCompanyLogoView.setImageBitmap(null);
                }
                else {
                    mLogo = logo;
                    mCompanyLogoView.setImageBitmap(BitmapFactory.decodeByteArray(mLogo, 0, mLogo.length));
                }
            }

            if (!TextUtils.isEmpty(loginAccount) && !TextUtils.isEmpty(loginAccount.trim())) {
                mAccountView.setText(loginAccount);
                mPasswordView.requestFocus();
            }

            if (!TextUtils.isEmpty(loginShortDescription) && !TextUtils.isEmpty(loginShortDescription.trim()))
                mAccountView.setHint(loginShortDescription);

            View infoTitle = findViewById(R.id.infoTitle);
            if (TextUtils.isEmpty(loginLongDescription) || TextUtils.isEmpty(loginLongDescription.trim()))
                infoTitle.setVisibility(View.GONE);
            else {
                infoTitle.setVisibility(View.VISIBLE);
                infoTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showInfo();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before anything else so that callbacks arriving afterwards see it; the
        // dialog is dismissed so it does not outlive the activity.
        mIsDestroy = true;

        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the OTP screen started by gotoMFAOTP. RESULT_OK resumes the chain
        // with the returned token and profile. Codes 1, 2 and 3 only close the progress dialog,
        // with no message. Any other code, including a cancel (0), shows the login-failed dialog
        // with no description.
        switch(requestCode) {
            case 100:
                switch(resultCode) {
                    case RESULT_OK:
                        MFAOTPLoginSuccessfully(data);
                        break;
                    case 1:
                        stop();
                        break;
                    case 2:
                        stop();
                        break;
                    case 3:
                        stop();
                        break;
                    default:
                        stopForError(null);
                        break;
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both storage permission replies arrive here. The base code leads to reading the shared
        // file. The base code plus one writes the information that tryToWriteShareInformation
        // parked in mCompanyInformation, and then finishes if that was deferred, whether or not
        // permission was granted.
        switch (requestCode) {
            case PermissionHelper.REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE: {
                if (PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) readShareInformation();
                break;
            }

            case PermissionHelper.REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE + 1: {
                if (PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                    if (mCompanyInformation != null) writeShareInformation(mCompanyInformation);
                }
                if (mToFinish) finish();
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Both fields are trimmed before checking, so a password of only spaces counts as empty and
     * outer spaces never reach the server. The password is checked before the account, so when
     * both are empty both show errors and focus ends on the account field, the later assignment.
     */
    public void attemptLogin() {
        // Reset errors.
        mAccountView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String account = mAccountView.getText().toString().trim();
        String password = mPasswordView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that an account was entered.
        if (TextUtils.isEmpty(account)) {
            mAccountView.setError(getString(R.string.error_field_required));
            focusView = mAccountView;
            cancel = true;
        }

        if (cancel) focusView.requestFocus();  // There was an error; don't attempt login and focus the first form field with an error.
        else doLogin(account, password);  // Show a progress spinner, and kick off a background task to perform the user login attempt.
    }

    private void doLogin(String account, String password) {
        // The dialog stays up until stopForError, stop or one of the save paths dismisses it;
        // configs are read again on every attempt.
        progressDialog = QProgressDialog.show(this);

        loadUserTokenConfigs();
        getUserTokenFromLogin(this, account, password, mUserTokenConfig_CAMP, mUserTokenConfigs);
    }

    /**
     * Reads the service configs into fields, which the chain reads again when it resumes in
     * onActivityResult after the OTP screen. The CAMP entry is split out because its login runs
     * first and its response drives the profile and MFA decision; the other services follow in the
     * table's iteration order, which is unspecified.
     */
    private void loadUserTokenConfigs() {
        mUserTokenConfig_CAMP = null;
        mUserTokenConfigs = new ArrayList<UserTokenHelper.UserTokenConfig>();
        for (UserTokenHelper.UserTokenConfig userTokenConfig : UserTokenHelper.getUserTokenConfig(this).values())
            if ("CAMP".equalsIgnoreCase(userTokenConfig.ServiceName)) mUserTokenConfig_CAMP = userTokenConfig;
            else mUserTokenConfigs.add(userTokenConfig);
    }

    /**
     * Starts the chain with the CAMP login. Without a CAMP config no request is made and the
     * failure dialog shows no message. On success the CAMP token is stored under its service name,
     * and the whole response is kept in mUserTokenResponse for the end of the chain. An empty
     * token shows the server's error description instead.
     */
    private void getUserTokenFromLogin(Context context, String account, String password, final UserTokenHelper.UserTokenConfig userTokenConfig_CAMP, final ArrayList<UserTokenHelper.UserTokenConfig> userTokenConfigs) {
        if(userTokenConfig_CAMP!=null) {
            API_GetUserTokenFromLoginTask task = new API_GetUserTokenFromLoginTask(context, account, password, userTokenConfig_CAMP.ClientId, userTokenConfig_CAMP.ClientSecret);
            task.setCallBack(new API_GetUserTokenFromLoginTask.API_GetUserTokenFromLoginCallBack() {
                @Override
                public void handleResponse(Context context, API_GetUserTokenFromLoginTask.UserTokenResponse userTokenResponse) {
                    if (!TextUtils.isEmpty(userTokenResponse.token)) {
                        UserTokenHelper.setUserToken(context, userTokenConfig_CAMP.ServiceName, userTokenResponse.token);
                        mUserTokenResponse = userTokenResponse;
                        getUserTokenFromLoginForOtherServices(context, account, password, userTokenConfig_CAMP, userTokenConfigs, 0);
                    }
                    else stopForError(userTokenResponse.error_description);
                }
            });
            task.execute();
        }
        else stopForError(null);
    }

    /**
     * Logs into the other services one at a time with the same account and password. Each success
     * stores that service's token and recurses with index + 1 from inside the callback, so
     * requests never overlap and the first failure stops the chain. With three other configs,
     * indexes 0, 1 and 2 send requests and index 3 reaches the final branch. Tokens stored before
     * a failure stay stored. At the end, a required OTP hands off to gotoMFAOTP and keeps
     * mUserTokenResponse for the return; otherwise the profile is saved and the response cleared.
     */
    private void getUserTokenFromLoginForOtherServices(final Context context, final String account, final String password, final UserTokenHelper.UserTokenConfig userTokenConfig_CAMP, final ArrayList<UserTokenHelper.UserTokenConfig> userTokenConfigs, final int index) {
        if (index < userTokenConfigs.size()) {
            final UserTokenHelper.UserTokenConfig userTokenConfig = userTokenConfigs.get(index);
            API_GetUserTokenFromLoginTask task = new API_GetUserTokenFromLoginTask(context, account, password, userTokenConfig.ClientId, userTokenConfig.ClientSecret);
            task.setCallBack(new API_GetUserTokenFromLoginTask.API_GetUserTokenFromLoginCallBack() {
                @Override
                public void handleResponse(Context context, API_GetUserTokenFromLoginTask.UserTokenResponse userTokenResponse) {
                    if (!TextUtils.isEmpty(userTokenResponse.token)) {
                        UserTokenHelper.setUserToken(context, userTokenConfig.ServiceName, userTokenResponse.token);
                        getUserTokenFromLoginForOtherServices(context, account, password, userTokenConfig_CAMP, userTokenConfigs, index + 1);
                    }
                    else stopForError(userTokenResponse.error_description);
                }
            });
            task.execute();
        }
        else if (mUserTokenResponse != null) {
            if (mUserTokenResponse.needMFAOTP) {
                gotoMFAOTP(account, mUserTokenResponse.userIdentity, mUserTokenResponse.setMFAOTP, mUserTokenResponse.skipMFAOTP, userTokenConfig_CAMP.ClientId, userTokenConfig_CAMP.ClientSecret, mUserTokenResponse.token);
            }
            else {
                saveProfile(true, mUserTokenResponse.token, mUserTokenResponse.expires_in, mUserTokenResponse.userIdentity, mUserTokenResponse.companyId, mUserTokenResponse.chineseName, mUserTokenResponse.englishName, mUserTokenResponse.email, mUserTokenResponse.error_description, mUserTokenResponse.loginAccount);
                mUserTokenResponse = null;
            }
        }
    }

    /**
     * Rebuilds the login response from the OTP screen's result extras, passing false for the three
     * boolean arguments. It then resumes with the returned login account and OTP code in place of
     * the password.
     */
    private void MFAOTPLoginSuccessfully(final Intent intent) {
        mUserTokenResponse = new API_GetUserTokenFromLoginTask.UserTokenResponse(intent.getStringExtra("token"), intent.getIntExtra("expires_in", 0), intent.getStringExtra("error_description"), false, false, false, intent.getStringExtra("currentUser"), intent.getStringExtra("companyID"), intent.getStringExtra("chineseName"), intent.getStringExtra("englishName"), intent.getStringExtra("email"), intent.getStringExtra("loginAccount"));
        // The service configs are read again when the activity was recreated meanwhile.
        if (mUserTokenConfig_CAMP == null || mUserTokenConfigs == null) loadUserTokenConfigs();
        getUserTokenForOtherServices(this, mUserTokenResponse.loginAccount, intent.getStringExtra("otpCode"), mUserTokenConfig_CAMP, mUserTokenConfigs, 0);
    }

    /**
     * Second pass after the OTP screen. For each other service it sends the token stored in the
     * first pass together with the OTP code, and stores the returned token in its place, one
     * request at a time by index. Only the token from each reply is used. An empty token stops the
     * chain with that service's error. Once all are done, the CAMP token from the OTP result is
     * stored if non-empty and the profile is saved; an empty config list goes straight to saving.
     */
    private void getUserTokenForOtherServices(final Context context, final String account, final String otpCode, final UserTokenHelper.UserTokenConfig userTokenConfig_CAMP, final ArrayList<UserTokenHelper.UserTokenConfig> userTokenConfigs, final int index) {
        if (index < userTokenConfigs.size()) {
            final UserTokenHelper.UserTokenConfig userTokenConfig = userTokenConfigs.get(index);
            API_GetUserProfileTask task = new API_GetUserProfileTask(context, account, UserTokenHelper.getUserToken(context, userTokenConfig.ServiceName), otpCode, userTokenConfig.ClientId, userTokenConfig.ClientSecret);
            task.setCallBack(new API_GetUserProfileTask.GetUserProfileTaskCallBack() {
                @Override
                public void handleResponse(Context context, String token, int expiresIn, String userIdentity, String companyId, String chineseName, String englishName, String email, String errorDescription, String loginAccount) {
                    if (!TextUtils.isEmpty(token)) {
                        UserTokenHelper.setUserToken(context, userTokenConfig.ServiceName, token);
                        getUserTokenForOtherServices(context, account, otpCode, userTokenConfig_CAMP, userTokenConfigs, index + 1);
                    }
                    else stopForError(errorDescription);
                }
            });
            task.execute();
        }
        else if (mUserTokenResponse != null) {
            if (!TextUtils.isEmpty(mUserTokenResponse.token))
                UserTokenHelper.setUserToken(context, userTokenConfig_CAMP.ServiceName, mUserTokenResponse.token);

            saveProfile(true, mUserTokenResponse.token, mUserTokenResponse.expires_in, mUserTokenResponse.userIdentity, mUserTokenResponse.companyId, mUserTokenResponse.chineseName, mUserTokenResponse.englishName, mUserTokenResponse.email, mUserTokenResponse.error_description, mUserTokenResponse.loginAccount);
            mUserTokenResponse = null;
        }
    }

    /**
     * Returns result code 1, carrying the same extras the activity was launched with.
     */
    private void backToActivate() {
        Intent intent = new Intent();
        if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
        setResult(1, intent);
        finish();
    }

    private void showInfo() {
        // Reads the current intent extras, which readShareInformation or the broadcast receiver
        // may have replaced after launch. If the AppCompat builder throws, the framework
        // AlertDialog shows the same message.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                new AlertDialog.Builder(this)
                        .setMessage(extras.getString("LoginLongDescription"))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
            catch(Exception exception) {
                new android.app.AlertDialog.Builder(this)
                        .setMessage(extras.getString("LoginLongDescription"))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Downloads the logo in the background; a null pair or missing payload is ignored, so the view
     * keeps its current image.
     */
    private void getCompanyLogo(String companyLogoPath) {
		DownloadFileTask2 task = new DownloadFileTask2(this);
		task.setCallBack(new DownloadFileTask2.DownloadFileTaskCallBack() {
			@Override
			public void handleResponse(Pair<Integer, Pair<String, byte[]>> pair, Bundle bundle) {
				if (pair != null && pair.second != null)
					saveCompanyLogo(pair.first, pair.second.second, null);
			}
		});
		task.execute(companyLogoPath);
    }

    /**
     * Shows the login-failed dialog, with the same AppCompat-to-framework fallback as showInfo; a
     * null description gives a dialog with only the title.
     */
    private void stopForError(String errorDescription) {
        dismissProgressDialog();

        try {
            new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.login_failed)
                    .setMessage(errorDescription)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
        catch(Exception exception) {
            new android.app.AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.login_failed)
                    .setMessage(errorDescription)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Ends an attempt without any message; used for OTP result codes 1 to 3.
     */
    private void stop() {
        dismissProgressDialog();
    }

    private void saveProfile(boolean saveToAccount, String token, int expiresIn, String userIdentity, String companyId, String chineseName, String englishName, String email, String errorDescription, String loginAccount) {
        // Without both a user identity and a company id, nothing is saved and the given error
        // description is shown.
        if (TextUtils.isEmpty(userIdentity) || TextUtils.isEmpty(companyId)) stopForError(errorDescription);
        else {
            if (!TextUtils.isEmpty(token)) {
                mSharedPref_system.setUserToken(token);
                // expiresIn is multiplied in long arithmetic. For 3600 the expiry is now plus
                // 3,600,000 ms, and the 1000L keeps large values from overflowing an int.
                mSharedPref_system.setUserTokenExpireDate((new Date()).getTime() + expiresIn * 1000L);
            }

            mSharedPref_system.setCurrentUser(userIdentity);
            mSharedPref_system.setCompanyID(companyId);

            // Null names are stored, and passed to the account, as empty strings; the email is
            // stored as given.
            if (chineseName == null) chineseName = "";
            if (englishName == null) englishName = "";

            mSharedPref_system.setChineseName(chineseName);
            mSharedPref_system.setEnglishName(englishName);
            mSharedPref_system.setEmail(email);
            mSharedPref_system.setLogout(false);

            if (saveToAccount) AccountHelper.addAccount(this, userIdentity, companyId, chineseName, englishName, email, loginAccount);

            Bundle extras = getIntent().getExtras();
            // The activating company's branding is kept only when the screen came from activation
            // and the user's company id equals the extras' companyId, compared ignoring case. In
            // that case the result carries the logo and company name back. Otherwise the stored
            // company information and logo file are discarded, and activate fetches the user's own
            // company.
            if (extras != null && extras.getBoolean("isFromActivate") && companyId.equalsIgnoreCase(extras.getString("companyId"))) {
                dismissProgressDialog();

                mSharedPref_system.setLoginAccount(loginAccount);

                CompanyInformation companyInformation = new CompanyInformation(extras.getString("LoginShortDescription"), extras.getString("LoginLongDescription"), extras.getString("CompanyLogoPath"), extras.getString("CompanyName"), loginAccount, (new Date()).getTime());
                mSharedPref_system.setCompanyInformation(companyInformation);

                // False means a storage permission prompt is pending, so finishing happens in
                // onRequestPermissionsResult instead of here.
                boolean finish = tryToWriteShareInformation(companyInformation, true);

                Intent intent = new Intent();
                if (extras != null) {
                    if (mLogo != null && mLogo.length > 0) intent.putExtra("Logo", mLogo);
                    intent.putExtra("CompanyName", extras.getString("CompanyName"));
                }
                setResult(RESULT_OK, intent);
                if (finish) finish();
            }
            else {
                mSharedPref_system.clearCompanyInformation();
                mSharedPref_system.setLoginAccount(loginAccount);
                CompanyInformation.getCompanyLogoFile(this).delete();

                activate(companyId, loginAccount);
            }
        }
    }

    private void tryToReadShareInformation() {
        // On Android 11 and later, asks sibling apps for their company information by ordered
        // broadcast. Earlier versions read the shared file; when permission must first be
        // requested, onRequestPermissionsResult does the read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A receiver that set no result extras yields null; an empty bundle replaces
                    // it so the reply still fills a slot.
                    Bundle results = getResultExtras(false);
                    if (results == null) results = new Bundle();

                    // Store the reply in the first free slot
                    int i;
                    // Replies are delivered on the main thread, so by then the array has been
                    // assigned after the sends returned.
                    for (i=0; i < mCompanyInformationBundles.length; i++) {
                        if (mCompanyInformationBundles[i] == null) {
                            mCompanyInformationBundles[i] = results;
                            break;
                        }
                    }

                    // Once the last slot is filled, use the most recently logged-in information
                    if (i == mCompanyInformationBundles.length - 1) {
                        Bundle latest = null;
                        long time = 0;

                        // The newest LoginDate wins. The first bundle is always the starting
                        // point, so replies without a date (read as 0) are used only if none is
                        // newer, and ties keep the earlier slot.
                        for (Bundle bundle : mCompanyInformationBundles) {
                            long d = bundle.getLong("LoginDate", 0);
                            if (latest == null || d > time) {
                                latest = bundle;
                                time = d;
                            }
                        }

                        if (latest != null) {
                            // Stored even after destroy. The intent and form change only while the
                            // activity lives, and setup runs only when no account has been typed,
                            // so user input is not overwritten.
                            mSharedPref_system.setCompanyInformation(new CompanyInformation(latest));

                            if (!mIsDestroy) {
                                getIntent().putExtras(latest);

                                if (mAccountView.getText().toString().trim().length() <= 0) setup(latest);
                            }
                        }
                    }
                }
            };

            // Zero broadcasts sent gives an empty array, and no reply is then handled.
            mCompanyInformationBundles = new Bundle[sendImplicitOrderedBroadcast(new Intent("com.syriza.cmp.action.QUERY_COMPANY_INFORMATION"), Manifest.permission.INTERNET, receiver, null, -1, null, null, false)];
        }
        else {
            if (PermissionHelper.checkRequestPermission_ExternalStorage(this)) readShareInformation();
        }
    }

    /**
     * Loads information from the shared file, if there is any. Its bundle is merged into the
     * intent extras, where showInfo, backToActivate and saveProfile read it, and it is also stored
     * in preferences and shown. A null result changes nothing.
     */
    private void readShareInformation() {
        CompanyInformation companyInformation = new CAMPAppsSharedPreference().readSharedInfo();

        if (companyInformation != null) {
            Bundle bundle = companyInformation.getBundle();

            getIntent().putExtras(bundle);

            mSharedPref_system.setCompanyInformation(companyInformation);

            setup(bundle);
        }
    }

    /**
     * Returns whether the caller may finish now. On Android 11 and later it returns true without
     * writing the file. Below that, the file is written at once when permission is already
     * granted. Otherwise the information and toFinish are kept for onRequestPermissionsResult, and
     * false is returned.
     */
    private boolean tryToWriteShareInformation(CompanyInformation companyInformation, boolean toFinish) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return true;
        else if (PermissionHelper.checkRequestPermission_ExternalStorage(this, 1)) {
            writeShareInformation(companyInformation);
            return true;
        }
        else {
            mCompanyInformation = companyInformation;
            mToFinish = toFinish;

            return false;
        }
    }

    private void writeShareInformation(CompanyInformation companyInformation) {
        new CAMPAppsSharedPreference().writeSharedInfo(companyInformation);
    }

    private void dismissProgressDialog() {
		// Nulling the field makes repeated calls harmless, since several paths call this.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
    }

    /**
     * Fetches company information for the user's company. The callback stamps the kept login
     * account and the current time on the result before saving, and a null result still reaches
     * saveCompanyInformation.
     */
    private void activate(String companyId, String loginAccount) {
        mLoginAccount = loginAccount;

        API_GetCompanyInformation task = new API_GetCompanyInformation(this, companyId);
        task.setCallBack(new API_GetCompanyInformation.API_GetCompanyInformationCallBack() {
            @Override
            public void handleResponse(String completionNotice, CompanyInformation companyInformation) {
                if (companyInformation != null) {
                    companyInformation.setLoginAccount(mLoginAccount);
                    companyInformation.setLoginDate((new Date()).getTime());
                }
                saveCompanyInformation(companyInformation);
            }
        });
        task.get();
    }

    /**
     * Stores and shares the fetched information when present, then returns RESULT_OK with its
     * bundle as extras. A null result still returns RESULT_OK, with no extras, and finishes; a
     * pending permission prompt delays finishing.
     */
    private void saveCompanyInformation(CompanyInformation companyInformation) {
        boolean finish = true;

        if (companyInformation != null) {
            mSharedPref_system.setCompanyInformation(companyInformation);
            finish = tryToWriteShareInformation(companyInformation, true);
        }

        dismissProgressDialog();

        Intent intent = new Intent();
        if (companyInformation != null) intent.putExtras(companyInformation.getBundle());
        setResult(RESULT_OK, intent);

        if (finish) finish();
    }

    private void saveCompanyLogo(int statusCode, byte[] data, String savePath) {
        // Accepts only non-null data with status 200, and only while the activity lives; empty
        // data is kept in mLogo but not decoded.
        if (data != null && statusCode == 200) {
            if (!mIsDestroy) {
                mLogo = data;

                if (mCompanyLogoView != null && data != null && data.length > 0)
                    mCompanyLogoView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            }
        }
    }

    /**
     * Opens the recovery screen; true selects password recovery and false selects account
     * recovery.
     */
    private void forgetAccountPassword(boolean isForgetPassword) {
        Intent intent = new Intent(this, ForgetIdPwdActivity.class);
        intent.putExtra("IsForgetPassword", isForgetPassword);
        startActivity(intent);
    }

    private void register() {
        startActivity(new Intent(this, AgreementActivity.class));
    }

    /**
     * Starts the OTP screen with request code 100, which onActivityResult sends to
     * MFAOTPLoginSuccessfully on success; the CAMP client credentials and token go along.
     */
    private void gotoMFAOTP(String account, String userIdentity, boolean setMFAOTP, boolean skipMFAOTP, String clientId, String clientSecret, String token) {
        Intent intent = new Intent(this, MFAOTPActivity.class);
        intent.putExtra("Account", account);
        intent.putExtra("UserId", userIdentity);
        intent.putExtra("ClientId", clientId);
        intent.putExtra("ClientSecret", clientSecret);
        intent.putExtra("Token", token);
        intent.putExtra("SetMFAOTP", setMFAOTP);
        intent.putExtra("SkipMFAOTP", skipMFAOTP);
        startActivityForResult(intent, 100);
    }

    /**
     * Sends a separate ordered broadcast to each matching receiver whose package is signed with
     * this app's certificate, and returns how many were sent. Only the first receiver from this
     * package is skipped. A later one from this package passes the signature check and is sent.
     */
    private int sendImplicitOrderedBroadcast(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtra, boolean sequentialPriority) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> receiverInfos = packageManager.queryBroadcastReceivers(intent, 0);
        int visibleReceivers = receiverInfos == null ? 0 : receiverInfos.size();

        // Sorts by descending filter priority; receivers with priorities 5 and 10 are sent 10
        // first.
        if (sequentialPriority) Collections.sort(receiverInfos, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo o1, ResolveInfo o2) {
                return o2.filter.getPriority() - o1.filter.getPriority();
            }
        });

        boolean skippedReceiver = false;
        int sentReceivers = 0;

        for (ResolveInfo resolveInfo : receiverInfos) {
            ComponentName componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);

            // Skip the receiver with the same package name
            if(!skippedReceiver && getPackageName().equals(componentName.getPackageName())) {
                skippedReceiver = true;
                continue;
            }

            // Only query apps signed with the same certificate as this app
            if (packageManager.checkSignatures(getPackageName(), componentName.getPackageName()) != PackageManager.SIGNATURE_MATCH) continue;

            Intent newIntent = new Intent(intent);
            // An explicit component lets the broadcast reach manifest-declared receivers, which
            // recent Android versions skip for implicit broadcasts.
            newIntent.setComponent(componentName);

            sendOrderedBroadcast(newIntent, receiverPermission, resultReceiver, scheduler, initialCode, initialData, initialExtra);
            sentReceivers++;
        }

        return sentReceivers;
    }
}
