/*
 * Runs the login screen. It takes an account and password, gets a token from the service
 * configured as "CAMP", then gets tokens from each other configured service one after another,
 * sends the user to an OTP screen when the CAMP response asks for it, and finally stores the
 * profile and returns company information to the caller. The company branding on the form comes
 * from the intent extras; when there are none, it comes from other apps via ordered broadcasts
 * (API level 30 and up) or from shared external storage. Every network step is asynchronous, so
 * each callback starts the next step. mUserTokenResponse carries the CAMP response across that
 * chain and across the OTP round trip. The progress dialog opened by doLogin is closed through
 * dismissProgressDialog on each success or failure path.
 */
package com.taltario.camp.qpay;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syriza.cmp.authenticator.AccountHelper;
import com.syriza.cmp.data.CompanyInformation;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.CAMPAppsSharedPreference;
import com.syriza.cmp.library.DownloadFileTask2;
import com.syriza.cmp.library.PermissionHelper;
import com.syriza.cmp.library.QProgressDialog;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.login.AgreementActivity;
import com.syriza.cmp.login.MFAOTPActivity;
import com.syriza.cmp.restapi.login.API_GetCompanyInformation;
import com.syriza.cmp.restapi.login.API_GetUserProfileTask;
import com.syriza.cmp.restapi.login.API_GetUserTokenFromLoginTask;
import com.taltario.camp.qpay.library.AppSharedPreference;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.restapi.mycar.API_SecurityRedirect;
import com.taltario.camp.qpay.view.MainActivity;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScannerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LoginNewActivity extends Activity {
  /**
   * Serves two purposes: the request code for the network-state permission prompt and the request
   * code for the OTP activity. The permission answer arrives in onRequestPermissionsResult and the
   * OTP result in onActivityResult, so the two never meet in one handler.
   */
  private static final int REQUEST_CODE = 100;

  // UI references.
  private EditText mAccountView;
  /**
   * Holds company information whose write to shared storage waits on a permission prompt.
   * onRequestPermissionsResult writes it once the prompt is granted.
   */
  private CompanyInformation mCompanyInformation;
  /**
   * Holds one slot for each app that the company-information query was sent to. Slots fill in
   * reply order. The array is only created on API level 30 and up.
   */
  private Bundle[] mCompanyInformationBundles;
  private ImageView mCompanyLogoView;
  /**
   * Carries the login account into the asynchronous company-information callback in activate.
   */
  private String mLoginAccount;
  private Button mLoginButton;
  /**
   * Holds the logo bytes taken from the extras or from a finished download. saveProfile hands them
   * back to the caller as the "Logo" extra.
   */
  private byte[] mLogo;
  private EditText mPasswordView;
  /**
   * Set by loadUserTokenConfigs. It stays null when no config is named "CAMP", and then every
   * login attempt fails at once.
   */
  private UserTokenHelper.UserTokenConfig mUserTokenConfig_CAMP;
  /**
   * Holds the non-CAMP service configs in the order they came from UserTokenHelper. Tokens are
   * fetched in that order, index by index.
   */
  private ArrayList<UserTokenHelper.UserTokenConfig> mUserTokenConfigs;
  /**
   * Holds the CAMP login response, or the rebuilt response after OTP, until the service chain
   * ends. It is cleared after saveProfile so a later chain cannot reuse it.
   */
  private API_GetUserTokenFromLoginTask.UserTokenResponse mUserTokenResponse;
  private NetworkMonitor networkMonitor;
  private Dialog progressDialog;
  // Tracking activity is destroyed or not.
  private boolean mIsDestroy = false;
  /**
   * Set when finishing must wait for the answer to the storage write permission.
   * onRequestPermissionsResult then finishes regardless of the answer.
   */
  private boolean mToFinish = false;
  /**
   * Copied into the result intent as "isAutoLogin" by saveCompanyInformation.
   */
  private boolean isAutoLogin = false;
  private boolean isLoginChange = false;

  @Override
  protected void onStart() {
    super.onStart();
    // networkMonitor is only created once ACCESS_NETWORK_STATE is granted. If the prompt is still
    // open on first launch, monitoring does not start here but on a later onStart.
    if (networkMonitor != null) {
      networkMonitor.startMonitoring();
    }
  }

  private void initializeNetworkMonitor() {
    networkMonitor = new NetworkMonitor(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When the permission is missing, the monitor is created in onRequestPermissionsResult after
    // the user grants it.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, REQUEST_CODE);
    } else {
      initializeNetworkMonitor();
    }

    // Set up the login form.
    setContentView(R.layout.activity_login_new);
    mAccountView = findViewById(R.id.account);
    mPasswordView = findViewById(R.id.password);
    mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Submits on the IME action whose id is R.id.login, or on IME_NULL, which is what a
        // hardware Enter key reports.
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
          attemptLogin();
          return true;
        }
        return false;
      }
    });

    findViewById(R.id.text_input_password_toggle).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int inputType;
        // Toggles the field between two input-type values. For example, a current value of 0x91
        // passes the >= 0x90 test, so the field switches to 0x81 and shows img_password; a value
        // of 0x81 fails the test and switches to 0x91 with the active icon.
        if (mPasswordView.getInputType() >= 0x90) {
          mPasswordView.setInputType(0x81);
          ImageView imageView = (ImageView) v;
          imageView.setImageResource(R.drawable.img_password);
        } else {
          mPasswordView.setInputType(0x91);
          ImageView imageView = (ImageView) v;
          imageView.setImageResource(R.drawable.img_password_active);
        }
        // Changing the input type moves the cursor, so it is put back at the end. For example, an
        // 8-character password gets setSelection(8); an empty field is left alone.
        Editable text = mPasswordView.getText();
        if (text != null) {
          inputType = text.length();
          if (inputType > 0)
            mPasswordView.setSelection(inputType);
        }
      }
    });

    mLoginButton = findViewById(R.id.sign_in_button);
    // Before a credential login, clears the guest flag and the stored auth token for the current
    // company. The auto-redirect check at the end of onCreate then no longer applies on the next
    // launch.
    mLoginButton.setOnClickListener((v) -> {
      String companyID = new AppSharedSystemPreference(LoginNewActivity.this).getCompanyID();
      AppSharedRouteData appSharedRouteData = new AppSharedRouteData(getApplicationContext(), companyID);
      appSharedRouteData.setIsGuest(false);
      appSharedRouteData.setAuthToken("");
      attemptLogin();
    });


    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        backToActivate();
      }
    });

    findViewById(R.id.forget_id).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        forgetAccountPassword(false);
      }
    });

    findViewById(R.id.forget_pwd).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        forgetAccountPassword(true);
      }
    });

    findViewById(R.id.register).setVisibility(View.GONE);

    // Without extras, branding is looked up from other apps or from shared storage. With extras,
    // the form is filled straight from them.
    Bundle bundle = getIntent().getExtras();
    if (bundle == null) {
      tryToReadShareInformation();

    } else {
      setup(bundle);
    }

    String companyID = new com.taltario.camp.qpay.library.AppSharedSystemPreference(this).getCompanyID();
    AppSharedRouteData appSharedRouteData = new AppSharedRouteData(this, companyID);
    // When the stored login state is false, a red failure hint is inserted as child index 3 of the
    // parent of the companyInfo block.
    boolean isLogin = appSharedRouteData.getLoginState();
    if (!isLogin) {
      LinearLayout companyInfo = findViewById(R.id.companyInfo);
      TextView textView = new TextView(this);
      textView.setText(R.string.login_fail_hint);
      textView.setGravity(Gravity.CENTER_HORIZONTAL);
      textView.setTextColor(Color.rgb(255, 0, 0));
      LinearLayout linearLayout = (LinearLayout) companyInfo.getParent();
      linearLayout.addView(textView, 3);
    }

    // Builds the code-login button at runtime. It copies the login button's layout params, sets
    // width 0, sets height to 46dp converted to pixels, and is inserted as child index 6 of the
    // login button's parent.
    Button loginWithCode = new Button(this);
    loginWithCode.setText(R.string.txt_login_with_code);
    loginWithCode.setLayoutParams(mLoginButton.getLayoutParams());
    loginWithCode.setWidth(0);
    int h = new CommonFunction().pxFromDp(getBaseContext(),46f);
    loginWithCode.setHeight(h);
    loginWithCode.setTextSize(18);
    loginWithCode.setBackgroundResource(R.drawable.bg_button_qrcode);
    loginWithCode.setTextColor(Color.parseColor("#FFFFFF"));
    LinearLayout linearLayout = (LinearLayout) mLoginButton.getParent();
    linearLayout.addView(loginWithCode, 6);
    loginWithCode.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getBaseContext(), CodeScannerActivity.class);
        intent.putExtra("isGuest", false);
        // Starts the scanner with request code 0. onActivityResult does not handle that code and
        // passes it to super.
        startActivityForResult(intent, 0);
      }
    });

    // A stored non-empty auth token with the guest flag set skips the form. It sets the API URL
    // and the key from CommonFunction.DecryptAES, opens MainActivity and finishes this activity.
    if(!appSharedRouteData.getAuthToken().isEmpty()){
      if(appSharedRouteData.getIsGuest()){
        AppSharedPreference mAppSharedPreference = new AppSharedPreference(this);
        mAppSharedPreference.setApiUrl(getString(R.string.qpay_api_url));
        CommonFunction commonFunction = new CommonFunction();
        mAppSharedPreference.setApiKey(commonFunction.DecryptAES("Jxez9KotiH7bmhybJNwCiwe+u6CcHqomHCjlqFw4y9TFGKA0BQiCdFPNqMXWDMXW"));
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isAutoLogin",false);
        startActivity(intent);
        finish();
      }
    }
  }

  /**
   * Fills the form from a bundle. A non-blank company name shows the company block and logo;
   * otherwise the generic image is shown. A non-blank account is prefilled and focus moves to the
   * password. A short description becomes the account hint. A long description makes infoTitle
   * visible and opens showInfo when tapped.
   */
  private void setup(Bundle bundle) {
    if (bundle != null) {
      String companyName = bundle.getString("CompanyName");
      String companyLogo = bundle.getString("CompanyLogoPath");
      String loginShortDescription = bundle.getString("LoginShortDescription");
      String loginLongDescription = bundle.getString("LoginLongDescription");
      String loginAccount = bundle.getString("LoginAccount");

      // Blank names such as "  " count as empty. Both the empty and the trimmed value are tested.
      if (!TextUtils.isEmpty(companyName) && !TextUtils.isEmpty(companyName.trim())) {
        findViewById(R.id.image).setVisibility(View.GONE);
        findViewById(R.id.companyInfo).setVisibility(View.VISIBLE);
        TextView companyNameTextView = findViewById(R.id.companyName);
        companyNameTextView.setText(companyName);

        mCompanyLogoView = findViewById(R.id.companyLogo);
        // Bytes in "Logo" take priority over "CompanyLogoPath". A path starts a download that
        // updates mCompanyLogoView later through saveCompanyLogo. Having neither clears the image.
        byte[] logo = bundle.getByteArray("Logo");
        if (logo != null && logo.length > 0) {
          mLogo = logo;
          mCompanyLogoView.setImageBitmap(BitmapFactory.decodeByteArray(logo, 0, logo.length));
        } else {
          if (TextUtils.isEmpty(companyLogo))
            mCompanyLogoView.setImageBitmap(null);
          else
            getCompanyLogo(companyLogo);
        }
      } else {
        findViewById(R.id.image).setVisibility(View.VISIBLE);
        findViewById(R.id.companyInfo).setVisibility(View.GONE);
      }
      if (!TextUtils.isEmpty(loginAccount) && !TextUtils.isEmpty(loginAccount.trim())) {
        mAccountView.setText(loginAccount);
        mPasswordView.requestFocus();
      }


      if (!TextUtils.isEmpty(loginShortDescription) && !TextUtils.isEmpty(loginShortDescription.trim())) {
        mAccountView.setHint(loginShortDescription);
      }

      View infoTitle = findViewById(R.id.infoTitle);
      // A missing or whitespace-only long description hides infoTitle, so showInfo is never
      // reached with an empty message from this screen.
      if (TextUtils.isEmpty(loginLongDescription) || TextUtils.isEmpty(loginLongDescription.trim())) {
        infoTitle.setVisibility(View.GONE);
      } else {
        infoTitle.setVisibility(View.VISIBLE);
        infoTitle.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showInfo();
          }
        });
      }
    }
  }


  @Override
  protected void onDestroy() {
    // Set before the dialog is dismissed so that late callbacks, such as the logo download or the
    // broadcast replies, skip their UI updates.
    mIsDestroy = true;
    dismissProgressDialog();
    super.onDestroy();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (networkMonitor != null) {
      networkMonitor.stopMonitoring();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_CODE) {
      // If the permission is granted, initialize the network monitor.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        initializeNetworkMonitor();
      }
    }
    // The external-storage code answers the read prompt from tryToReadShareInformation. The code
    // plus one answers the write path: the pending mCompanyInformation is written on a grant, and
    // a deferred finish happens either way.
    if (requestCode == PermissionHelper.REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE) {
      if (PermissionHelper
          .onRequestPermissionsResult(requestCode, permissions, grantResults))
        readShareInformation();
    } else if (requestCode == PermissionHelper.REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE + 1) {
      if (PermissionHelper
          .onRequestPermissionsResult(requestCode, permissions, grantResults)) {
        if (mCompanyInformation != null)
          writeShareInformation(mCompanyInformation);
      }

      if (mToFinish)
        finish();
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  /**
   * Attempts to sign in with the account specified by the login form.
   * If a field is missing, the errors are presented and no actual login
   * attempt is made.
   */
  public void attemptLogin() {

    // Reset errors.
    mAccountView.setError(null);
    mPasswordView.setError(null);

    // Store values at the time of the login attempt.
    String account = mAccountView.getText().toString();
    String password = mPasswordView.getText().toString();

    boolean cancel = false;
    View focusView = null;

    // The password is checked before the account, so when both are empty the later assignment
    // leaves focusView on the account field, which is the first field of the form.
    if (TextUtils.isEmpty(password)) {
      mPasswordView.setError(getString(R.string.error_field_required));
      focusView = mPasswordView;
      cancel = true;
    }

    if (TextUtils.isEmpty(account)) {
      mAccountView.setError(getString(R.string.error_field_required));
      focusView = mAccountView;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt login and focus the first
      // form field with an error.
      focusView.requestFocus();
    } else {
      // Only reached when both fields are non-empty. No other check on format or length happens
      // here.
      doLogin(account, password);
    }

  }

  private void doLogin(String account, String password) {

    // The dialog stays up across the whole asynchronous chain. stopForError, stop, saveProfile and
    // saveCompanyInformation each close it through dismissProgressDialog.
    progressDialog = QProgressDialog.show(this);

    // Configs are reloaded on every attempt. The fields also let the chain resume in
    // MFAOTPLoginSuccessfully.
    loadUserTokenConfigs();
    getUserTokenFromLogin(this, account, password, mUserTokenConfig_CAMP, mUserTokenConfigs);
  }

  /**
   * Reads the service configs into fields, which the chain reads again when it resumes after the
   * OTP screen. The CAMP entry is split out because its login runs first.
   */
  private void loadUserTokenConfigs() {
    // Reset first so a CAMP entry from an earlier attempt cannot survive. The name match ignores
    // case, so "camp" also counts. If several entries match, the last one iterated wins.
    mUserTokenConfig_CAMP = null;
    mUserTokenConfigs = new ArrayList<>();
    for (UserTokenHelper.UserTokenConfig userTokenConfig : UserTokenHelper.getUserTokenConfig(this).values()) {
      if ("CAMP".equalsIgnoreCase(userTokenConfig.ServiceName))
        mUserTokenConfig_CAMP = userTokenConfig;
      else
        mUserTokenConfigs.add(userTokenConfig);
    }
  }

  private void getUserTokenFromLogin(final Context context, final String account, final String password, final UserTokenHelper.UserTokenConfig userTokenConfig_CAMP, final ArrayList<UserTokenHelper.UserTokenConfig> userTokenConfigs) {

    // A missing CAMP config fails with the generic message only, because there is no server
    // description to add.
    if (userTokenConfig_CAMP != null) {
      API_GetUserTokenFromLoginTask task = new API_GetUserTokenFromLoginTask(context, account, password, userTokenConfig_CAMP.ClientId, userTokenConfig_CAMP.ClientSecret);
      task.setCallBack(new API_GetUserTokenFromLoginTask.API_GetUserTokenFromLoginCallBack() {
        @Override
        public void handleResponse(Context context, API_GetUserTokenFromLoginTask.UserTokenResponse userTokenResponse) {
          // On success, the CAMP token is stored under its service name and the whole response is
          // kept in mUserTokenResponse for the end of the chain. The other services then start at
          // index 0. An empty token fails without a description.
          if (!TextUtils.isEmpty(userTokenResponse.token)) {
            UserTokenHelper.setUserToken(context, userTokenConfig_CAMP.ServiceName, userTokenResponse.token);
            mUserTokenResponse = userTokenResponse;
            getUserTokenFromLoginForOtherServices(context, account, password, userTokenConfig_CAMP, userTokenConfigs, 0);
          } else {
            stopForError(null);
          }
        }
      });
      task.execute();
    } else {
      stopForError(null);
    }
  }

  /**
   * Closes the dialog and shows the login_failed text as a centered long toast. A non-empty
   * description is appended on a new line; null or empty adds nothing.
   */
  private void stopForError(String errorDescription) {
    dismissProgressDialog();
    String txt = getString(R.string.login_failed);
    if (errorDescription != null && errorDescription.length() > 0)
      txt += "\n" + errorDescription;
    Toast toast = Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  private void getUserTokenFromLoginForOtherServices(final Context context, final String account, final String password, final UserTokenHelper.UserTokenConfig userTokenConfig_CAMP, final ArrayList<UserTokenHelper.UserTokenConfig> userTokenConfigs, int index) {

    // Requests one service at a time, and each step starts only from the previous step's callback.
    // For example, with two other services the steps are index 0, then 1, then 2, which equals the
    // size and ends the chain. A failure at any index stops it, and tokens already stored for
    // earlier services are kept.
    if (index < userTokenConfigs.size()) {
      final UserTokenHelper.UserTokenConfig userTokenConfig = userTokenConfigs.get(index);

      API_GetUserTokenFromLoginTask task = new API_GetUserTokenFromLoginTask(context, account, password, userTokenConfig.ClientId, userTokenConfig.ClientSecret);
      task.setCallBack(new API_GetUserTokenFromLoginTask.API_GetUserTokenFromLoginCallBack() {
        @Override
        public void handleResponse(Context context, API_GetUserTokenFromLoginTask.UserTokenResponse userTokenResponse) {
          if (!TextUtils.isEmpty(userTokenResponse.token)) {
            UserTokenHelper.setUserToken(context, userTokenConfig.ServiceName, userTokenResponse.token);
            getUserTokenFromLoginForOtherServices(context, account, password, userTokenConfig_CAMP, userTokenConfigs, index + 1);
          } else {
            stopForError(userTokenResponse.error_description);
          }
        }
      });
      task.execute();
    } else {
      // At the end of the chain, a response that does not need MFA goes straight to saveProfile
      // and is cleared. Otherwise the OTP screen is opened with the CAMP client credentials and
      // token, and the response is kept until the OTP result comes back.
      if (mUserTokenResponse != null) {
        if (!mUserTokenResponse.needMFAOTP) {
          saveProfile(true, mUserTokenResponse.token, mUserTokenResponse.expires_in, mUserTokenResponse.userIdentity, mUserTokenResponse.companyId, mUserTokenResponse.chineseName, mUserTokenResponse.englishName, mUserTokenResponse.email, mUserTokenResponse.error_description, mUserTokenResponse.loginAccount);
          mUserTokenResponse = null;
        } else {
          gotoMFAOTP(account, mUserTokenResponse.userIdentity, mUserTokenResponse.setMFAOTP, mUserTokenResponse.skipMFAOTP, userTokenConfig_CAMP.ClientId, userTokenConfig_CAMP.ClientSecret, mUserTokenResponse.token);
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only results from the OTP screen are handled here. Result codes 1, 2 and 3 just close the
    // dialog with no message; any other code besides RESULT_OK shows the failure toast.
    if (requestCode == REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        MFAOTPLoginSuccessfully(data);
      } else if (resultCode == 1) {
        stop();
      } else if (resultCode == 2) {
        stop();
      } else if (resultCode == 3) {
        stop();
      } else {
        stopForError(null);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private void MFAOTPLoginSuccessfully(Intent data) {
    // Replaces the CAMP response with the values the OTP screen returned. expires_in falls back to
    // 0 when the extra is missing.
    mUserTokenResponse = new API_GetUserTokenFromLoginTask.UserTokenResponse(
            data.getStringExtra("token"),
            data.getIntExtra("expires_in", 0),
            data.getStringExtra("error_description"),
            false, false, false,
            data.getStringExtra("currentUser"),
            data.getStringExtra("companyID"),
            data.getStringExtra("chineseName"),
            data.getStringExtra("englishName"),
            data.getStringExtra("email"),
            data.getStringExtra("loginAccount"));
    // The OTP code is used in place of the password for the follow-up requests to the other
    // services.
    String otpCode = data.getStringExtra("otpCode");
    // The service configs are read again when the activity was recreated meanwhile.
    if (mUserTokenConfig_CAMP == null || mUserTokenConfigs == null)
      loadUserTokenConfigs();
    // Uses the account returned by the OTP screen, not the one typed into the form, for the
    // follow-up requests.
    getUserTokenForOtherServices(this, mUserTokenResponse.loginAccount, otpCode, mUserTokenConfig_CAMP, mUserTokenConfigs, 0);
  }

  /**
   * Walks the other services in the same index-by-index way as the password chain. Each step calls
   * API_GetUserProfileTask with that service's stored token and the OTP code, stores the returned
   * token, and moves to index + 1. An empty token stops the chain with the server description.
   */
  private void getUserTokenForOtherServices(final Context context, final String account, final String otpCode, final UserTokenHelper.UserTokenConfig userTokenConfig_CAMP, final ArrayList<UserTokenHelper.UserTokenConfig> userTokenConfigs, int index) {
    if (index < userTokenConfigs.size()) {
      final UserTokenHelper.UserTokenConfig userTokenConfig = userTokenConfigs.get(index);

      API_GetUserProfileTask task = new API_GetUserProfileTask(context,
          account,
          UserTokenHelper.getUserToken(context, userTokenConfig.ServiceName),
          otpCode,
          userTokenConfig.ClientId, userTokenConfig.ClientSecret);
      task.setCallBack(new API_GetUserProfileTask.GetUserProfileTaskCallBack() {
        @Override
        public void handleResponse(Context context, String token, int expires_in, String currentUser, String companyID, String chineseName, String englishName, String email, String error_description, String loginAccount) {
          if (!TextUtils.isEmpty(token)) {
            UserTokenHelper.setUserToken(context, userTokenConfig.ServiceName, token);
            Log.d("getUserToken", userTokenConfig.ServiceName);
            getUserTokenForOtherServices(context, account, otpCode, userTokenConfig_CAMP, userTokenConfigs, index + 1);
          } else {
            stopForError(error_description);
          }
        }
      });
      task.execute();
    } else {
      // At the end, the token from the OTP result is stored under the CAMP service name, if
      // non-empty, before the profile is saved. The response is then cleared.
      if (mUserTokenResponse != null) {
        if (!TextUtils.isEmpty(mUserTokenResponse.token))
          UserTokenHelper.setUserToken(context, userTokenConfig_CAMP.ServiceName, mUserTokenResponse.token);
        saveProfile(true, mUserTokenResponse.token, mUserTokenResponse.expires_in, mUserTokenResponse.userIdentity, mUserTokenResponse.companyId, mUserTokenResponse.chineseName, mUserTokenResponse.englishName, mUserTokenResponse.email, mUserTokenResponse.error_description, mUserTokenResponse.loginAccount);
        mUserTokenResponse = null;
      }
    }
  }

  private void stop() {
    dismissProgressDialog();
  }

  private void gotoMFAOTP(String account, String userIdentity, boolean SetMFAOTP, boolean SkipMFAOTP, String ClientId, String ClientSecret, String UserToken) {
    Intent intent = new Intent(this, MFAOTPActivity.class);
    intent.putExtra("Account", account);
    intent.putExtra("UserId", userIdentity);
    intent.putExtra("ClientId", ClientId);
    intent.putExtra("ClientSecret", ClientSecret);
    intent.putExtra("Token", UserToken);
    intent.putExtra("SetMFAOTP", SetMFAOTP);
    intent.putExtra("SkipMFAOTP", SkipMFAOTP);

    // Started with REQUEST_CODE so that onActivityResult routes the answer to the OTP handling.
    startActivityForResult(intent, REQUEST_CODE);
  }


  private void doLogin_bak(String account, String password) {
    Log.d("DEV-DOLOGIN", "");
  }

  private void ValidateAccount(String account, String password) {
    String companyID = new AppSharedSystemPreference(this).getCompanyID();
    AppSharedRouteData appSharedRouteData = new AppSharedRouteData(this, companyID);
    appSharedRouteData.getCampUserID();

    if (account.contains("@")) {
      API_SecurityRedirect api_securityRedirect = new API_SecurityRedirect(this, account, false);
      api_securityRedirect.setCallBack(new API_SecurityRedirect.API_SecurityRedirectCallBack() {
        @Override
        public void handleResponse(Context context, Boolean required, String redirectURL, String userID, long campLogin, String message) {
          if (required) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    try {
                      gotoCampWeb(redirectURL);
                    } catch (ActivityNotFoundException a) {

                    }
                  }
                })
                .show();
          } else {
            doLogin(account, password);
          }
        }
      });
      api_securityRedirect.post();
    } else {
      doLogin(account, password);
    }
  }

  private void gotoCampWeb(String url) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(url));
    startActivity(i);
  }

  /**
   * Returns result code 1 with the original extras copied back, so the caller receives the same
   * company data it sent.
   */
  private void backToActivate() {
    Intent intent = new Intent();
    if (getIntent().getExtras() != null) {
      intent.putExtras(getIntent().getExtras());
    }
    setResult(1, intent);
    finish();
  }

  /**
   * Tries the androidx dialog first and falls back to the framework AlertDialog if building or
   * showing it throws. That can happen, for example, when the activity theme is not an AppCompat
   * one. Nothing is shown when there are no extras.
   */
  private void showInfo() {
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      try {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(bundle.getString("LoginLongDescription"))
            .setPositiveButton(R.string.ok, null)
            .show();
      } catch (Exception e) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(bundle.getString("LoginLongDescription"))
            .setPositiveButton(R.string.ok, null)
            .show();
      }
    }
  }

  /**
   * Downloads the logo asynchronously. Only the status code and the bytes in the inner pair reach
   * saveCompanyLogo; a null response or a null inner pair is ignored.
   */
  private void getCompanyLogo(String logoPath) {
    DownloadFileTask2 logoTask = new DownloadFileTask2(this);
    logoTask.setCallBack(new DownloadFileTask2.DownloadFileTaskCallBack() {
      @Override
      public void handleResponse(Pair<Integer, Pair<String, byte[]>> statusCodeLogoFile, Bundle tag) {
        if (statusCodeLogoFile != null && statusCodeLogoFile.second != null) {
          saveCompanyLogo(statusCodeLogoFile.first, statusCodeLogoFile.second.second, null);
        }
      }
    });
    logoTask.execute(new String[]{logoPath});
  }

  /**
   * Stores the signed-in profile, then either returns to the activation caller or fetches fresh
   * company information. loginSession is true on the password and OTP paths, which also register
   * the account through AccountHelper.
   */
  private void saveProfile(boolean loginSession, String token, int expires_in, String currentUser, String companyID, String chineseName, String englishName, String email, String error_description, String loginAccount) {
    AppSharedSystemPreference appSharedPreference = new AppSharedSystemPreference(this);

    String userCompanyID = appSharedPreference.getCompanyID();
    AppSharedRouteData appSharedRouteData = new AppSharedRouteData(getApplicationContext(), userCompanyID);
    // The user ID is saved under the current company before validation, so it is written even when
    // the login then fails below.
    appSharedRouteData.setCampUserID(currentUser);

    // error_description is error message.
    if ((TextUtils.isEmpty(currentUser) || TextUtils.isEmpty(companyID))) {
      stopForError(error_description);
      return;
    }

    if (!TextUtils.isEmpty(token)) {
      appSharedPreference.setUserToken(token);

      // The expiry is now in milliseconds plus expires_in seconds. For example, 3600 adds
      // 3,600,000 ms. The 1000L literal makes the multiplication long, so large values do not
      // overflow int.
      appSharedPreference.setUserTokenExpireDate((new Date()).getTime() + expires_in * 1000L);
    }


    appSharedPreference.setCurrentUser(currentUser);
    appSharedPreference.setCompanyID(companyID);
    // Null names are stored as empty strings. email is stored as given.
    if (chineseName == null)
      chineseName = "";
    if (englishName == null)
      englishName = "";
    appSharedPreference.setChineseName(chineseName);
    appSharedPreference.setEnglishName(englishName);
    appSharedPreference.setEmail(email);
    appSharedPreference.setLogout(false);

    if (loginSession) {
      AccountHelper.addAccount(this, currentUser, companyID, chineseName, englishName, email, loginAccount);
    }


    Bundle bundle = getIntent().getExtras();
    // The activation path applies only when the caller flagged "isFromActivate" and the returned
    // company ID matches the "companyId" extra, ignoring case. A login into another company goes
    // to the else branch instead.
    if (bundle != null && bundle.getBoolean("isFromActivate", false) && companyID.equalsIgnoreCase(bundle.getString("companyId"))) {
      dismissProgressDialog();
      appSharedPreference.setLoginAccount(loginAccount);
      // Rebuilds the company information from the caller's extras, stamped with the current time
      // as the login date. tryToReadShareInformation later compares that date to pick the newest.
      CompanyInformation companyInformation = new CompanyInformation(bundle.getString("LoginShortDescription"),
          bundle.getString("LoginLongDescription"),
          bundle.getString("CompanyLogoPath")
          , bundle.getString("CompanyName"),
          loginAccount,
          (new Date()).getTime());
      appSharedPreference.setCompanyInformation(companyInformation);
      boolean isFinish = tryToWriteShareInformation(companyInformation, true);

      Intent intent = new Intent();
      if (bundle != null) {
        if (mLogo != null && mLogo.length > 0) {
          intent.putExtra("Logo", mLogo);
        }
        intent.putExtra("CompanyName", bundle.getString("CompanyName"));
      }

      setResult(RESULT_OK, intent);
      // When a storage write prompt is pending, the result is already set and finishing is left to
      // onRequestPermissionsResult.
      if (isFinish)
        finish();
    } else {
      // A different company invalidates the cached company information and logo file. activate
      // then fetches the new company's data before returning.
      appSharedPreference.clearCompanyInformation();

      appSharedPreference.setLoginAccount(loginAccount);
      File CompanyLogoFile = CompanyInformation.getCompanyLogoFile(this);
      CompanyLogoFile.delete();

      activate(companyID, loginAccount);
    }
  }

  private void saveProfile_bak(boolean loginSession, String token, int expires_in, String currentUser, String companyID, String chineseName, String englishName, String email, String error_description, String loginAccount) {

    // error_description is error message.
    if ((TextUtils.isEmpty(currentUser) || TextUtils.isEmpty(companyID))) {
      dismissProgressDialog();
      String txt = getString(R.string.login_failed);
      if (error_description != null && error_description.length() > 0)
        txt += "\n" + error_description;
      Toast toast = Toast.makeText(getApplicationContext(), txt,
          Toast.LENGTH_LONG);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      return;
    }

    com.taltario.camp.qpay.library.AppSharedSystemPreference appSharedPreference = new com.taltario.camp.qpay.library.AppSharedSystemPreference(this);
    if (!TextUtils.isEmpty(token)) {
      // Save QPAY token.
      appSharedPreference.setUserToken(token);

      UserTokenHelper.setUserToken(this, "QPAY", token);

      appSharedPreference.setUserTokenExpireDate((new Date()).getTime() + expires_in * 1000L);
    }


    appSharedPreference.setCurrentUser(currentUser);
    appSharedPreference.setCompanyID(companyID);
    if (chineseName == null)
      chineseName = "";
    if (englishName == null)
      englishName = "";
    appSharedPreference.setChineseName(chineseName);
    appSharedPreference.setEnglishName(englishName);
    appSharedPreference.setEmail(email);
    appSharedPreference.setLogout(false);


    Bundle bundle = getIntent().getExtras();
    if (bundle != null && bundle.getBoolean("isFromActivate", false) && companyID.equalsIgnoreCase(bundle.getString("companyId"))) {
      dismissProgressDialog();
      appSharedPreference.setLoginAccount(loginAccount);
      CompanyInformation companyInformation = new CompanyInformation(bundle.getString("LoginShortDescription"),
          bundle.getString("LoginLongDescription"),
          bundle.getString("CompanyLogoPath")
          , bundle.getString("CompanyName"),
          loginAccount,
          (new Date()).getTime());
      appSharedPreference.setCompanyInformation(companyInformation);
      boolean isFinish = tryToWriteShareInformation(companyInformation, true);

      Intent intent = new Intent();
      if (bundle != null) {
        if (mLogo != null && mLogo.length > 0) {
          intent.putExtra("Logo", mLogo);
        }
        intent.putExtra("CompanyName", bundle.getString("CompanyName"));
      }

      setResult(RESULT_OK, intent);
      if (isFinish)
        finish();
    } else {
      appSharedPreference.clearCompanyInformation();

      appSharedPreference.setLoginAccount(loginAccount);
      File CompanyLogoFile = CompanyInformation.getCompanyLogoFile(this);
      CompanyLogoFile.delete();

      activate(companyID, loginAccount);
    }
  }


  /**
   * On API level 30 and up, each other app that answers the query action gets an explicit ordered
   * broadcast, and the array is sized by the number sent. Below that, the data is read from shared
   * storage once the storage permission is held; otherwise the permission answer triggers the
   * read.
   */
  private void tryToReadShareInformation() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // A reply without result extras becomes an empty Bundle. Its LoginDate then reads as 0,
          // so it only wins if no other reply is newer.
          Bundle result = getResultExtras(false);
          if (result == null) {
            result = new Bundle();
          }

          int i;
          // Each reply fills the first empty slot. For example, with three receivers the replies
          // land in slots 0, 1 and 2, and only the third reply reaches the selection below.
          for (i = 0; i < mCompanyInformationBundles.length; i++) {
            if (mCompanyInformationBundles[i] == null) {
              mCompanyInformationBundles[i] = result;
              break;
            }
          }

          // Check is the last bundle.
          if ((mCompanyInformationBundles.length - 1) == i) {
            // Select the lastest bundle.
            Bundle companyInformationBundle = null;
            long loginTime = 0;
            // Picks the bundle with the greatest LoginDate. Because the test is strictly greater,
            // the earliest slot wins a tie.
            for (Bundle bundle : mCompanyInformationBundles) {
              long bt = bundle.getLong("LoginDate", 0);
              if (companyInformationBundle == null || bt > loginTime) {
                companyInformationBundle = bundle;
                loginTime = bt;
              }
            }

            if (companyInformationBundle != null) {
              // Save into preference.
              AppSharedSystemPreference appSharedPreference = new AppSharedSystemPreference(context);
              appSharedPreference.setCompanyInformation(new CompanyInformation(companyInformationBundle));

              // Show the company information.
              if (!mIsDestroy) {
                // Merges the chosen data into this activity's intent so that showInfo and
                // saveProfile read it later. The form is only refreshed when the account field is
                // still blank, so text the user already typed is not replaced.
                LoginNewActivity.this.getIntent().putExtras(companyInformationBundle);
                if (mAccountView.getText().toString().trim().length() <= 0) {
                  setup(companyInformationBundle);
                }
              }
            }
          }
        }
      };

      Intent intent = new Intent("com.syriza.cmp.action.QUERY_COMPANY_INFORMATION");
      mCompanyInformationBundles = new Bundle[
          sendImplicitOrderedBroadcast(intent, Manifest.permission.INTERNET,
              mReceiver, null, Activity.RESULT_OK, null, null, false)];
    } else {
      if (PermissionHelper
          .checkRequestPermission_ExternalStorage(this)) {
        readShareInformation();
      }
    }
  }

  /**
   * Reads company information written by other apps to shared storage. A hit is merged into the
   * intent, saved in preferences and shown; null does nothing.
   */
  private void readShareInformation() {
    CAMPAppsSharedPreference campAppsSharedPreference = new CAMPAppsSharedPreference();
    CompanyInformation companyInformation = campAppsSharedPreference.readSharedInfo();
    if (companyInformation != null) {
      Bundle bundle = companyInformation.getBundle();
      // Show the company information.
      LoginNewActivity.this.getIntent().putExtras(bundle);
      // Save into preference.
      AppSharedSystemPreference appSharedPreference = new AppSharedSystemPreference(this);
      appSharedPreference.setCompanyInformation(companyInformation);
      setup(bundle);
    }
  }

  /**
   * Returns whether the caller may finish now. On API level 30 and up nothing is written and the
   * result is true. Below that, the write happens at once when the permission is held. Otherwise
   * the data and the finish flag are stored for onRequestPermissionsResult and the result is
   * false.
   */
  private boolean tryToWriteShareInformation(CompanyInformation companyInformation, boolean finishActivity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Nothing to do.
      return true;
    } else {
      // Write company information when request write permission success.
      if (PermissionHelper
          .checkRequestPermission_ExternalStorage(this, 1)) {
        writeShareInformation(companyInformation);
        return true;
      } else {
        mCompanyInformation = companyInformation;
        mToFinish = finishActivity;
        return false;
      }
    }
  }

  /**
   * Sends a separate ordered broadcast to each resolved receiver, with its component set so the
   * copy is explicit, and returns how many were sent. For example, four resolved receivers with
   * one from this package give a count of 3. The sized array in tryToReadShareInformation relies
   * on that count matching the number of replies.
   */
  private int sendImplicitOrderedBroadcast(Intent intent,
                                           String receiverPermission,
                                           BroadcastReceiver resultReceiver,
                                           Handler scheduler, int initialCode,
                                           String initialData, Bundle initialExtras,
                                           boolean sort) {
    int count = 0;
    PackageManager pkgManager = getPackageManager();

    final List<ResolveInfo> broadcastReceiverList =
        pkgManager.queryBroadcastReceivers(intent, 0);

    // Sorts by filter priority, highest first. The only caller here passes false, so the resolved
    // order is kept.
    if (sort) {
      // Sort broadcast receiver by priority in descending order.
      Collections.sort(broadcastReceiverList, new Comparator<ResolveInfo>() {
        @Override
        public int compare(final ResolveInfo a, final ResolveInfo b) {
          return b.filter.getPriority() - a.filter.getPriority();
        }
      });
    }

    if (broadcastReceiverList != null) {
      boolean skipSelf = false;
      for (final ResolveInfo r : broadcastReceiverList) {
        final ComponentName componentName =
            new ComponentName(r.activityInfo.applicationInfo.packageName,
                r.activityInfo.name);

        // Do not send broadcast to self
        if (!skipSelf && getPackageName().equals(componentName.getPackageName())) {
          skipSelf = true;
          continue;
        }

        Intent sendBroadcast = new Intent(intent);
        sendBroadcast.setComponent(componentName);

        sendOrderedBroadcast(sendBroadcast, receiverPermission,
            resultReceiver, scheduler, initialCode, initialData, initialExtras);
      }

      if (skipSelf)
        count = broadcastReceiverList.size() - 1;
      else
        count = broadcastReceiverList.size();
    }

    return count;
  }

  private void writeShareInformation(CompanyInformation companyInformation) {
    CAMPAppsSharedPreference campAppsSharedPreference = new CAMPAppsSharedPreference();
    campAppsSharedPreference.writeSharedInfo(companyInformation);
  }

  /**
   * Dismisses the dialog and clears the field, so repeated calls from several ending paths do
   * nothing after the first.
   */
  private void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * Fetches company information for the company ID the server returned. The login account is kept
   * in a field because the callback needs it, and it is stamped onto the result before the result
   * is saved and returned.
   */
  private void activate(String companyID, String loginAccount) {
    mLoginAccount = loginAccount;
    API_GetCompanyInformation task = new API_GetCompanyInformation(this, companyID);
    task.setCallBack(new API_GetCompanyInformation.API_GetCompanyInformationCallBack() {
      @Override
      public void handleResponse(String companyID, CompanyInformation companyInformation) {
        if (companyInformation != null) {
          companyInformation.setLoginAccount(mLoginAccount);
        }
        saveCompanyInformation(companyInformation);
      }
    });
    task.get();
  }

  /**
   * Ends the activation path. Non-null information is saved, written to shared storage where
   * possible, and returned as extras together with "isAutoLogin". A null result still returns
   * RESULT_OK, with an empty intent.
   */
  private void saveCompanyInformation(CompanyInformation companyInformation) {
    boolean isFinish = true;
    if (companyInformation != null) {
      AppSharedSystemPreference appSharedPreference = new AppSharedSystemPreference(this);
      appSharedPreference.setCompanyInformation(companyInformation);
      isFinish = tryToWriteShareInformation(companyInformation, true);
    }
    dismissProgressDialog();
    Intent intent = new Intent();
    if (companyInformation != null) {
      intent.putExtras(companyInformation.getBundle());
      // Pass the auto login flag.
      intent.putExtra("isAutoLogin", isAutoLogin);
    }
    setResult(RESULT_OK, intent);
    // Stays open when a storage write prompt is pending; onRequestPermissionsResult finishes it
    // after the answer because mToFinish was set.
    if (isFinish)
      finish();
  }

  private void saveCompanyLogo(int statusCode, byte[] logoFile, String contentType) {
    // Check the status is or not changed and the Activity is or not exist.
    if (logoFile != null && statusCode == 200 && !mIsDestroy) {
      mLogo = logoFile;
      if (null != mCompanyLogoView && logoFile != null && logoFile.length > 0) {
        mCompanyLogoView.setImageBitmap(BitmapFactory.decodeByteArray(logoFile, 0, logoFile.length));
      }
    }
  }

  /**
   * Opens the recovery screen. true selects the forgotten-password mode and false the forgotten-ID
   * mode, as the two form links pass.
   */
  private void forgetAccountPassword(boolean isCheckPassword) {
    Intent intent = new Intent(this, ForgetIdPwdActivity.class);
    intent.putExtra("IsForgetPassword", isCheckPassword);
    startActivity(intent);
  }

  private void register() {
    startActivity(new Intent(this, AgreementActivity.class));
  }

  private void loginByCAMPAccount() {
    progressDialog = QProgressDialog.show(this);
    AccountHelper.getAccount(this, "", "", new AccountHelper.GetAccountInfoCallBack() {
      @Override
      public void accountInfoResult(boolean isFailed, String campUserID, String companyID, String chineseName, String englishName, String email, String loginAccount) {
        if (isFailed) {
          dismissProgressDialog();
        } else {
          isAutoLogin = true;
          saveProfile(false, null, 0, campUserID, companyID, chineseName, englishName, email, null, loginAccount);
        }
      }
    });
  }

  private void setupLoginByCAMPAccount(View itemView) {
  }
}
