package com.taltario.camp.qpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taltario.camp.qpay.library.AppSharedPreference;
import com.taltario.camp.qpay.view.MainActivity;

/**
 * The launcher: runs the library's login flow with the app's own login and welcome screens, then
 * opens the main screen.
 */
public class LoginMainActivity extends com.syriza.cmp.login.LoginMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preProcess(new Configuration(), new NotificationHelper(), R.color.colorPrimary, R.mipmap.img_code_qpay);
    }

    @Override
    protected Class<? extends Activity> getLoginActivity() {
        return LoginNewActivity.class;
    }

    @Override
    protected Class<? extends Activity> getWelcomeActivity() {
        return WelcomeNew2Activity.class;
    }

    @Override
    protected void enterMainActivity(Intent intent) {
        // A normal login stores the QPay address as the guest paths do.
        new AppSharedPreference(this).setApiUrl(getString(R.string.qpay_api_url));
        Intent mainIntent = new Intent(this, MainActivity.class);
        // Carries the upgrade and notification extras the login flow collected.
        if (intent != null && intent.getExtras() != null)
            mainIntent.putExtras(intent.getExtras());
        startActivity(mainIntent);
    }
}
