/*
 * Drives the library's account screens through Robolectric the way a user clicks through them:
 * recovering a login ID or password, changing the password or mobile number, skipping or resetting
 * the one-time code, registering, and the library's own login and welcome flow. Each test uses
 * Host to start activities, create whichever screen the previous one started, hand finished
 * screens' results back, press alert buttons and run the main looper until server replies arrive.
 * Assertions then read the server's account records, mail outbox and issued codes. Screens must be
 * opened in the order the app opens them, because Host.next creates only the activity that the
 * given parent started last.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.syriza.cmp.IConfiguration;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.login.AgreementActivity;
import com.syriza.cmp.login.BiometricEnrollActivity;
import com.syriza.cmp.login.ChangePasswordActivity;
import com.syriza.cmp.login.MFAOTPActivity;
import com.syriza.cmp.login.RegisterActivity;
import com.syriza.cmp.login.ResetUserMFAActivity;
import com.syriza.cmp.login.SetMobilePhoneNumberActivity;
import com.syriza.cmp.login.VerifySMSCodeActivity;
import com.syriza.cmp.restapi.home.API_GetCAMPUserInfo;
import com.syriza.cmp.restapi.login.API_GetUserAccountInfo;
import com.taltario.camp.qpay.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The library's own account screens (com.syriza.cmp.login), as a caller of the library reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Runs before each test, because several tests change accounts (password, mobile, two-step
     * flag) that other tests log in with, so the server is restarted from its seed data each time.
     */
    @Before
    public void seededAccounts() throws Exception {
        Host.freshServer();
        // productId is static and outlives a test, so a test that sets it would otherwise leak its
        // value into the next one.
        LibraryCaller.productId = "";
    }

    @Test
    public void forgotAccountAndPassword() throws Exception {
        LoginMainActivity launcher = Host.launch();
        // Walks the fresh launcher through splash and company activation. The returned login
        // screen stays alive as the parent of both recovery screens below.
        Activity login = Host.loginScreen(launcher, "TALTARIO");

        // Account mode: the login ID goes to the account's e-mail address.
        login.findViewById(R.id.forget_id).performClick();
        // next creates the activity that the login screen started last. The class check shows that
        // the click opened the recovery screen and not some other one.
        Activity forget = Host.next(login);
        assertEquals(ForgetIdPwdActivity.class, forget.getClass());
        assertTrue(Host.texts(forget).contains(forget.getString(R.string.prompt_forget_account)));
        ((EditText) forget.findViewById(R.id.account)).setText("alice@taltario.example");
        forget.findViewById(R.id.submit).performClick();
        // pressDialog waits for the alert to show, clicks it and idles the looper, so the outbox
        // is read only after that.
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        JsonArray mails = Host.server().cmp.outbox("alice@taltario.example");
        // Only the last mail is checked, so older mails to the same address cannot make this pass.
        // It must contain the login id.
        assertTrue(mails.toString(), mails.get(mails.size() - 1).getAsJsonObject().get("text").getAsString().contains("alice"));
        forget.findViewById(R.id.back_to_login).performClick();
        // back_to_login finishes the recovery screen rather than opening a new login screen.
        assertTrue(forget.isFinishing());

        // Password mode: a code by SMS, a wrong code refused, a code sent again, then the new password.
        login.findViewById(R.id.forget_pwd).performClick();
        // The same login screen starts a second screen, and next takes the newest one it started.
        Activity forgetPassword = Host.next(login);
        ((EditText) forgetPassword.findViewById(R.id.account)).setText("alice");
        forgetPassword.findViewById(R.id.submit).performClick();
        // The password-recovery screen finishes after submitting, and the code screen is started
        // from it, not from login.
        Host.waitUntil(forgetPassword::isFinishing);
        Activity verify = Host.next(forgetPassword);
        assertTrue(verify instanceof VerifySMSCodeActivity);
        // The hint text followed by the account's seeded mobile number shows that the code was
        // sent to that phone.
        assertTrue(Host.texts(verify).toString(), Host.texts(verify).contains(verify.getString(R.string.verify_sms_code_hint) + "0912345678"));
        EditText code = verify.findViewById(R.id.code);
        // Chooses a code that always differs from the last one issued: if the issued code is
        // 000000, 111111 is typed, otherwise 000000, so this submit is refused.
        code.setText(Host.server().cmp.lastCode("alice").equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.submit).performClick();
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // A refused code must leave the screen open for another try.
        assertTrue(!verify.isFinishing());

        // Moves the main looper's clock 100 000 ms ahead, running any work the code screen posted
        // for that span, before resend is pressed.
        Host.idleFor(100_000);
        verify.findViewById(R.id.resend).performClick();
        // The toast matching send_success marks the reply to the resend.
        Host.waitUntil(() -> verify.getString(R.string.send_success).equals(ShadowToast.getTextOfLatestToast()));
        // Fixes the number of messages sent to the login id at this point, so any extra or missing
        // send in the steps above fails here.
        assertEquals(3, Host.server().cmp.outbox("alice").size());
        // lastCode now returns the code from the resend, which must be accepted.
        code.setText(Host.server().cmp.lastCode("alice"));
        verify.findViewById(R.id.submit).performClick();
        Host.waitUntil(verify::isFinishing);

        // On success the code screen starts the password change screen, with no old-password field
        // filled here.
        Activity reset = Host.next(verify);
        assertTrue(reset instanceof ChangePasswordActivity);
        ((EditText) reset.findViewById(R.id.changpassword_new)).setText("Alice#2025");
        ((EditText) reset.findViewById(R.id.changpassword_confirm)).setText("Alice#2025");
        reset.findViewById(R.id.changpassword_submit).performClick();
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // The change screen finishes once its confirmation alert is pressed.
        assertTrue(reset.isFinishing());

        ((EditText) login.findViewById(R.id.account)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("Alice#2025");
        // Signing in with the new password proves that the change reached the server's record.
        login.findViewById(R.id.sign_in_button).performClick();
        Host.finish(launcher, login);
        // This WelcomeNew2Activity is the app's own class, unlike the library one asserted in a
        // later test.
        assertTrue(Host.next(launcher) instanceof WelcomeNew2Activity);
    }

    @Test
    public void changePasswordRefusesAWrongOldOne() throws Exception {
        // loginAs runs the whole first start. main serves here only as the context for the intent.
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        // The screen is started directly, as a caller of the library does, with the CurrentUser
        // extra set.
        Activity change = Host.start(ChangePasswordActivity.class, new Intent(main, ChangePasswordActivity.class).putExtra("CurrentUser", "U1001"));
        // Typing waits until the password rule text is on screen.
        Host.waitUntil(() -> Host.texts(change).contains("8 to 20 characters, with at least one letter and one digit."));
        ((EditText) change.findViewById(R.id.changpassword_old)).setText("Wrong#2024");
        ((EditText) change.findViewById(R.id.changpassword_new)).setText("Alice#2025");
        ((EditText) change.findViewById(R.id.changpassword_confirm)).setText("Alice#2025");
        change.findViewById(R.id.changpassword_submit).performClick();
        // A wrong old password surfaces as an alert message, and the server record keeps the old
        // password.
        assertEquals("The current password is incorrect.", dialogMessage());
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Alice#2024", Host.user("alice").get("password").getAsString());

        ((EditText) change.findViewById(R.id.changpassword_old)).setText("Alice#2024");
        // The new and confirm fields still hold what was typed before. Only the old field is
        // corrected.
        change.findViewById(R.id.changpassword_submit).performClick();
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());
        // RESULT_OK is what the caller receives when the change succeeds.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("Alice#2025", Host.user("alice").get("password").getAsString());
    }

    @Test
    public void setTheMobileNumber() throws Exception {
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        Activity mobile = Host.start(SetMobilePhoneNumberActivity.class, new Intent(main, SetMobilePhoneNumberActivity.class)
                .putExtra("CurrentUser", "U1001").putExtra("mobileCountryCode", "+852"));
        Spinner country = mobile.findViewById(R.id.spinner_country);
        // The spinner's adapter is set after the screen starts, so the test waits for it before
        // counting entries.
        Host.waitUntil(() -> country.getAdapter() != null);
        assertEquals(4, country.getAdapter().getCount());
        // The mobileCountryCode extra shows up as the preselected entry.
        assertEquals("Hong Kong (+852)", country.getSelectedItem().toString());
        ((EditText) mobile.findViewById(R.id.mobile_phone_number)).setText("98765432");
        ((EditText) mobile.findViewById(R.id.password)).setText("Alice#2024");
        // The password field confirms the change. After the alert, the server holds the country
        // code and number as separate fields.
        mobile.findViewById(R.id.submit).performClick();
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mobile.isFinishing());
        assertEquals("+852", Host.user("alice").get("mobileCountryCode").getAsString());
        assertEquals("98765432", Host.user("alice").get("mobile").getAsString());
    }

    @Test
    public void skipTheOneTimeCode() throws Exception {
        LoginMainActivity launcher = Host.launch();
        // The local signIn returns as soon as login has finished or has started another screen,
        // unlike Host.signIn, which goes on to the main screen.
        Activity login = signIn(launcher, "gwen", "Gwen#2024");
        Activity otp = Host.next(login);
        assertTrue(otp.toString(), otp instanceof MFAOTPActivity);
        // Waits until the code screen shows the account's key before skipping.
        Host.waitUntil(() -> Host.texts(otp).contains("MFRGGZDFMZTWQ2LKMFRGGZDFMZTWQ2LK"));
        otp.findViewById(R.id.skip).performClick();
        // Skipping first asks for confirmation in an alert.
        assertTrue(dialogMessage().startsWith("Two-step verification protects your account."));
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Results are handed back in chain order: code screen to login, then login to launcher.
        Host.finish(login, otp);
        Host.finish(launcher, login);
        // The token the library stored after the skip must belong to the expected user on the
        // server, which proves that skipping still signed in.
        assertEquals("U1101", Host.server().cmp.userOfToken(UserTokenHelper.getUserToken(login, "QPAY")));
    }

    @Test
    public void resetTwoStepVerification() throws Exception {
        // With mfaRegistered set, the code screen offers reset, as the next assertion checks.
        Host.user("bob").addProperty("mfaRegistered", true); // bob set up his authenticator app before
        LoginMainActivity launcher = Host.launch();
        Activity login = signIn(launcher, "bob", "Bob#2024");
        Activity otp = Host.next(login);
        assertTrue(Host.texts(otp).contains(otp.getString(R.string.mfaotp_reset)));
        otp.findViewById(R.id.reset).performClick();
        // Confirms the reset alert, after which the code screen starts the reset screen.
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        Activity reset = Host.next(otp);
        assertTrue(reset instanceof ResetUserMFAActivity);
        Host.waitUntil(() -> Host.texts(reset).contains(reset.getString(R.string.verify_sms_code_hint) + "0922333444"));
        ((EditText) reset.findViewById(R.id.code)).setText(Host.server().cmp.lastCode("bob"));
        reset.findViewById(R.id.submit).performClick();
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // The reset screen's result goes to the code screen, and that screen's result goes to
        // login.
        Host.finish(otp, reset);
        Host.returnResult(login, otp);
        // 2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so this checks a specific result
        // the code screen chose.
        assertEquals(2, shadowOf(otp).getResultCode());
        assertTrue(!Host.user("bob").get("mfaRegistered").getAsBoolean());
        // Login stays open so that the user can sign in again.
        assertTrue(!login.isFinishing());
    }

    @Test
    public void registerAfterTheAgreement() throws Exception {
        // Only makes sure the server runs. The before-method has already reseeded it.
        Host.server();
        Activity agreement = Host.start(AgreementActivity.class, new Intent(RuntimeEnvironment.getApplication(), AgreementActivity.class)
                .putExtra("isForRegister", true));
        // Agree is pressed only once it is enabled, which the test waits for.
        Host.waitUntil(() -> agreement.findViewById(R.id.agree).isEnabled());
        assertTrue(Host.texts(agreement).contains("Terms of Service"));
        agreement.findViewById(R.id.agree).performClick();
        Activity register = Host.next(agreement);
        assertTrue(register instanceof RegisterActivity);
        ((EditText) register.findViewById(R.id.email)).setText("frank@taltario.example");
        ((EditText) register.findViewById(R.id.password)).setText("Frank2025");
        ((EditText) register.findViewById(R.id.confirmPassword)).setText("Frank2025");
        ((EditText) register.findViewById(R.id.name)).setText("Frank Ho");
        ((EditText) register.findViewById(R.id.companyName)).setText("Taltario Trading Co.");
        ((EditText) register.findViewById(R.id.phone1)).setText("0977888999");
        register.findViewById(R.id.submit).performClick();
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(register.isFinishing());
        // The name typed on the form is stored in the server record's chineseName field.
        assertEquals("Frank Ho", Host.user("frank@taltario.example").get("chineseName").getAsString());
    }

    @Test
    public void userAndAccountInfo() throws Exception {
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        // Four slots filled by the two callbacks. The wait checks slots 0 and 2, one set by each
        // callback.
        String[] info = new String[4];
        API_GetCAMPUserInfo campUserInfo = new API_GetCAMPUserInfo(main, "U1001");
        // The third callback value is ignored.
        campUserInfo.setCallBack((status, passwordModifyDate, modifyDate) -> {
            info[0] = status;
            info[1] = passwordModifyDate;
        });
        campUserInfo.post();
        API_GetUserAccountInfo accountInfo = new API_GetUserAccountInfo(main, "U1001");
        accountInfo.setCallBack((status, passwordModifyDate) -> {
            info[2] = status;
            info[3] = passwordModifyDate;
        });
        accountInfo.post();
        // waitUntil idles the main looper between checks, which lets both replies be delivered.
        Host.waitUntil(() -> info[0] != null && info[2] != null);
        assertArrayEquals(new String[] {"Y", "2025-01-02 09:00:00", "Y", "2025-01-02 09:00:00"}, info);
    }

    @Test
    public void libraryLoginAndWelcomeAskForTheAgreement() throws Exception {
        // LibraryCaller subclasses the library's LoginMainActivity, so the library's own login
        // class appears instead of the app's.
        LibraryCaller launcher = launchLibraryCaller();
        Activity login = Host.loginScreen(launcher, "SYRIZA");
        assertEquals(com.syriza.cmp.login.LoginNewActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.account)).setText("carol");
        ((EditText) login.findViewById(R.id.password)).setText("Carol#2024");
        login.findViewById(R.id.sign_in_button).performClick();
        Host.finish(launcher, login);
        AppSharedSystemPreference saved = new AppSharedSystemPreference(launcher);
        // Both display names are read from the library's saved preferences after sign-in.
        assertArrayEquals(new String[] {"陳卡蘿", "Carol Chen"}, new String[] {saved.getChineseName(), saved.getEnglishName()});

        Activity welcome = Host.next(launcher);
        assertEquals(com.syriza.cmp.login.WelcomeNew2Activity.class, welcome.getClass());
        // The welcome screen starts the agreement later, so the clock is advanced and then the
        // test waits for the started activity.
        Host.idleFor(500);
        Host.waitUntil(() -> shadowOf(welcome).peekNextStartedActivityForResult() != null);
        Activity agreement = Host.next(welcome);
        assertTrue(agreement instanceof AgreementActivity);
        Host.waitUntil(() -> agreement.findViewById(R.id.agree).isEnabled());
        agreement.findViewById(R.id.agree).performClick();
        Host.finish(welcome, agreement);
        // The server records the version of the agreement the user accepted.
        assertEquals("AG-2024-01", Host.user("carol").get("acceptedAgreement").getAsString());

        // The checks go on: carol has no mobile number yet.
        assertEquals(welcome.getString(R.string.alert_message_modify_mobile), dialogMessage());
    }

    @Test
    public void libraryWelcomeFetchesTheSolutionAndExtendsAnExpiredPassword() throws Exception {
        // Makes getProductId in LibraryCaller return a non-empty id for this test.
        LibraryCaller.productId = "QPAY";
        LibraryCaller launcher = launchLibraryCaller();
        Activity login = Host.loginScreen(launcher, "TALTARIO");
        ((EditText) login.findViewById(R.id.account)).setText("hugo");
        ((EditText) login.findViewById(R.id.password)).setText("Hugo#2014");
        login.findViewById(R.id.sign_in_button).performClick();
        Host.finish(launcher, login);

        Activity welcome = Host.next(launcher);
        Host.idleFor(500);
        // An expired password raises an alert.
        assertTrue(dialogMessage(), dialogMessage().startsWith("Your password has expired."));
        // The negative click answers that alert, and a second alert that follows is answered with
        // the positive button.
        Host.pressDialog(DialogInterface.BUTTON_NEGATIVE);
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        Host.finish(launcher, welcome);
        Activity enroll = Host.next(launcher);
        // The welcome flow ends by offering biometric enrollment, which is declined.
        assertTrue(enroll instanceof BiometricEnrollActivity);
        enroll.findViewById(R.id.cancel).performClick();
        Host.finish(launcher, enroll);
        // entered shows that the library reached enterMainActivity.
        assertTrue(launcher.entered);
        // The solution id fetched during the welcome flow is saved in the library's preferences.
        assertEquals("SOL-TALTARIO-QPAY", new AppSharedSystemPreference(launcher).getSolutionID());
        // The modify date now sorts after the given prefix, which shows the expired password was
        // extended.
        assertTrue(Host.user("hugo").get("passwordModifyDate").getAsString().compareTo("2025") > 0);
    }

    /**
     * A caller of the library that keeps its login and welcome screens (no getLoginActivity or
     * getWelcomeActivity), with the app's settings and, unlike the app, a product id when one is set.
     */
    public static class LibraryCaller extends com.syriza.cmp.login.LoginMainActivity {
        /**
         * Read by getProductId below. It is empty unless a test sets it.
         */
        static String productId = "";
        /**
         * Set by enterMainActivity in place of opening a main screen.
         */
        boolean entered;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // preProcess runs after super.onCreate and receives a configuration that forwards
            // every method to the app's Configuration, except the product id.
            super.onCreate(savedInstanceState);
            Configuration app = new Configuration();
            preProcess(new IConfiguration() {
                public boolean isReleaseForStore() { return app.isReleaseForStore(); }
                public String getAppName(Context context) { return app.getAppName(context); }
                public String getAppPlatform() { return app.getAppPlatform(); }
                public int getAppBuildType() { return app.getAppBuildType(); }
                public String getAppAPKName() { return app.getAppAPKName(); }
                public String getAppAPKURL() { return app.getAppAPKURL(); }
                public String getStorePackageName() { return app.getStorePackageName(); }
                public String getProductId() { return productId; }
                public String getStoreAppURL() { return app.getStoreAppURL(); }
            }, new NotificationHelper(), R.color.colorPrimary, R.mipmap.img_code_qpay);
        }

        /**
         * Records the call instead of starting anything, so the flow ends here and the test can
         * assert on it.
         */
        @Override
        protected void enterMainActivity(Intent intent) {
            entered = true;
        }
    }

    private static LibraryCaller launchLibraryCaller() {
        // Started with the same main/launcher intent the home screen uses.
        return Host.start(LibraryCaller.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** From the app's first start, the login screen of the user's company with the user's account and password sent. */
    private static Activity signIn(LoginMainActivity launcher, String login, String password) throws Exception {
        // The company id in the server record picks which login screen the first start reaches.
        Activity screen = Host.loginScreen(launcher, Host.user(login).get("companyId").getAsString());
        ((EditText) screen.findViewById(R.id.account)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        // Returns once login finished (no code needed) or started a screen such as the code
        // screen.
        Host.waitUntil(() -> screen.isFinishing() || shadowOf(screen).peekNextStartedActivityForResult() != null);
        return screen;
    }

    /** The message of the alert on screen, once it shows. */
    private static String dialogMessage() {
        // ProgressDialog extends android.app.AlertDialog, so it is excluded to avoid reading a
        // progress message.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                || ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the alert's standard message view.
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
