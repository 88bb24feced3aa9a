/*
 * Tests the settings tab and the older account pages of a signed-in main screen against the local
 * server from Host.server(). Each test seeds account fields on that server, signs in, and walks
 * the screens it opens: it takes each newly started activity through Host.next, clicks views, and
 * polls with Host.waitUntil until asynchronous replies land. It then reads the server's records to
 * check what the app sent. The green helpers judge a picture by the color of one pixel, and bytes
 * reads a whole stream for comparison.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.UserHandle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syriza.cmp.login.BiometricEnrollActivity;
import com.syriza.cmp.login.BiometricLoginActivity;
import com.syriza.cmp.login.BiometricRegisterDeviceActivity;
import com.syriza.cmp.login.BiometricTermsActivity;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.UserTokenHelper;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.ImageViewerActivity;
import com.taltario.camp.qpay.stub.CmpApi;
import com.taltario.camp.qpay.view.my.MyAccountActivity;
import com.taltario.camp.qpay.view.my.MyAccountFragment;
import com.taltario.camp.qpay.view.my.MySettingActivity;
import com.taltario.camp.qpay.view.my.QMallAgreementActivity;
import com.taltario.camp.qpay.view.qpay_my_page.MyPasscodeSettingFragment;
import com.taltario.camp.qpay.view.MainActivity;
import com.taltario.camp.qpay.view.qpay_setting_passcode_page.CommonPersonalInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.io.ByteArrayOutputStream;
import java.net.URL;

/** The settings tab (profile picture, invoice e-mail, biometric login) and the older account screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * JUnit runs this after every test, passed or failed, so each test ends with PasscodeTest's
     * shared after-step; a fresh PasscodeTest instance is built only to reach that instance
     * method.
     */
    @After
    public void aliceAsSeeded() throws Exception {
        new PasscodeTest().aliceAsSeeded();
    }

    @Test
    public void aPickedPictureIsShownAndUploadedAsTheProfilePicture() throws Exception {
        // Set on the server before loginAs, so the login already reads dave's agreementStatus as
        // Y.
        Host.server().qpay.set("dave", "agreementStatus", "Y");
        MainActivity main = Host.loginAs("dave", "Dave#2024");
        View tab = PasscodeTest.settingsTab(main);
        tab.findViewById(R.id.imageView6).performClick();

        // the host's picker hands back the picture the user chose
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // Skips queued starts that name a component or are not ACTION_GET_CONTENT, landing on the
        // first implicit content pick; if the queue runs dry, pick becomes null and the test fails
        // on the next access.
        while (pick.intent.getComponent() != null || !Intent.ACTION_GET_CONTENT.equals(pick.intent.getAction()))
            pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        File picture = new File(main.getCacheDir(), "picked.png");
        // 400 by 300 pixels, all one color, so any pixel sampled later, at (10, 10) or the center,
        // must be rgb(46, 125, 50).
        Bitmap green = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.rgb(46, 125, 50));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument of 100 has no effect and the decoded pixels
            // keep the exact color.
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the recorded request with RESULT_OK and the file's Uri as data, which is how a
        // picker returns the chosen picture to the screen.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Host.idle();

        ImageView avatar = tab.findViewById(R.id.imageView6);
        // Exact equality works here because the screen shows the local file's pixels; the server
        // copy is checked with the tolerance in green(Bitmap).
        assertEquals(Color.rgb(46, 125, 50), ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(10, 10));
        // The upload is expected under the core API URL from the server settings, at
        // CampImage/User/U1003.png; polling continues until that URL serves the green picture.
        String url = Host.server().settings.get("cmplibrary_api_url_1_core") + "CampImage/User/U1003.png";
        Host.waitUntil(() -> green(url));

        // the profile names the uploaded picture: the home tab and the settings tab, reloaded, show it
        main.findViewById(R.id.navigation_mycar).performClick();
        // The home tab's account image must also turn green, which shows the profile now names the
        // uploaded file rather than the local pick.
        Host.waitUntil(() -> green((ImageView) main.findViewById(R.id.img_user_account)));
        ImageView reloaded = PasscodeTest.settingsTab(main).findViewById(R.id.imageView6);
        // A different view instance proves the settings tab was rebuilt, so the green found next
        // comes from a fresh load and not the earlier drawable.
        assertNotSame(avatar, reloaded);
        Host.waitUntil(() -> green(reloaded));
    }

    /** Whether the CMP platform serves a picture at url that is the green one picked. */
    private static boolean green(String url) {
        try (InputStream in = new URL(url).openStream()) {
            byte[] data = bytes(in);
            return green(BitmapFactory.decodeByteArray(data, 0, data.length));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean green(ImageView view) {
        // The short-circuit order matters: a missing view or a drawable that is not a bitmap
        // returns false before any cast.
        return view != null && view.getDrawable() instanceof BitmapDrawable && green(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private static boolean green(Bitmap picture) {
        // Samples the center only, for example (200, 150) on a 400 by 300 picture.
        int c = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        // Each channel may be off by up to 7, so recompression on the server still passes: a green
        // of 121 passes, 133 fails.
        return Math.abs(Color.red(c) - 46) < 8 && Math.abs(Color.green(c) - 125) < 8 && Math.abs(Color.blue(c) - 50) < 8;
    }

    @Test
    public void biometricLoginIsTurnedOnWithTheDeviceCodeUsedAtTheNextStartAndTurnedOff() throws Exception {
        // Seeds alice's account through PasscodeTest with the values used by that helper before
        // signing in.
        PasscodeTest.alice("135790", "A223456789", "");
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        // Host makes biometric hardware available before the settings tab is built.
        Host.biometricHardware();
        View tab = PasscodeTest.settingsTab(main);

        // on: the terms, then the code sent to register this device; a wrong code is refused
        tab.findViewById(R.id.view_faceid).performClick();
        Activity enroll = Host.next(main);
        assertEquals(BiometricEnrollActivity.class, enroll.getClass());
        enroll.findViewById(R.id.enable).performClick();
        Activity terms = Host.next(enroll);
        assertEquals(BiometricTermsActivity.class, terms.getClass());
        terms.findViewById(R.id.agree).performClick();
        // Hands the terms screen's result back to the enroll screen, which then goes on to start
        // the device registration.
        Host.returnResult(enroll, terms);
        Host.waitUntil(() -> PasscodeTest.started(enroll));
        Activity register = Host.next(enroll);
        assertEquals(BiometricRegisterDeviceActivity.class, register.getClass());
        // A wrong code brings up an alert and leaves the registration screen open; the assertion
        // below checks it is not finishing.
        PasscodeTest.enter(register, R.id.code, "000000", R.id.submit);
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(register.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The real code is the last one the server sent for alice, so the test never has to know
        // its value.
        PasscodeTest.enter(register, R.id.code, Host.server().cmp.lastCode("alice"), R.id.submit);
        Host.finish(enroll, register);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Host.idle();
        assertTrue(enroll.isFinishing());
        // Exactly one registered device for U1001 after the correct code.
        assertEquals(1, Host.server().cmp.devices("U1001").size());

        // the next start, after a logout, signs in with the biometric prompt
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the starts recorded so far were followed above
        }
        tab.findViewById(R.id.view_logout).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The logout starts the launcher, which in turn starts the biometric login; each is taken
        // from the activity that started it.
        Activity launcher = Host.next(main);
        Activity biometric = Host.next(launcher);
        assertEquals(BiometricLoginActivity.class, biometric.getClass());
        // Passes a successful prompt result to the login screen, which needs a FragmentActivity.
        Host.biometricSucceeds((FragmentActivity) biometric);
        Host.finish(launcher, biometric);
        Activity welcome = Host.next(launcher);
        // Advances the host clock 500 ms while the welcome screen is up before it is finished.
        Host.idleFor(500);
        Host.finish(launcher, welcome);
        Host.waitUntil(launcher::isFinishing);
        MainActivity again = (MainActivity) Host.next(launcher);

        // off: the device is deleted
        tab = PasscodeTest.settingsTab(again);
        tab.findViewById(R.id.view_faceid).performClick();
        Activity off = Host.next(again);
        // Declining on the enroll screen turns biometric login off; the wait passes once the
        // server holds no devices for U1001.
        off.findViewById(R.id.dont_enable).performClick();
        CmpApi cmp = Host.server().cmp;
        Host.waitUntil(() -> cmp.devices("U1001").size() == 0);
    }

    /** The older account pages, shown in the main screen, which hands on what they ask. */
    private static View show(MainActivity main, Fragment page) {
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content, page).commitNow();
        return page.getView();
    }

    @Test
    public void theOlderAccountScreensShowTheLegacyUserData() throws Exception {
        PasscodeTest.alice("135790", "A223456789", "");
        MainActivity main = Host.loginAs("alice", "Alice#2024");

        View account = show(main, new MyAccountFragment());
        TextView name = account.findViewById(R.id.tvMyName);
        // The name arrives asynchronously, so the test waits for it; the department, read straight
        // after, is by then filled as well.
        Host.waitUntil(() -> name.getText().toString().equals("王愛麗"));
        assertEquals("Finance", ((TextView) account.findViewById(R.id.tvDeptName)).getText().toString());
        account.findViewById(R.id.viewMyAccount).performClick();
        Activity mine = Host.next(main);
        assertEquals(MyAccountActivity.class, mine.getClass());
        // All four fields of the account screen, compared in order as one list so a failure shows
        // every value.
        assertEquals(Arrays.asList("王愛麗", "Finance", "Employee", "Shuttle bus"), Arrays.asList(PasscodeTest.text(mine, R.id.UserName),
                PasscodeTest.text(mine, R.id.UserDept), PasscodeTest.text(mine, R.id.vIdentity), PasscodeTest.text(mine, R.id.vCommuting)));
        account.findViewById(R.id.viewAbout).performClick();
        Activity about = Host.next(main);
        assertEquals(QMallAgreementActivity.class, about.getClass());
        assertEquals(about.getString(R.string.message_abount), PasscodeTest.text(about, R.id.text));
        // The same agreement screen serves as the about page here, with its agree button hidden.
        assertFalse(about.findViewById(R.id.agree).isShown());
        account.findViewById(R.id.viewLogout).performClick();
        Dialog logout = ShadowDialog.getLatestDialog();
        assertTrue(logout.isShowing());
        assertTrue(Host.texts(logout).contains(main.getString(R.string.logout_confirm)));
        // Dismissed rather than confirmed, so the session stays signed in for the passcode page
        // that follows.
        logout.dismiss();

        View passcode = show(main, new MyPasscodeSettingFragment());
        Host.waitUntil(() -> ((TextView) passcode.findViewById(R.id.tvMyName)).getText().toString().equals("王愛麗"));
        // Read through the main screen, since the title lives in the fragment now shown in
        // R.id.content.
        assertEquals(main.getString(R.string.txt_title_setting_passcode_hint_reverse), PasscodeTest.text(main, R.id.title_passcode_setting));
        passcode.findViewById(R.id.view_passcode).performClick();
        assertEquals(MySettingActivity.class, Host.next(main).getClass());
    }

    @Test
    public void theInvoiceMailIsShownAndSavedAndAnEmptyOrMalformedOneIsRefused() throws Exception {
        PasscodeTest.alice("135790", "A223456789", "");
        // agreeMailStatus N means saving first asks the user to agree, which is why agreeToSave
        // confirms a dialog below.
        Host.server().qpay.set("alice", "invoiceMail", "alice@taltario.example");
        Host.server().qpay.set("alice", "agreeMailStatus", "N");
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        View tab = PasscodeTest.settingsTab(main);
        tab.findViewById(R.id.view_email).performClick();
        Activity check = Host.next(main);
        // The mail page is behind the passcode check; typing the seeded passcode lets it start the
        // personal-info screen.
        PasscodeTest.type(check, "135790");
        Host.waitUntil(() -> PasscodeTest.started(check));
        Activity info = Host.next(check);
        assertEquals(CommonPersonalInfoActivity.class, info.getClass());
        EditText mail = info.findViewById(R.id.edt_email);
        Host.waitUntil(() -> mail.getText().toString().equals("alice@taltario.example"));

        // the address is checked as the sharing of it is agreed to: nothing is sent
        for (String wrong : new String[] {"", "alice.invoice@"}) {
            // The error is set as soon as the text changes, before any save, for both the empty
            // address and one without a domain.
            mail.setText(wrong);
            assertEquals(info.getString(R.string.alert_message_invalid_mail_Address), String.valueOf(mail.getError()));
            agreeToSave(info);
            assertFalse(info.isFinishing());
            // After each refused attempt the server still holds the seeded address, so nothing was
            // sent.
            assertEquals("alice@taltario.example", Host.server().qpay.account("alice").get("invoiceMail").getAsString());
        }
        mail.setText("alice.invoice@taltario.example");
        agreeToSave(info);
        Host.finish(check, info);
        Host.finish(main, check);
        assertEquals("alice.invoice@taltario.example", Host.server().qpay.account("alice").get("invoiceMail").getAsString());
        // Agreeing while saving a valid address also records the agreement as Y on the server.
        assertEquals("Y", Host.server().qpay.account("alice").get("agreeMailStatus").getAsString());
    }

    @Test
    public void anAgreedInvoiceMailIsNotSavedEmptyOrWhenTheSignInHasExpired() throws Exception {
        PasscodeTest.alice("135790", "A223456789", "");
        Host.server().qpay.set("alice", "invoiceMail", "alice@taltario.example");
        // With agreement already Y, saving sends at once with no agreement dialog, so the save
        // button is clicked directly here.
        Host.server().qpay.set("alice", "agreeMailStatus", "Y");
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        PasscodeTest.settingsTab(main).findViewById(R.id.view_email).performClick();
        Activity check = Host.next(main);
        PasscodeTest.type(check, "135790");
        Host.waitUntil(() -> PasscodeTest.started(check));
        Activity info = Host.next(check);
        EditText mail = info.findViewById(R.id.edt_email);
        Host.waitUntil(() -> mail.getText().toString().equals("alice@taltario.example"));

        // an emptied address shows its error and is not sent
        mail.setText("");
        // An empty address is refused on the screen; after idling, the server still holds the
        // seeded address.
        info.findViewById(R.id.button_save).performClick();
        Host.idle();
        assertEquals("alice@taltario.example", Host.server().qpay.account("alice").get("invoiceMail").getAsString());

        // a save that meets an expired sign-in gets the expired-session dialog, not a success
        UserTokenHelper.setUserToken(info, "QPAY", "expired");
        mail.setText("alice.invoice@taltario.example");
        info.findViewById(R.id.button_save).performClick();
        String expired = info.getString(R.string.alert_message_expired2);
        // Scans every dialog shown so far, since other dialogs may be on top when the expired
        // message appears.
        Host.waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> Host.texts(dialog).contains(expired)));
        assertFalse(Host.texts(ShadowDialog.getLatestDialog()).contains(info.getString(R.string.save_success)));
        String companyId = new AppSharedSystemPreference(info).getCompanyID();
        // The locally cached user data, read with the stored company ID, keeps the old address, so
        // a refused save does not update the cache.
        assertEquals("alice@taltario.example", new AppSharedRouteData(info, companyId).getUserDataModel().getInvoiceMail());
    }

    /** Save, then agree that the address and phone number are used for e-invoices. */
    private static void agreeToSave(Activity info) {
        info.findViewById(R.id.button_save).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** The host's package manager, which Robolectric lacks, for the share chooser's package monitor. */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class ShadowPackageMonitor {
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }
    }

    @Test
    @Config(shadows = ShadowPackageMonitor.class)
    public void imageViewerShowsAnImageAndSharesItThroughTheFileProvider() throws Exception {
        // A logo served by the local server, so the test can fetch the same bytes the viewer
        // downloaded.
        String url = Host.server().settings.get("cmplibrary_api_url_1_core") + "CompanyLogo/TALTARIO.png";
        Intent intent = new Intent().putExtra("url", url).putExtra("windowId", "W1").putExtra("messageId", "M1")
                .putExtra("stopName", "Taltario").putExtra("stopMemo", "Company logo");
        ImageViewerActivity viewer = Host.start(ImageViewerActivity.class, intent);
        ImageView image = viewer.findViewById(R.id.imageView);
        // The loaded bitmap must be 96 pixels wide, matching the served logo, before the test goes
        // on.
        Host.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96);

        // the options menu that the window built for the action bar
        Object panel = ReflectionHelpers.callInstanceMethod(viewer.getWindow(), "getPanelState",
                ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        Menu menu = ReflectionHelpers.getField(panel, "menu");
        ShareActionProvider share = (ShareActionProvider) menu.findItem(R.id.action_share).getActionProvider();
        // The share provider keeps its intent in the chooser model shared per history file, so
        // fetching the model with the provider's own context and file name gives the same instance
        // and its intent.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, ReflectionHelpers.getField(share, "mContext")),
                ReflectionHelpers.ClassParameter.from(String.class, ReflectionHelpers.getField(share, "mShareHistoryFileName")));
        Intent sent = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's file provider, not a file path, so another
        // app can read it through a content resolver.
        assertEquals(viewer.getPackageName() + ".fileprovider", uri.getAuthority());
        // the app it is shared to reads the downloaded image through the content URI
        try (InputStream served = new URL(url).openStream(); InputStream shared = viewer.getContentResolver().openInputStream(uri)) {
            // Byte equality shows the file shared is exactly what the server served.
            assertArrayEquals(bytes(served), bytes(shared));
        }
    }

    /**
     * Reads the stream to its end into memory; the caller owns and closes the stream.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
