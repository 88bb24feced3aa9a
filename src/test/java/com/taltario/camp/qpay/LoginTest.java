/*
 * Drives the app's sign-in flows end to end under Robolectric. Each test starts from the launcher
 * screen and walks from screen to screen through Host, typing into fields and tapping buttons. It
 * then checks what the screens show and what the test server recorded, such as which user a stored
 * token resolves to. The launcher field holds the first screen of the current test, so the screens
 * it starts can be taken, finished and have their results handed back to it in order. Tests wait
 * on asynchronous replies with Host.waitUntil or Host.idleFor instead of asserting at once.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.login.ActivateActivity;
import com.syriza.cmp.login.ChangePasswordActivity;
import com.syriza.cmp.login.MFAOTPActivity;
import com.syriza.cmp.login.SetMobilePhoneNumberActivity;
import com.taltario.camp.qpay.library.AppSharedPreference;
import com.taltario.camp.qpay.view.MainActivity;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Activation, password login, welcome checks and entering the main screen, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Assigned by toActivation or at the start of a test, then read by Host.finish and Host.next;
     * tests that go through Host.loginAs never assign it.
     */
    private LoginMainActivity launcher;

    /**
     * JUnit runs this before each test, so accounts changed by one test start out as seeded in the
     * next.
     */
    @Before
    public void seededAccounts() throws Exception {
        Host.freshServer();
    }

    @Test
    public void activateACompany() throws Exception {
        Activity activate = toActivation();
        assertTrue(activate instanceof ActivateActivity);
        EditText code = activate.findViewById(R.id.account);
        activate.findViewById(R.id.activate).performClick();
        // An empty code is rejected on the screen itself; String.valueOf turns a missing error
        // into "null", so the comparison also fails when no error was set.
        assertEquals(activate.getString(R.string.error_field_required), String.valueOf(code.getError()));

        code.setText("NOSUCH");
        activate.findViewById(R.id.activate).performClick();
        // An unknown code fails only after the server replies, so the test polls for the toast and
        // then checks that the activation screen stayed open.
        Host.waitUntil(() -> activate.getString(R.string.activate_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activate.isFinishing());

        code.setText("TALTARIO");
        activate.findViewById(R.id.activate).performClick();
        // launcher was assigned inside toActivation, so it is already set when the activation
        // screen is finished back into it.
        Host.finish(launcher, activate);
        Activity login = Host.next(launcher);
        assertEquals(LoginNewActivity.class, login.getClass());
        assertTrue(Host.texts(login).contains("Taltario Trading Co."));
        // The company logo loads after the login screen opens, so the test waits for a drawable
        // instead of checking once.
        Host.waitUntil(() -> ((ImageView) login.findViewById(R.id.companyLogo)).getDrawable() != null);
    }

    @Test
    public void logInWithPasswordAndOneTimeCode() throws Exception {
        launcher = Host.launch();
        Activity login = Host.loginScreen(launcher, "TALTARIO");
        EditText account = login.findViewById(R.id.account);
        EditText password = login.findViewById(R.id.password);
        account.setText("bob");
        login.findViewById(R.id.sign_in_button).performClick();
        // With an account but no password, the required-field error lands on the password field.
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(password.getError()));

        password.setText("Wrong#2024");
        login.findViewById(R.id.sign_in_button).performClick();
        // startsWith lets the failure toast carry more text after the login_failed string.
        Host.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(login.getString(R.string.login_failed)));

        password.setText("Bob#2024");
        login.findViewById(R.id.sign_in_button).performClick();
        // Sign-in replies asynchronously; the one-time-code screen can be taken only once the
        // login screen has queued a start for a result.
        Host.waitUntil(() -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivityForResult() != null);
        Activity otp = Host.next(login);
        assertTrue(otp instanceof MFAOTPActivity);
        // The code screen fills in its text after opening, so the test waits for it before typing
        // the current code that the test server computes for the account.
        Host.waitUntil(() -> Host.texts(otp).contains("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"));
        ((EditText) otp.findViewById(R.id.code)).setText(Host.server().cmp.otpCode("bob"));
        otp.findViewById(R.id.submit).performClick();
        // Screens close innermost first: the code screen back into login, then login back into the
        // launcher.
        Host.finish(login, otp);
        Host.finish(launcher, login);

        // Both service tokens saved by the login must resolve on the server to the same user,
        // U1002.
        for (String service : new String[] {"CAMP", "QPAY"})
            assertEquals("U1002", Host.server().cmp.userOfToken(UserTokenHelper.getUserToken(login, service)));
        assertTrue(Host.next(launcher) instanceof WelcomeNew2Activity);
    }

    @Test
    public void welcomeChecksRefreshTheTokensOnALaterStart() throws Exception {
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        String qpay = UserTokenHelper.getUserToken(main, "QPAY"), camp = UserTokenHelper.getUserToken(main, "CAMP");
        AppSharedSystemPreference preference = new AppSharedSystemPreference(main);

        // Started again once the token has expired and without the stored company information: no
        // login; the welcome screen refreshes both tokens and fetches the company information.
        preference.setUserTokenExpireDate(System.currentTimeMillis() - 1000);
        preference.clearCompanyInformation();
        // The expiry is kept in wall-clock milliseconds, as the later check against
        // System.currentTimeMillis shows, so the wait is a real sleep and not an idle of the
        // looper clock.
        Thread.sleep(1100);
        launcher = Host.launch();
        Activity welcome = Host.next(launcher);
        assertEquals(WelcomeNew2Activity.class, welcome.getClass());
        Host.idleFor(500);
        Host.finish(launcher, welcome);
        assertTrue(Host.next(launcher) instanceof MainActivity);
        // Each pair holds a service name and the token it had before the restart; the refreshed
        // token must differ yet still resolve to the same user, U1001.
        for (String[] service : new String[][] {{"QPAY", qpay}, {"CAMP", camp}}) {
            String token = UserTokenHelper.getUserToken(main, service[0]);
            assertNotEquals(service[1], token);
            assertEquals("U1001", Host.server().cmp.userOfToken(token));
        }
        // The refresh also moved the stored expiry into the future.
        assertTrue(preference.getUserTokenExpireDate() > System.currentTimeMillis());
        assertEquals("Taltario Trading Co.", preference.getCompanyInformation().getBundle().getString("CompanyName"));
    }

    @Test
    public void welcomeChecksAskForTheMobileNumberAndANewPassword() throws Exception {
        launcher = Host.launch();
        // This company code leads to an account whose welcome checks ask for a mobile number and
        // then a password change, each behind a confirm dialog.
        Activity login = Host.loginScreen(launcher, "SYRIZA");
        ((EditText) login.findViewById(R.id.account)).setText("carol");
        ((EditText) login.findViewById(R.id.password)).setText("Carol#2024");
        login.findViewById(R.id.sign_in_button).performClick();
        Host.finish(launcher, login);
        Activity welcome = Host.next(launcher);
        Host.idleFor(500);
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);

        Activity mobile = Host.next(welcome);
        assertTrue(mobile instanceof SetMobilePhoneNumberActivity);
        Spinner country = mobile.findViewById(R.id.spinner_country);
        // The country list loads after the screen opens, so the test waits for the adapter before
        // filling in the form.
        Host.waitUntil(() -> country.getAdapter() != null);
        ((EditText) mobile.findViewById(R.id.mobile_phone_number)).setText("0933222111");
        ((EditText) mobile.findViewById(R.id.password)).setText("Carol#2024");
        mobile.findViewById(R.id.submit).performClick();
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog closes the number screen; its result is then handed back so the
        // welcome screen goes on to its next check.
        assertTrue(mobile.isFinishing());
        Host.returnResult(welcome, mobile);

        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        Activity change = Host.next(welcome);
        assertTrue(change instanceof ChangePasswordActivity);
        Host.waitUntil(() -> !Host.texts(change).isEmpty());
        ((EditText) change.findViewById(R.id.changpassword_old)).setText("Carol#2024");
        ((EditText) change.findViewById(R.id.changpassword_new)).setText("Carol#2025");
        ((EditText) change.findViewById(R.id.changpassword_confirm)).setText("Carol#2025");
        change.findViewById(R.id.changpassword_submit).performClick();
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        Host.returnResult(welcome, change);
        // Once the password change returns, the welcome screen finishes itself, and its result
        // goes back to the launcher.
        assertTrue(welcome.isFinishing());
        Host.returnResult(launcher, welcome);
    }

    @Test
    public void enterTheMainScreen() throws Exception {
        MainActivity main = Host.loginAs("bob", "Bob#2024");
        // A signed-in user is given the regular API address, while guestSessionByCode expects the
        // guest address.
        assertEquals(main.getString(R.string.qpay_api_url), new AppSharedPreference(main).getApiUrl());
        Host.waitUntil(() -> Host.texts(main).contains("Bob Lee"));
        // The balance appears with digit grouping; the message argument prints every text on the
        // screen if the check fails.
        assertTrue(Host.texts(main).toString(), Host.texts(main).contains("1,200"));
    }

    @Test
    public void guestSessionByCode() throws Exception {
        launcher = Host.launch();
        Activity splash = Host.next(launcher);
        Host.idleFor(1000);
        Host.returnResult(launcher, splash);
        Activity login = Host.next(launcher);
        Button withCode = null;
        // The code-login button is found by its label among the touchable views; if several match,
        // the last one wins, and if none does, withCode stays null and the click below throws.
        for (View view : login.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && login.getString(R.string.txt_login_with_code).equals(((Button) view).getText().toString()))
                withCode = (Button) view;
        }
        withCode.performClick();
        Activity scanner = Host.next(login);
        assertTrue(scanner instanceof CodeScannerActivity);

        // The camera reads the guest code the stand-in made.
        Host.scan(scanner, Host.capture(scanner), Host.server().qpay.guestCode("EV2025_R0001").get("scan").getAsString());

        MainActivity main = (MainActivity) Host.next(scanner);
        // Entering by a guest code stores the guest API address instead of the regular one.
        assertEquals(main.getString(R.string.qpay_api_url_guest), new AppSharedPreference(main).getApiUrl());
        Host.waitUntil(() -> Host.texts(main).contains("Guest R0001"));
        assertTrue(Host.texts(main).toString(), Host.texts(main).contains("500"));
        // a guest's settings tab has no passcode, e-mail or face ID row
        View tab = PasscodeTest.settingsTab(main);
        assertFalse(tab.findViewById(R.id.img_passcode).isShown() || tab.findViewById(R.id.img_email).isShown() || tab.findViewById(R.id.img_faceid).isShown());
    }

    /** Launcher, splash, then "back" from the login screen to the activation screen, as on a first start. */
    private Activity toActivation() throws Exception {
        // The splash needs a second of looper time before its result is passed back and the login
        // screen follows.
        launcher = Host.launch();
        Activity splash = Host.next(launcher);
        Host.idleFor(1000);
        Host.returnResult(launcher, splash);
        Activity login = Host.next(launcher);
        // On a first start, back from the login screen returns to the launcher, which then opens
        // the activation screen.
        login.findViewById(R.id.back).performClick();
        Host.returnResult(launcher, login);
        return Host.next(launcher);
    }
}
