package com.taltario.camp.qpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.taltario.camp.qpay.library.ImageViewerActivity;
import com.taltario.camp.qpay.view.MainActivity;
import com.taltario.camp.qpay.view.qpay_setting_passcode_page.CommonPersonalInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.io.ByteArrayOutputStream;
import java.net.URL;

/** Issue 11: the settings tab (profile picture, invoice e-mail, biometric login) and the older account screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void aPickedPictureIsShownAndUploadedAsTheProfilePicture() throws Exception {
        PasscodeTest.alice("135790", "A223456789", "");
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        View tab = PasscodeTest.settingsTab(main);
        tab.findViewById(R.id.imageView6).performClick();

        // the host's picker hands back the picture the user chose
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        while (pick.intent.getComponent() != null || !Intent.ACTION_GET_CONTENT.equals(pick.intent.getAction()))
            pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        File picture = new File(main.getCacheDir(), "picked.png");
        Bitmap green = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.rgb(46, 125, 50));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Host.idle();

        ImageView avatar = tab.findViewById(R.id.imageView6);
        assertEquals(Color.rgb(46, 125, 50), ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(10, 10));
        String url = Host.server().settings.get("cmplibrary_api_url_1_core") + "CampImage/User/U1001.png";
        Host.waitUntil(() -> green(url));
    }

    /** Whether the CMP platform serves a picture at url that is the green one picked. */
    private static boolean green(String url) {
        try (InputStream in = new URL(url).openStream()) {
            byte[] data = bytes(in);
            Bitmap served = BitmapFactory.decodeByteArray(data, 0, data.length);
            int c = served.getPixel(served.getWidth() / 2, served.getHeight() / 2);
            return Math.abs(Color.red(c) - 46) < 8 && Math.abs(Color.green(c) - 125) < 8 && Math.abs(Color.blue(c) - 50) < 8;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void theInvoiceMailIsShownAndSavedAndAnEmptyOrMalformedOneIsRefused() throws Exception {
        PasscodeTest.alice("135790", "A223456789", "");
        Host.server().qpay.set("alice", "invoiceMail", "alice@taltario.example");
        Host.server().qpay.set("alice", "agreeMailStatus", "N");
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        View tab = PasscodeTest.settingsTab(main);
        tab.findViewById(R.id.view_email).performClick();
        Activity check = Host.next(main);
        PasscodeTest.type(check, "135790");
        Host.waitUntil(() -> PasscodeTest.started(check));
        Activity info = Host.next(check);
        assertEquals(CommonPersonalInfoActivity.class, info.getClass());
        EditText mail = info.findViewById(R.id.edt_email);
        Host.waitUntil(() -> mail.getText().toString().equals("alice@taltario.example"));

        // the address is checked as the sharing of it is agreed to: nothing is sent
        for (String wrong : new String[] {"", "alice.invoice@"}) {
            mail.setText(wrong);
            assertEquals(info.getString(R.string.alert_message_invalid_mail_Address), String.valueOf(mail.getError()));
            agreeToSave(info);
            assertFalse(info.isFinishing());
            assertEquals("alice@taltario.example", Host.server().qpay.account("alice").get("invoiceMail").getAsString());
        }
        mail.setText("alice.invoice@taltario.example");
        agreeToSave(info);
        Host.finish(check, info);
        Host.finish(main, check);
        assertEquals("alice.invoice@taltario.example", Host.server().qpay.account("alice").get("invoiceMail").getAsString());
        assertEquals("Y", Host.server().qpay.account("alice").get("agreeMailStatus").getAsString());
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
        String url = Host.server().settings.get("cmplibrary_api_url_1_core") + "CompanyLogo/TALTARIO.png";
        Intent intent = new Intent().putExtra("url", url).putExtra("windowId", "W1").putExtra("messageId", "M1")
                .putExtra("stopName", "Taltario").putExtra("stopMemo", "Company logo");
        ImageViewerActivity viewer = Host.start(ImageViewerActivity.class, intent);
        ImageView image = viewer.findViewById(R.id.imageView);
        Host.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96);

        // the options menu that the window built for the action bar
        Object panel = ReflectionHelpers.callInstanceMethod(viewer.getWindow(), "getPanelState",
                ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        Menu menu = ReflectionHelpers.getField(panel, "menu");
        ShareActionProvider share = (ShareActionProvider) menu.findItem(R.id.action_share).getActionProvider();
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, ReflectionHelpers.getField(share, "mContext")),
                ReflectionHelpers.ClassParameter.from(String.class, ReflectionHelpers.getField(share, "mShareHistoryFileName")));
        Intent sent = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(viewer.getPackageName() + ".fileprovider", uri.getAuthority());
        // the file the shared content URI names holds the downloaded image
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(bytes(served), Files.readAllBytes(new File(uri.getPath().substring("/file".length())).toPath()));
        }
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
