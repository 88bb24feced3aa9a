package com.taltario.camp.qpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.UserHandle;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ShareActionProvider;

import com.taltario.camp.qpay.library.ImageViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.io.ByteArrayOutputStream;
import java.net.URL;

/** Issue 11: the settings tab (profile picture, invoice e-mail, biometric login) and the older account screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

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
