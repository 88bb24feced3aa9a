/*
 * Exercises the payment passcode and the fingerprint payment switch for the seeded alice account.
 * It drives keypad and form screens through Host and reads the results both from the screens and
 * from the test server's account fields. Each test first writes the account's passcode, bound ID
 * and flow rule with alice, then logs in. It walks the chain of screens that each step starts and
 * finishes them back into their parents innermost first. After every test the account is written
 * back to its seeded values. The static helpers for keypads, forms, started screens and the
 * settings tab are also called from the other test classes.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.stub.QPayApi;
import com.taltario.camp.qpay.view.MainActivity;
import com.taltario.camp.qpay.view.my.MySettingActivity;
import com.taltario.camp.qpay.view.qpay_code_page.ForgetPasscodeActivity;
import com.taltario.camp.qpay.view.qpay_code_page.ForgetPasscodeFirstActivity;
import com.taltario.camp.qpay.view.qpay_code_page.ForgetPasscodeSecondActivity;
import com.taltario.camp.qpay.view.qpay_code_page.ForgetPhoneNumberActivity;
import com.taltario.camp.qpay.view.qpay_code_page.LocalAuthenticationActivity;
import com.taltario.camp.qpay.view.qpay_setting_passcode_page.SettingPasscodeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The payment passcode set, changed and reset, and the fingerprint payment switch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PasscodeTest {
    /**
     * Key ids indexed by digit, so KEYS[d] is the button for digit d.
     */
    private static final int[] KEYS = {R.id.btn_zero, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four,
            R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_nine};

    @Test
    public void aliceSetsHerPasscodeFromHomeAndAWrongRepeatIsRefused() throws Exception {
        // No passcode and no bound ID, with the company's flow rule, so the first tap leads to
        // setting a passcode.
        alice("", "", "");
        // Overrides the agreed terms that alice just wrote, so home shows the member terms first.
        Host.server().qpay.set("alice", "agreementStatus", "N");
        MainActivity main = Host.loginAs("alice", "Alice#2024");

        // the member terms on home, then the passcode she has not set yet
        Host.waitUntil(() -> visible(main, R.id.button_membership_terms_agree));
        main.findViewById(R.id.button_membership_terms_agree).performClick();
        // The settings screen is started for a result after the agree tap, possibly behind
        // permission requests that started skips.
        Host.waitUntil(() -> started(main));
        Activity setting = Host.next(main);
        assertEquals(SettingPasscodeActivity.class, setting.getClass());

        type(setting, "135790");
        // The first six digits are kept, and the screen asks for them again.
        assertEquals(setting.getString(R.string.txt_title_setting_passcode_hint_again_passcode), text(setting, R.id.txt_setting_passcode_username));
        type(setting, "135791");
        // A second entry that differs is refused with the fail text.
        assertEquals(setting.getString(R.string.txt_passcode_fail), text(setting, R.id.txt_wrong_passcode));
        // Entering the first passcode again completes the setting, and the screen moves on to
        // binding an ID.
        type(setting, "135790");

        // the ID that a reset will ask for, twice
        Activity id = Host.next(setting);
        assertEquals(ForgetPasscodeActivity.class, id.getClass());
        enter(id, R.id.edt_forget_passcode_auth_step1, "A223456789", R.id.btn_forget_passcode_auth_step1_next);
        // The first ID entry only prompts for a repeat; the second completes the binding.
        assertEquals(id.getString(R.string.txt_title_setting_passcode_hint_again_id), text(id, R.id.txt_id_again));
        enter(id, R.id.edt_forget_passcode_auth_step1, "A223456789", R.id.btn_forget_passcode_auth_step1_next);
        Host.finish(setting, id);
        Host.returnResult(main, setting);

        // The server stores the passcode and the ID, and the local user data marks the passcode as
        // set with "Y".
        assertEquals("135790", Host.server().qpay.account("alice").get("payPassword").getAsString());
        assertEquals("A223456789", Host.server().qpay.account("alice").get("validateName").getAsString());
        assertEquals("Y", routeData().getUserDataModel().getPayPasswordStatus());
    }

    @Test
    public void aliceChangesHerPasscodeInTheSettingsTab() throws Exception {
        alice("135790", "A223456789", "");
        // without the right to edit the e-invoice address, its row and the face ID row stay hidden
        Host.server().qpay.set("alice", "allowEditInvoice", "N");
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        View tab = settingsTab(main);
        // isShown is true only if the view and all its ancestors are visible, so the assertion
        // needs both rows hidden.
        assertFalse(tab.findViewById(R.id.img_email).isShown() || tab.findViewById(R.id.img_faceid).isShown());

        // the passcode settings, behind the passcode check
        tab.findViewById(R.id.view_passcode).performClick();
        // With a passcode set, the row first opens a passcode check and not the settings.
        Activity check = Host.next(main);
        assertEquals(LocalAuthenticationActivity.class, check.getClass());
        type(check, "135790");
        Host.finish(main, check);
        // Passing the check relabels the row, so a second tap opens the change flow.
        Host.waitUntil(() -> text(main, R.id.txt_title_passcode).equals(main.getString(R.string.txt_change_payment_passcode)));

        tab.findViewById(R.id.view_passcode).performClick();
        Activity change = Host.next(main);
        type(change, "135790");
        // The change screen checks the current passcode and then starts the setting screen for a
        // result.
        Host.waitUntil(() -> started(change));
        Activity setting = Host.next(change);
        assertEquals(SettingPasscodeActivity.class, setting.getClass());
        // back on the screen after leaving it, the new passcode is still asked for twice
        Host.back(setting);
        // After coming back to the screen, a single entry of the new passcode is not enough: a
        // second later the server still holds the old one.
        type(setting, "246801");
        Host.idleFor(1000);
        assertEquals("135790", Host.server().qpay.account("alice").get("payPassword").getAsString());
        // The repeated entry completes the change.
        type(setting, "246801");
        Host.finish(change, setting);
        Host.finish(main, change);

        assertEquals("246801", Host.server().qpay.account("alice").get("payPassword").getAsString());
        // Once the change flow closes, the row title goes back to its default text.
        Host.waitUntil(() -> text(main, R.id.txt_title_passcode).equals(main.getString(R.string.txt_title_passcode)));
        assertFalse(tab.findViewById(R.id.img_email).isShown() || tab.findViewById(R.id.img_faceid).isShown());
    }

    @Test
    public void aliceBindsHerPhoneThenForgetsHerPasscodeAndAFailedIdCheckIsRefused() throws Exception {
        // a company rule that binds the phone number as well as the ID
        alice("", "", "1");
        // With flow rule "1", the ID binding goes on to a phone-number screen, whose number is
        // also entered twice.
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        View tab = settingsTab(main);
        tab.findViewById(R.id.view_passcode).performClick();
        Activity setting = Host.next(main);
        type(setting, "112358");
        type(setting, "112358");
        Activity id = Host.next(setting);
        enter(id, R.id.edt_forget_passcode_auth_step1, "A223456789", R.id.btn_forget_passcode_auth_step1_next);
        enter(id, R.id.edt_forget_passcode_auth_step1, "A223456789", R.id.btn_forget_passcode_auth_step1_next);
        Activity phone = Host.next(id);
        assertEquals(ForgetPhoneNumberActivity.class, phone.getClass());
        enter(phone, R.id.edt_forget_passcode_auth_step1, "0933111222", R.id.btn_forget_passcode_auth_step1_next);
        enter(phone, R.id.edt_forget_passcode_auth_step1, "0933111222", R.id.btn_forget_passcode_auth_step1_next);
        Host.finish(id, phone);
        Host.finish(setting, id);
        Host.returnResult(main, setting);
        // The bound number is stored on the server, and the reset below sends its number to it.
        assertEquals("0933111222", Host.server().qpay.account("alice").get("phoneNumber").getAsString());

        // forgotten: the passcode check offers the reset
        tab.findViewById(R.id.view_passcode).performClick();
        Activity check = Host.next(main);
        // The hint text under the keypad opens the reset.
        check.findViewById(R.id.txt_forgetpasscode_hint).performClick();
        Activity forget = Host.next(check);
        assertEquals(ForgetPasscodeActivity.class, forget.getClass());
        enter(forget, R.id.edt_forget_passcode_auth_step1, "B123456789", R.id.btn_forget_passcode_auth_step1_next);
        // An ID other than the bound one shows the step-one fail text and keeps the screen open.
        Host.waitUntil(() -> visible(forget, R.id.txt_wrong_id));
        assertEquals(forget.getString(R.string.title_hint_input_id_step1_fail), text(forget, R.id.txt_wrong_id));
        enter(forget, R.id.edt_forget_passcode_auth_step1, "A223456789", R.id.btn_forget_passcode_auth_step1_next);
        Host.waitUntil(() -> started(forget));

        // the number sent to the bound phone, within the countdown
        Activity number = Host.next(forget);
        assertEquals(ForgetPasscodeFirstActivity.class, number.getClass());
        // The prompt shows the bound number's last digits, here ending in 222 from 0933111222.
        assertTrue(text(number, R.id.title_hint_input_id).endsWith("222"));
        // A fresh countdown must read between 296 and 300 seconds.
        int left = seconds(text(number, R.id.txt_forget_passcode_remaining_countdown_step1));
        assertTrue(left > 295 && left <= 300);
        Host.idleFor(60000);
        // assertEquals here compares doubles with a delta of 1, so one second either way is
        // accepted: 299 must become 239, give or take 1, after 60 seconds of looper time.
        assertEquals(left - 60, seconds(text(number, R.id.txt_forget_passcode_remaining_countdown_step1)), 1);
        // run out, a new number is sent: the first one no longer counts
        String first = Host.server().qpay.lastValidateNumber("alice");
        Host.idleFor(240000);
        // 60 plus 240 seconds is the whole 300-second countdown, so it reads zero.
        assertEquals(" 00:00", text(number, R.id.txt_forget_passcode_remaining_countdown_step1));
        number.findViewById(R.id.btn_forget_passcode_auth_step1_resent).performClick();
        // Resending restarts the countdown; the wait ends once it reads above 295 seconds.
        Host.waitUntil(() -> seconds(text(number, R.id.txt_forget_passcode_remaining_countdown_step1)) > 295);
        QPayApi qpay = Host.server().qpay;
        assertFalse(first.equals(qpay.lastValidateNumber("alice")));
        // The first number, which the server replaced on resend, is refused with the fail text.
        enter(number, R.id.edt_forget_passcode_auth_step1, first, R.id.btn_forget_passcode_auth_step1);
        assertEquals(number.getString(R.string.btn_forget_passcode_auth_step1_fail), text(number, R.id.txt_wrong_verification_code));
        enter(number, R.id.edt_forget_passcode_auth_step1, qpay.lastValidateNumber("alice"), R.id.btn_forget_passcode_auth_step1);
        // The latest number opens the setting screen, where a new passcode is chosen.
        Activity reset = Host.next(number);
        assertEquals(SettingPasscodeActivity.class, reset.getClass());
        type(reset, "314159");
        type(reset, "314159");
        Host.finish(number, reset);
        Host.finish(forget, number);
        // The reset chain is finished back into the passcode check, which is still open and
        // waiting for a passcode.
        Host.finish(check, forget);

        // the new passcode opens the passcode settings
        type(check, "314159");
        Host.finish(main, check);
        assertEquals("314159", Host.server().qpay.account("alice").get("payPassword").getAsString());
        Host.waitUntil(() -> text(main, R.id.txt_title_passcode).equals(main.getString(R.string.txt_change_payment_passcode)));
    }

    @Test
    public void theFingerprintPaymentSwitchIsKeptPerAccount() throws Exception {
        alice("135790", "A223456789", "");
        // The fingerprint hardware is set up before logging in, so the settings tab offers the
        // switch.
        fingerprintSensor();
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        View tab = settingsTab(main);
        tab.findViewById(R.id.view_passcode).performClick();
        Activity check = Host.next(main);
        type(check, "135790");
        Host.finish(main, check);

        Switch fingerprint = tab.findViewById(R.id.switch_setting_fingerprint);
        // The switch appears only after the passcode check has passed.
        Host.waitUntil(fingerprint::isShown);
        assertEquals(main.getString(R.string.txt_title_fingerprint), text(main, R.id.txt_about));
        assertFalse(fingerprint.isChecked());
        fingerprint.performClick();
        // The switch state is kept per account ID: on for the logged-in account, still off for
        // U1002.
        String accountID = routeData().getUserDataModel().getAccountID();
        assertTrue(routeData().getEnableFingerprintPayment(accountID));
        assertFalse(routeData().getEnableFingerprintPayment("U1002"));
    }

    @Test
    public void theOlderSettingsScreenChangesThePasscodeAndKeepsTheFingerprintSwitch() throws Exception {
        alice("135790", "A223456789", "");
        fingerprintSensor();
        Host.loginAs("alice", "Alice#2024");

        // opened by the home-screen shortcut it once made
        Activity settings = Host.start(MySettingActivity.class, new Intent(Intent.ACTION_MAIN));
        // The older screen shows the switch at once, with no passcode check in front of it.
        Switch fingerprint = settings.findViewById(R.id.switch_setting_fingerprint);
        assertTrue(fingerprint.isShown());
        fingerprint.performClick();
        assertTrue(routeData().getEnableFingerprintPayment(routeData().getUserDataModel().getAccountID()));

        // Its passcode row opens a screen that checks the current passcode before the setting
        // screen.
        settings.findViewById(R.id.view_setting_passcode).performClick();
        Activity current = Host.next(settings);
        assertEquals(ForgetPasscodeSecondActivity.class, current.getClass());
        type(current, "000000");
        // A wrong current passcode shows the wrong-passcode text and the screen stays open, so the
        // right one can be typed next.
        Host.waitUntil(() -> visible(current, R.id.txt_wrong_passcode));
        type(current, "135790");
        Host.waitUntil(() -> started(current));
        Activity setting = Host.next(current);
        assertEquals(SettingPasscodeActivity.class, setting.getClass());
        type(setting, "987650");
        type(setting, "987650");
        Host.finish(current, setting);
        Host.finish(settings, current);
        assertEquals("987650", Host.server().qpay.account("alice").get("payPassword").getAsString());
        // The settings screen stays open after the change flow returns to it.
        assertFalse(settings.isFinishing());
    }

    /** Alice's state back as seeded, for the tests that come after. */
    @After
    public void aliceAsSeeded() throws Exception {
        // JUnit runs this after each test, also after a failed one.
        alice("", "", "");
        // These writes come after alice, so agreementStatus ends as "N", not the "Y" that alice
        // set.
        for (String[] field : new String[][] {{"agreementStatus", "N"}, {"phoneNumber", "0912345678"},
                {"invoiceMail", "alice@taltario.example"}, {"agreeMailStatus", "Y"}, {"allowEditInvoice", ""}})
            Host.server().qpay.set("alice", field[0], field[1]);
    }

    /** Alice's passcode, bound ID and flow rule ("" for the company's) as the run starts; terms agreed. */
    static void alice(String passcode, String id, String flowRule) throws Exception {
        // Each field is written with its own server call; "" clears the passcode and the bound ID.
        Host.server().qpay.set("alice", "payPassword", passcode);
        Host.server().qpay.set("alice", "validateName", id);
        Host.server().qpay.set("alice", "flowRule", flowRule);
        // A zero count means wrong entries made in an earlier test do not count in this one.
        Host.server().qpay.set("alice", "passwordErrorCount", "0");
        Host.server().qpay.set("alice", "agreementStatus", "Y");
    }

    /** The host's fingerprint hardware, with one finger enrolled. */
    static void fingerprintSensor() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted through the application's shadow, and the manager's shadow
        // then reports hardware and one enrolled fingerprint.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager manager = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadow = Shadow.extract(manager);
        shadow.setIsHardwareDetected(true);
        shadow.setDefaultFingerprints(1);
    }

    /** The settings tab of the bottom navigation, as a tap selects it. */
    static View settingsTab(MainActivity main) {
        // The tab's views are built after the tap, so the looper is idled before they are looked
        // up.
        main.findViewById(R.id.navigation_myaccount).performClick();
        Host.idle();
        // The root view holds the whole tab, so callers can find its other rows through it.
        return main.findViewById(R.id.view_passcode).getRootView();
    }

    /** Taps the digits on the screen's keypad, waiting for a reply when the sixth one goes to the server. */
    static void type(Activity screen, String digits) {
        // Each character must be a digit: c - '0' gives the KEYS index, so '7' taps btn_seven,
        // while any other character falls outside the array and throws.
        for (char c : digits.toCharArray())
            screen.findViewById(KEYS[c - '0']).performClick();
        // A single idle after all the keys lets the reply to the sixth digit come back before the
        // caller asserts.
        Host.idle();
    }

    /**
     * Fills a form field, taps its button and idles the looper, so the reply is on screen before
     * the next assertion.
     */
    static void enter(Activity screen, int field, String text, int button) {
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
        Host.idle();
    }

    /** Whether the screen has started another screen for a result (the system's permission requests left aside). */
    static boolean started(Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        // Queued starts with no component, such as implicit intents, are removed one by one, so
        // the peek below sees only an explicit screen start.
        while (shadow.peekNextStartedActivityForResult() != null && shadow.peekNextStartedActivityForResult().intent.getComponent() == null)
            shadow.getNextStartedActivityForResult();
        return shadow.peekNextStartedActivityForResult() != null;
    }

    /** " mm:ss" in seconds. */
    private static int seconds(String countdown) {
        // For " 04:59", trim and split give "04" and "59", so the result is 4 * 60 + 59 = 299;
        // text without a colon throws.
        String[] parts = countdown.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    static String text(Activity screen, int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean visible(Activity screen, int id) {
        // A missing view counts as not visible instead of throwing.
        View view = screen.findViewById(id);
        return view != null && view.isShown();
    }

    static AppSharedRouteData routeData() {
        Context context = RuntimeEnvironment.getApplication();
        // Built from the application context for the company ID saved in the system preferences,
        // so no screen is needed; each call makes a new instance.
        return new AppSharedRouteData(context, new AppSharedSystemPreference(context).getCompanyID());
    }
}
