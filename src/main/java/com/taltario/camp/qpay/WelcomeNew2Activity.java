/*
 * Shows a branded welcome screen, sizing the icon and company block from the display height, then
 * runs a chain of asynchronous server calls before finishing. After a 500 ms delay it gets a
 * solution id, from preferences or the server. It then gets a user token, which it reuses while
 * unexpired and requests otherwise. Next comes an app-init call whose reply drives the account
 * checks. The callbacks that continue this chain test mIsDestroy first, so a destroyed activity
 * stops it. The checks run in a fixed priority and end in a logout, a phone or password screen, or
 * a RESULT_OK carrying the server's version fields. The company name and logo come from the launch
 * extras or stored company information, with the logo cached in a file and downloaded when neither
 * source has it.
 */
package com.taltario.camp.qpay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syriza.cmp.data.CompanyInformation;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.CAMPAppsSharedPreference;
import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.DownloadFileTask2;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.login.ChangePasswordActivity;
import com.syriza.cmp.login.SetMobilePhoneNumberActivity;
import com.syriza.cmp.restapi.home.API_InitAPP;
import com.syriza.cmp.restapi.login.API_GetCompanyInformation;
import com.syriza.cmp.restapi.login.API_GetSolutionId;
import com.syriza.cmp.restapi.login.API_GetUserTokenTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Finishes with RESULT_OK plus "AppVersion" and "ForcedUpdate" extras when all checks pass, or
 * with RESULT_FIRST_USER from forceLogout. The solution-id error dialogs finish without setting a
 * result.
 */
public class WelcomeNew2Activity extends Activity {

    /**
     * Request code for ChangePasswordActivity. It must differ from the phone-number code 0 so that
     * onActivityResult can tell the two apart.
     */
    private static final int REQUEST_CODE_CHANGE_PASSWORD = 1;
    /**
     * Set in onDestroy and read by the asynchronous callbacks, so replies that arrive after the
     * screen is gone do not show dialogs or finish again.
     */
    protected boolean mIsDestroy = false;
    /**
     * The current user and company id are read from the launch extras and passed to the server
     * calls. mProductId decides whether a solution id is requested at all.
     */
    private String mCurrentUser, mCompanyId, mProductId;
    /**
     * mAppVersion and mNeedResetPasswordMsg are filled by the app-init reply. mAppName is taken
     * from the extras and sent with the app-init request.
     */
    private String mAppVersion, mNeedResetPasswordMsg, mAppName;
    /**
     * Copied from the app-init reply so that finishWelcomeNew2Activity and onActivityResult can
     * use them after the callback has returned.
     */
    private boolean mForcedUpdate, mNeedResetPassword, mPasswordIsExpired;
    /**
     * Set only when a logo download starts, so saveCompanyLogo knows which view to update when the
     * bytes arrive.
     */
    private ImageView mCompanyLogoView;
    private static final int REQUEST_CODE_SET_MOBILE_PHONE_NUMBER = 0;
    /**
     * Request code for the network-state permission request made in onCreate;
     * onRequestPermissionsResult reacts only to this code.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Stays null until the network-state permission is known to be granted; onStart and onStop
     * skip it while it is null.
     */
    private NetworkMonitor networkMonitor;

    @Override
    protected void onStart() {
        super.onStart();
        // A monitor created later in onRequestPermissionsResult is not started by this call, which
        // has already run.
        if (networkMonitor != null) {
            networkMonitor.startMonitoring();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is checked because onCreate asks for exactly one permission under
        // REQUEST_CODE. A denial or an empty result leaves networkMonitor null.
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializeNetworkMonitor();
        }
    }

    /**
     * Replaces any earlier monitor with a new one bound to this activity.
     */
    private void initializeNetworkMonitor() {
        // 初始化或再次檢查網路狀態
        networkMonitor = new NetworkMonitor(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The permission request is asynchronous, so layout and the delayed server chain continue
        // without waiting for the user's answer.
        super.onCreate(savedInstanceState);
        // 檢查權限是否已經被授予
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            // 權限尚未被授予，請求權限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_NETWORK_STATE},
                    REQUEST_CODE);
        } else {
            // 權限已被授予，可以執行網路相關操作
            initializeNetworkMonitor();
        }



        // The layout must be inflated before the findViewById calls below.
        setContentView(R.layout.activity_welcome_new2);

        //region for setup company logo
        Bundle extras = getIntent().getExtras();

        // getExtras() is used without a null check, so the launching intent is expected to carry
        // these keys.
        mCurrentUser = extras.getString("CurrentUser");
        mCompanyId = extras.getString("CompanyID");
        mProductId = extras.getString("ProductId");
        mAppName = extras.getString("AppName");

        // A missing key yields 0, and 0 means keep the layout's own background or icon.
        int bkgResId = extras.getInt("BackgroundResource", 0);
        int iconResId = extras.getInt("Icon", 0);

        if (bkgResId > 0) {
            View contentView = findViewById(R.id.content);
            contentView.setBackgroundResource(bkgResId);
        }

        if (iconResId > 0) {
            ImageView iconView = findViewById(R.id.icon);
            iconView.setImageResource(iconResId);
        }

        // Receives the same extras; setUpCompanyInfoView falls back to stored company information
        // when they lack "CompanyName".
        setUpCompanyInfoView(extras);
        //endregion

        Runnable getSolutionIdRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable can fire up to 500 ms after it is posted, by which time the
                // activity may already be destroyed.
                if (!mIsDestroy)
                    getSolutionId();
            }
        };

        // Posting on a view runs the chain on the UI thread once the view is attached, after the
        // 500 ms delay.
        findViewById(R.id.companyInfo).postDelayed(getSolutionIdRunnable, 500);



        // The first child of the content frame is the root of the inflated layout. Its last child
        // is recoloured at the end of onCreate.
        ViewGroup decorView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics reports the window's usable size, which can exclude system bars depending on
        // platform version.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Despite its name, navigationBarHeight holds the display's heightPixels. Every
        // proportional size below scales with it.
        int navigationBarHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;


        // The system status_bar_height dimension is looked up by name; if it is not found the id
        // is 0 and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;//Entire screen; there's nothing in the status bar
        if (resourceId > 0)
        {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }


        int actionBarHeight = 0;//There's no ActionBar
        TypedValue tv = new TypedValue();
        // The action-bar height resolves only when the theme defines actionBarSize. Otherwise it
        // stays 0 and is ignored in the margin formula.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        // 標準bar的顏色
        getWindow().setStatusBarColor(Color.parseColor("#05803C"));
        // SYSTEM_UI_FLAG_VISIBLE clears earlier fullscreen or hide flags so the coloured status
        // bar stays shown.
        View decorView2 = getWindow().getDecorView();
        decorView2.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        ImageView ivICON = (ImageView)findViewById(R.id.icon);
        RelativeLayout.LayoutParams param5 = (RelativeLayout.LayoutParams)ivICON.getLayoutParams();

        // The top margin is H·(pxFromDp(150) − status − actionBar)/pxFromDp(480), multiplied
        // before dividing in int arithmetic. With H=2000, pxFromDp(150)=450, pxFromDp(480)=1440,
        // status 72 and action bar 168, this gives 2000·210/1440 = 291 px.
        param5.setMargins(0, (navigationBarHeight) * (new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 150) - statusBarHeight - actionBarHeight) / new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 480), 0, 0);
        // With CENTER_IN_PARENT in place the icon would stay centred vertically and the computed
        // top margin would not place it.
        param5.removeRule(RelativeLayout.CENTER_IN_PARENT);
        param5.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Width and height keep a 110:156 shape scaled by H/pxFromDp(736). With H=2000 and
        // pxFromDp values 330, 468 and 2208 this gives 298 × 423 px, truncated by integer
        // division.
        param5.width = new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 110) * navigationBarHeight / new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 736);
        param5.height = new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 156) * navigationBarHeight / new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 736);

        ivICON.setLayoutParams(param5);


        LinearLayout companyInfo = (LinearLayout)findViewById(R.id.companyInfo);



        RelativeLayout.LayoutParams param4 = (RelativeLayout.LayoutParams)companyInfo.getLayoutParams();




        param4.removeRule(RelativeLayout.CENTER_IN_PARENT);
        param4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The top margin is H minus the icon's top margin, minus its height, minus pxFromDp(120).
        // Both icon terms are recomputed with the same integer formulas, so they match the values
        // set above. With the numbers above: 2000 − 291 − 423 − 360 = 926 px.
        param4.setMargins(0, (navigationBarHeight - (new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 150) - statusBarHeight - actionBarHeight) * navigationBarHeight / new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 480) - (new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 156) * navigationBarHeight / new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 736))
                - (new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 120))
        ), 0, 0);

        companyInfo.setLayoutParams(param4);
        // Horizontal orientation places logo and name side by side. Both have weight 1 and
        // WRAP_CONTENT width, so they split the row's spare width.
        companyInfo.setOrientation(LinearLayout.HORIZONTAL);


        ImageView companyLogo = (ImageView)findViewById(R.id.companyLogo);
        // FIT_END pushes the scaled logo to the right edge of its half, next to the name.
        companyLogo.setScaleType(ImageView.ScaleType.FIT_END);
        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) companyLogo.getLayoutParams();
        param2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        param2.gravity = Gravity.RIGHT;
        param2.weight = 1;
        // A 10 dp right margin keeps the logo apart from the name in the other half.
        param2.setMargins(0, 0, new CommonFunction().pxFromDp(WelcomeNew2Activity.this, 10), 0);
        companyLogo.setLayoutParams(param2);

        TextView companyName = (TextView)findViewById(R.id.companyName);

        companyName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams) companyName.getLayoutParams();
        param3.gravity = Gravity.LEFT;
        param3.weight = 1;
        param3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        companyName.setTextColor(Color.parseColor("#FFFFFF"));
        companyName.setLayoutParams(param3);

        // The last child of the layout root is assumed to be a TextView. The cast throws if the
        // layout's last child is another view type.
        if (decorView.getChildCount() > 0) {
            TextView version = (TextView) decorView.getChildAt(decorView.getChildCount() - 1);
            version.setTextColor(Color.parseColor("#FFFFFF"));

        }

    }

    @Override
    protected void onDestroy() {
        // The flag is set before super.onDestroy() so that any callback checking it afterwards
        // sees the activity as gone.
        mIsDestroy = true;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (networkMonitor != null) {
            // Matches the start in onStart; skipped when the permission was never granted.
            networkMonitor.stopMonitoring();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful phone-number change, the checks rerun with validAccount true and the
        // password-changed and modify-mobile flags false. This leaves only the stored
        // reset-password and expired-password flags, and failing to set the number logs the user
        // out.
        if (REQUEST_CODE_SET_MOBILE_PHONE_NUMBER == requestCode) {
            if (RESULT_OK == resultCode)
                _checkUserAccount(true, false, mNeedResetPassword, mNeedResetPasswordMsg, false, mPasswordIsExpired);
            else
                forceLogout();
        } else if (REQUEST_CODE_CHANGE_PASSWORD == requestCode) {
            // Both branches call forceLogout, so any result from ChangePasswordActivity ends with
            // RESULT_FIRST_USER.
            if (RESULT_OK == resultCode)
                forceLogout();
            else
                forceLogout();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 設定公司資訊
     *
     * @param extras - Bundle 物件
     */
    private void setUpCompanyInfoView(Bundle extras) {
        // Extras are used only when they carry "CompanyName"; otherwise the bundle comes from
        // stored CompanyInformation. With neither source the block is hidden.
        Bundle companyBundle = null;

        if (null == extras || null == extras.getString("CompanyName")) {
            AppSharedSystemPreference sysPreference = new AppSharedSystemPreference(this);
            CompanyInformation info = sysPreference.getCompanyInformation();
            if (null != info)
                companyBundle = info.getBundle();
        } else {
            companyBundle = extras;
        }

        if (null == companyBundle) {
            findViewById(R.id.companyInfo).setVisibility(View.GONE);
            return;
        }

        String companyName = companyBundle.getString("CompanyName");
        String logoPath = companyBundle.getString("CompanyLogoPath");
        // A name that is null, empty or only whitespace hides the whole company block, even if a
        // logo is available.
        if (TextUtils.isEmpty(companyName) || TextUtils.isEmpty(companyName.trim())) {
            findViewById(R.id.companyInfo).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.companyInfo).setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) findViewById(R.id.companyLogo);
        TextView companyNameTextView = (TextView) findViewById(R.id.companyName);

        companyNameTextView.setText(companyName);

        // Logo sources in order: bytes in the bundle, which are shown and cached to file; then the
        // cached file; then a download from logoPath.
        byte[] logo = companyBundle.getByteArray("Logo");
        if (null != logo && logo.length > 0) {
            // decodeByteArray returns null for undecodable bytes; saveLogo then skips writing.
            Bitmap logoImage = BitmapFactory.decodeByteArray(logo, 0, logo.length);
            imageView.setImageBitmap(logoImage);
            saveLogo(logoImage);
        } else {
            Bitmap bitmap = loadLogo();
            if (null != bitmap) {
                imageView.setImageBitmap(bitmap);
            } else {
                // Clears any placeholder image so a stale drawable does not show while the
                // download runs.
                imageView.setImageDrawable(null);
                // 到 AP 上抓 Logo圖片
                if (TextUtils.isEmpty(logoPath)) {
                    imageView.setImageBitmap(null);
                } else {
                    // The view is stored for saveCompanyLogo, because the download reply arrives
                    // asynchronously.
                    mCompanyLogoView = imageView;
                    getCompanyLogo(logoPath);
                }
            }
        }
    }

    //region Get SolutionID
    private void getSolutionId() {
        // Three cases: a stored solution id goes straight to the token step. Without one, a
        // product id triggers a server request. With neither, the solution id is skipped and the
        // token is requested anyway.
        AppSharedSystemPreference sysPreference = new AppSharedSystemPreference(this);
        String solutionId = sysPreference.getSolutionID();
        if (!TextUtils.isEmpty(solutionId)) {
            getUserToken();
        } else if (!TextUtils.isEmpty(mProductId)) {
            API_GetSolutionId api = new API_GetSolutionId(this, mProductId, mCompanyId);
            api.setCallBack(new API_GetSolutionId.API_GetSolutionIdCallBack() {
                @Override
                public void handleResponse(String solutionId, String message) {
                    // The reply is handled in saveSolutionId, which checks mIsDestroy before
                    // continuing or showing a dialog.
                    saveSolutionId(solutionId, message);
                }
            });
            api.post();
        } else {
            getUserToken();
        }
    }

    private void saveSolutionId(String solutionId, String message) {
        // Nothing runs once the activity is destroyed, so a late reply neither shows a dialog nor
        // requests a token.
        if (!mIsDestroy) {
            if (!TextUtils.isEmpty(solutionId)) {
                AppSharedSystemPreference sysPreference = new AppSharedSystemPreference(this);
                // Persisting the id means later launches take the first branch of getSolutionId
                // and skip this request.
                sysPreference.setSolutionID(solutionId);

                getUserToken();
            } else {
                // A null message gets a dialog with a fixed code string plus the product and
                // company ids. A non-null message gets the localized solution-id error text, whose
                // wording does not include that message.
                if (null == message) {
                    try {
                        // If building or showing the AppCompat dialog throws, the same dialog is
                        // rebuilt with the framework builder. Both versions finish the activity
                        // when OK is pressed.
                        new AlertDialog.Builder(this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(" ")
                                .setMessage("2131886274;saveSolutionId;" + mProductId + ";" + mCompanyId)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                        new android.app.AlertDialog.Builder(this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(" ")
                                .setMessage("2131886274;saveSolutionId")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                } else {
                    String msg = getText(R.string.alert_message_solution_id_error) + "\n";

                    try {
                        new AlertDialog.Builder(this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.alert_title_solution_id_error)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                        new android.app.AlertDialog.Builder(this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.alert_title_solution_id_error)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }
        }
    }
    //endregion

    //region Get UserToken
    private void getUserToken() {
        // The stored token is reused only when it is non-empty and has a positive expiry in epoch
        // milliseconds. An empty token or zero expiry forces a fresh request with checkAcount
        // true.
        AppSharedSystemPreference sysPreference = new AppSharedSystemPreference(this);

        String token = sysPreference.getUserToken();
        long expireDate = sysPreference.getUserTokenExpireDate();

        if (!TextUtils.isEmpty(token) && expireDate > 0) {
            Date now = new Date();
            Date expired = new Date(expireDate);

            // 已過期，重新取得 Token
            if (now.after(expired))
                _getUserToken(false);
                // 未過期，直接檢查使用者狀態
            else {
                checkUserAccount();
            }
        } else {
            _getUserToken(true);
        }
    }

    /**
     * Sends up to two independent token requests, one for each helper key. Each request is sent
     * only when a token is already stored under its key. Only the first reply goes to
     * saveUserToken and continues the chain; the second is just written back under its own key.
     */
    private void _getUserToken(final boolean checkAcount) {
        String clientId = this.getString(R.string.kci_my);
        String clientSecret = this.getString(R.string.kcs_my);
        com.taltario.camp.qpay.library.AppSharedSystemPreference myPreference = new com.taltario.camp.qpay.library.AppSharedSystemPreference(this);

        String token = UserTokenHelper.getUserToken(this, "QPAY");

        if (!TextUtils.isEmpty(token)) {
            API_GetUserTokenTask api = new API_GetUserTokenTask(this, myPreference.getCurrentUser(), clientId, clientSecret, token);
            api.setCallBack(new API_GetUserTokenTask.GetUserTokenTaskCallBack() {
                @Override
                public void handleResponse(Context context, String tmpToken, int expire, String errMsg) {

                    // An empty reply token is passed on as "" so saveUserToken can decide between
                    // the error toast and continuing. The "1" suffix on errMsg marks replies from
                    // this path.
                    if (!TextUtils.isEmpty(tmpToken))
                        saveUserToken(tmpToken, expire, errMsg + "1", checkAcount);
                    else
                        saveUserToken("", expire, errMsg + "1", checkAcount);

                }
            });
            // execute() is asynchronous; the second request below is sent without waiting for this
            // reply.
            api.execute();
        }

        clientId = this.getString(R.string.kci);
        clientSecret = this.getString(R.string.kcs);
        token = UserTokenHelper.getUserToken(this, "CAMP");

        if (!TextUtils.isEmpty(token)) {
            API_GetUserTokenTask api = new API_GetUserTokenTask(this, myPreference.getCurrentUser(), clientId, clientSecret, token);
            api.setCallBack(new API_GetUserTokenTask.GetUserTokenTaskCallBack() {
                @Override
                public void handleResponse(Context context, String tmpToken, int expire, String errMsg) {

                    // Only a non-empty token is stored; a failure leaves the previous value under
                    // this key.
                    if (!TextUtils.isEmpty(tmpToken))
                        UserTokenHelper.setUserToken(context, "CAMP", tmpToken);

                }
            });
            api.execute();
        }
    }

    private void saveUserToken(String token, int expire, String errMsg, boolean checkAcount) {
        if (!mIsDestroy) {
            // An empty token stops the chain with a centred toast only when checkAcount is true.
            // Otherwise the flow continues to the account check, even without a new token.
            if (checkAcount && TextUtils.isEmpty(token)) {
                CharSequence text = null;

                // When errMsg is empty a fixed code string is shown; otherwise the server-error
                // text wraps errMsg with the reopen-app hint.
                if (TextUtils.isEmpty(errMsg))
                    text = "2131886274;saveUserToken";
                else
                    text = getText(R.string.error_message_server_error) + errMsg + getText(R.string.error_message_reopen_app);

                Toast t = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            } else {
                if (!TextUtils.isEmpty(token)) {
                    com.taltario.camp.qpay.library.AppSharedSystemPreference sysPreference = new com.taltario.camp.qpay.library.AppSharedSystemPreference(this);

                    // The token is written both to the preference object and under the helper key.
                    // The two log lines report only whether each store now reads back empty or
                    // set.
                    sysPreference.setUserToken(token);
                    Log.d("DEV-saveUserToken", "user token saved");
                    UserTokenHelper.setUserToken(this, "QPAY", token);
                    Log.e("getUserToken", TextUtils.isEmpty(UserTokenHelper.getUserToken(this, "QPAY")) ? "empty" : "set");
                    Log.e("getUserToken-share", TextUtils.isEmpty(sysPreference.getUserToken()) ? "empty" : "set");
                    // expire is in seconds. Multiplying by 1000L makes the product a long, so
                    // large values do not overflow int; expire 3600 sets the expiry to now +
                    // 3,600,000 ms.
                    sysPreference.setUserTokenExpireDate((new Date()).getTime() + expire * 1000L);
                }

                checkUserAccount();
            }
        }
    }
    //endregion

    //region init
    private void checkUserAccount() {
        // The app version and stored device token are sent with the init request; the reply also
        // reports whether that device token is registered.
        String curAppVersion = CommonUtilities.getAPPVersion(this);
        final String deviceToken = new AppSharedSystemPreference(this).getDeviceToken();

        API_InitAPP api = new API_InitAPP(this, mCurrentUser, "2", mAppName, curAppVersion, deviceToken);
        api.setCallBack(new API_InitAPP.API_InitAPPCallBack() {
            @Override
            public void handleResponse(Context context, boolean success, String config,
                                       boolean validAccount, String passwordModifyDate, String companyName,
                                       String appVersion, boolean forcedUpdate, boolean hasRegistered,
                                       boolean needResetPassword, String needResetPasswordMsg, boolean needModifyMobile, boolean passwordIsExpired, boolean customMobile, boolean customResetPwd,String customBackgroundResourceColor) {
                // A reply after destruction is ignored, so no dialog, toast or result appears for
                // a closed screen.
                if (!mIsDestroy) {
                    if (success) {
                        // An unregistered device token is only flagged here; the flag is stored
                        // for later registration.
                        if (!hasRegistered) {
                            AppSharedSystemPreference sysPreference = new AppSharedSystemPreference(context);
                            sysPreference.setDeviceTokenNeedRegister(true);
                        }

                        mAppVersion = appVersion;
                        mForcedUpdate = forcedUpdate;
                        mNeedResetPassword = needResetPassword;
                        mNeedResetPasswordMsg = needResetPasswordMsg;
                        mPasswordIsExpired = passwordIsExpired;

                        // changePassword is the inverse of checkPasswordModifyDate, so it is true
                        // only when the server's modify date is newer than the stored one.
                        _checkUserAccount(validAccount, !checkPasswordModifyDate(passwordModifyDate), needResetPassword, needResetPasswordMsg, needModifyMobile, passwordIsExpired);
                    } else {
                        Toast t;

                        // An empty config means the call itself failed, giving the connect-failed
                        // text. Otherwise config is shown inside the server-error message.
                        if (TextUtils.isEmpty(config))
                            t = Toast.makeText(context.getApplicationContext(), R.string.error_message_connect_failed2, Toast.LENGTH_LONG);
                        else
                            t = Toast.makeText(context.getApplicationContext(), context.getText(R.string.error_message_server_error) + config + context.getText(R.string.error_message_reopen_app), Toast.LENGTH_LONG);

                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                }
            }
        });
        api.post();
    }

    /**
     * The first true condition wins. For example, an invalid account shows only the
     * invalid-account dialog even if the password is also expired. Only when every check passes
     * does the flow reach gotoCustomProcessOrNext.
     */
    private void _checkUserAccount(boolean validAccount, boolean changePassword, boolean needResetPassword, String needResetPasswordMsg, boolean needModifyMobile, boolean passwordIsExpired) {
        if (!validAccount)
            alertInvalidAccount();
        else if (changePassword)
            alertPasswordChanged();
        else if (needModifyMobile)
            alertNeedModifyMobile();
        else if (needResetPassword)
            alertNeedResetPassword(needResetPasswordMsg);
        else if (passwordIsExpired)
            alertPasswordExpired();
        else {
            gotoCustomProcessOrNext();
        }
    }

    private void gotoCustomProcessOrNext() {
        // Subclasses that override performCustomProcess to return true take over, and gotoNext is
        // not called.
        if (!performCustomProcess())
            gotoNext();
    }

    /**
     * 執行完住這個 Process 後，原本應該要執行的下一項 Process
     */
    protected void gotoNext() {
        // The login account is read before the asynchronous request so the callback can stamp it
        // on the fetched information.
        final AppSharedSystemPreference sysPreference = new AppSharedSystemPreference(WelcomeNew2Activity.this);
        final String loginAccount = sysPreference.getLoginAccount();

        CompanyInformation info = sysPreference.getCompanyInformation();

        // Missing company information is fetched only when a company id is stored. The request is
        // not awaited: EndProcess runs right after, so the reply may arrive after the activity
        // finishes.
        if (null == info) {
            String companyId = sysPreference.getCompanyIDFromPreference();

            if (!TextUtils.isEmpty(companyId)) {
                API_GetCompanyInformation api = new API_GetCompanyInformation(this, companyId);

                api.setCallBack(new API_GetCompanyInformation.API_GetCompanyInformationCallBack() {
                    @Override
                    public void handleResponse(String api, CompanyInformation info) {
                        if (null != info) {
                            info.setLoginAccount(loginAccount);
                            // The login date is stored as epoch milliseconds at the moment the
                            // reply is handled.
                            info.setLoginDate((new Date()).getTime());
                        }

                        saveCompanyInformation(info);
                    }
                });

                api.get();
            }
        }

        // Below Android 11 (API 30) the company information is also written to a shared info file,
        // but only if that file does not exist yet.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            CAMPAppsSharedPreference prefCAMP = new CAMPAppsSharedPreference();

            // info here is the value read before any fetch, so a freshly requested copy is not
            // written by this call.
            if (!prefCAMP.isSharedInfoFileExist() && null != info)
                prefCAMP.writeSharedInfo(info);
        }


        EndProcess();
    }
    //endregion

    private void saveCompanyInformation(CompanyInformation info) {
        // A null reply leaves the stored company information unchanged.
        if (null != info) {
            AppSharedSystemPreference sysPreference = new AppSharedSystemPreference(this);
            sysPreference.setCompanyInformation(info);
        }
    }

    //region Company Logo

    /**
     * 將公司 Logo 存回檔案系統
     *
     * @param logo - 公司 Logo
     */
    private void saveLogo(Bitmap logo) {
        if (null != logo) {
            // Overwrites the single logo file returned by CompanyInformation.getCompanyLogoFile.
            File file = CompanyInformation.getCompanyLogoFile(this);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality argument 100 has no effect on the output.
                logo.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // out stays null when the FileOutputStream constructor fails, and then there is
            // nothing to close.
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 讀取公司 Logo
     *
     * @return 公司 Logo
     */
    private Bitmap loadLogo() {
        // Returns null when the file is missing or cannot be decoded, which sends
        // setUpCompanyInfoView on to the download path.
        File file = CompanyInformation.getCompanyLogoFile(this);
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getPath());
        }

        return null;
    }

    /**
     * Hook for subclasses that need an extra step after the account checks. Returning true means
     * the subclass continues the flow itself instead of gotoNext.
     */
    protected boolean performCustomProcess() {
        return false;
    }

    /**
     * 下載公司 Logo
     *
     * @param logoPath - 公司 Logo 的路徑
     */
    private void getCompanyLogo(final String logoPath) {
        DownloadFileTask2 task = new DownloadFileTask2(this);

        task.setCallBack(new DownloadFileTask2.DownloadFileTaskCallBack() {
            @Override
            public void handleResponse(Pair<Integer, Pair<String, byte[]>> result, Bundle extra) {
                // Only the byte array inside the nested pair is used; the string half and extra
                // are ignored.
                if (null != result && null != result.second) {
                    int code = result.first;
                    saveCompanyLogo(code, result.second.second, null);
                }
            }
        });

        task.execute(logoPath);
    }

    private void saveCompanyLogo(int code, byte[] bitmap, String fileName) {
        // The image is decoded only for HTTP 200 with non-empty bytes; any other status or empty
        // body leaves the logo blank.
        if (null != bitmap && code == HttpURLConnection.HTTP_OK && null != bitmap && bitmap.length > 0) {
            Bitmap logoImage = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);

            // The view is skipped after destruction or when no download was started, but saveLogo
            // still caches the image for the next launch.
            if (!mIsDestroy && null != mCompanyLogoView) {
                mCompanyLogoView.setImageBitmap(logoImage);
            }

            saveLogo(logoImage);
        }
    }
    //endregion

    /**
     * 重新取得 UserToken
     */
    private void refreshLoginCookie() {
        // Requests a fresh token for mCurrentUser with the first key pair. Only a non-empty reply
        // is saved, with the "2" suffix and checkAcount false, which then reruns checkUserAccount.
        String clientId = this.getString(R.string.kci_my);
        String clientSecret = this.getString(R.string.kcs_my);
        com.taltario.camp.qpay.library.AppSharedSystemPreference myPreference = new com.taltario.camp.qpay.library.AppSharedSystemPreference(this);

        String token = UserTokenHelper.getUserToken(this, "QPAY");

        if (!token.isEmpty()) {
            API_GetUserTokenTask api = new API_GetUserTokenTask(this, mCurrentUser, clientId, clientSecret, token);
            api.setCallBack(new API_GetUserTokenTask.GetUserTokenTaskCallBack() {
                @Override
                public void handleResponse(Context context, String tmpToken, int expire, String errMsg) {

                    if (!TextUtils.isEmpty(tmpToken)) {
                        saveUserToken(tmpToken, expire, errMsg + "2", false);
                    }
                }
            });
            api.execute();
        }
    }


    private void EndProcess() {
        // Guards against finishing twice when a late callback reaches gotoNext after the activity
        // is gone.
        if (!mIsDestroy)
            finishWelcomeNew2Activity();
    }


    private void finishWelcomeNew2Activity() {
        Intent intent = new Intent();
        // These values come from the app-init reply, so the caller can decide whether an update is
        // needed or forced.
        intent.putExtra("AppVersion", mAppVersion);
        intent.putExtra("ForcedUpdate", mForcedUpdate);

        setResult(RESULT_OK, intent);
        finish();
    }

    private void forceLogout() {
        AppSharedSystemPreference sysPreference = new AppSharedSystemPreference(this);
        // Turns off the receive-notifications-after-logout preference before the logout result is
        // returned.
        sysPreference.setReceiveNotificationAfterLogout(false);
        // RESULT_FIRST_USER tells the caller to log the user out, as distinct from RESULT_OK.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void alertInvalidAccount() {
        try {
            // The dialog is not cancelable, so the only way out is OK, which logs the user out.
            new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_re_login)
                    .setMessage(R.string.alert_message_invalid_account)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            forceLogout();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            new android.app.AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_re_login)
                    .setMessage(R.string.alert_message_invalid_account)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            forceLogout();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void alertPasswordChanged() {
        try {
            new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_re_login)
                    .setMessage(R.string.alert_message_password_changed)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            forceLogout();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            new android.app.AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_re_login)
                    .setMessage(R.string.alert_message_password_changed)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            forceLogout();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private boolean checkPasswordModifyDate(String modifyDateString) {
        // Starts at true, meaning the password is unchanged. Only a server date strictly after the
        // stored one returns false.
        boolean result = true;

        try {
            // The string is parsed in the device's default time zone. Any exception, such as a
            // string that does not match the pattern, leaves the result true and storage
            // untouched.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date modifyDate = inputFormat.parse(modifyDateString);
            AppSharedSystemPreference sysPreference = new AppSharedSystemPreference(this);
            long date = sysPreference.getCurrentUserPasswordModifyDate();
            // A stored value of 0 means this is the first check, so the server date is recorded
            // and the result stays true.
            if (date > 0) {
                if (modifyDate.after(new Date(date))) {
                    result = false;
                    // The newer date is stored, so the next launch with the same server date
                    // returns true and does not ask again.
                    sysPreference.setCurrentUserPasswordModifyDate(modifyDate.getTime());
                }
            } else {
                sysPreference.setCurrentUserPasswordModifyDate(modifyDate.getTime());
            }
        } catch (Exception e) {
        }

        return result;
    }

    private void alertNeedModifyMobile() {
        try {
            new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_modify_mobile)
                    .setMessage(R.string.alert_message_modify_mobile)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(WelcomeNew2Activity.this, SetMobilePhoneNumberActivity.class);
                            intent.putExtra("CurrentUser", mCurrentUser);
                            // The reply comes back through onActivityResult under
                            // REQUEST_CODE_SET_MOBILE_PHONE_NUMBER, where success reruns the
                            // checks and anything else logs out.
                            startActivityForResult(intent, REQUEST_CODE_SET_MOBILE_PHONE_NUMBER);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            new android.app.AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_modify_mobile)
                    .setMessage(R.string.alert_message_modify_mobile)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(WelcomeNew2Activity.this, SetMobilePhoneNumberActivity.class);
                            intent.putExtra("CurrentUser", mCurrentUser);
                            startActivityForResult(intent, REQUEST_CODE_SET_MOBILE_PHONE_NUMBER);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void alertNeedResetPassword(String msg) {
        try {
            // The server's message is shown as is; OK opens ChangePasswordActivity, whose result
            // always ends in forceLogout.
            new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_change_password)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(WelcomeNew2Activity.this, ChangePasswordActivity.class);
                            intent.putExtra("CurrentUser", mCurrentUser);
                            startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            new android.app.AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_change_password)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(WelcomeNew2Activity.this, ChangePasswordActivity.class);
                            intent.putExtra("CurrentUser", mCurrentUser);
                            startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void alertPasswordExpired() {
        try {
            // Same flow as the reset-password dialog but with fixed expiry text; OK opens
            // ChangePasswordActivity under REQUEST_CODE_CHANGE_PASSWORD.
            new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_change_password)
                    .setMessage(R.string.alert_message_password_expired)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(WelcomeNew2Activity.this, ChangePasswordActivity.class);
                            intent.putExtra("CurrentUser", mCurrentUser);
                            startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            new android.app.AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.alert_title_change_password)
                    .setMessage(R.string.alert_message_password_expired)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(WelcomeNew2Activity.this, ChangePasswordActivity.class);
                            intent.putExtra("CurrentUser", mCurrentUser);
                            startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Overridable flag that returns false here.
     */
    protected boolean isNeedToSetCAMPCookie() {
        return false;
    }
}
