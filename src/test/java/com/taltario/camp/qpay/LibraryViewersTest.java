/*
 * Robolectric tests of the library's web page activity, its media player activity and its file
 * sharing provider. setUp builds the files base URL from an entry in Host.server()'s settings.
 * download() and the player's downloadUrl extra both build on that URL. startPlayer registers the
 * media with ShadowMediaPlayer before starting the player. The private helpers field() and menu()
 * read the player's state by reflection and by rebuilding its options menu.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IRemoteCallback;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.syriza.cmp.ShareFileProvider;
import com.syriza.cmp.app.MediaPlayerActivity;
import com.syriza.cmp.app.WebPageActivity;
import com.syriza.cmp.library.CommonUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The library's web page viewer, media player and file sharing provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryViewersTest.PackageMonitors.class)
public class LibraryViewersTest {
    /** The share button watches installed apps; the host takes the watch, which Robolectric lacks. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class PackageMonitors extends ShadowApplicationPackageManager {
        @Implementation
        protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
        }
    }

    private Application app;
    /**
     * Base URL ending in "Files/"; appending a name such as "chime.wav" gives that file's download
     * URL.
     */
    private String files;

    @Before
    public void setUp() throws Exception {
        files = Host.server().settings.get("cmplibrary_api_url_1_core") + "Files/";
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
    }

    @Test
    public void webPageShowsTheUrlUnderItsTitle() {
        String url = "https://manual.example/Manual/Android-QPay.html";
        // The Url and Title extras drive the page: the title goes to the action bar and the URL is
        // loaded while a loading dialog shows.
        WebPageActivity page = Host.start(WebPageActivity.class,
                new Intent(app, WebPageActivity.class).putExtra("Url", url).putExtra("Title", "User manual"));
        WebView web = page.findViewById(com.syriza.cmp.R.id.webview);
        assertEquals("User manual", page.getActionBar().getTitle());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The web engine finishes loading the page.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(loading.isShowing());

        // A file: URL with no Title must not be loaded at all. Instead, a toast names the URL as
        // invalid.
        WebPageActivity other = Host.start(WebPageActivity.class,
                new Intent(app, WebPageActivity.class).putExtra("Url", "file:///sdcard/secret.html"));
        assertNull(shadowOf((WebView) other.findViewById(com.syriza.cmp.R.id.webview)).getLastLoadedUrl());
        assertEquals("The URL is invalid, so skip loading", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaPlayerPlaysALocalFileAndSavesAndSharesIt() throws Exception {
        // The file is first fetched from the server into the download folder, so the player plays
        // it locally with no downloadUrl.
        File local = new File(CommonUtilities.getDownloadDir(app), "chime.wav");
        Files.write(local.toPath(), download("chime.wav"));
        MediaPlayerActivity player = startPlayer(Uri.fromFile(local), null);
        assertPlays(player);

        // Share: the chosen app reads the file through the share provider.
        Intent share = shareIntent(player);
        // The shared stream must be a content URI, and reading it through the resolver must give
        // back the local file's bytes.
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(local.toPath()), in.readAllBytes());
        }
        // Save: the document picker hands back where to write the copy.
        assertTrue(shadowOf(player).clickMenuItem(com.syriza.cmp.R.id.action_save));
        Intent pick = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("chime.wav", pick.getStringExtra(Intent.EXTRA_TITLE));
        File saved = new File(app.getCacheDir(), "picked.wav");
        // Returning RESULT_OK with a file URI makes the player write its copy there. The bytes
        // must then match the original.
        shadowOf(player).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void mediaPlayerDownloadsAMissingFileBeforePlaying() throws Exception {
        File target = new File(CommonUtilities.getDownloadDir(app), "chime-downloaded.wav");
        // The target is deleted first, so the player must download it before it can play. Until
        // then, the progress bar is visible.
        target.delete();
        MediaPlayerActivity player = startPlayer(Uri.fromFile(target), files + "chime.wav");
        assertEquals(View.VISIBLE, player.findViewById(com.syriza.cmp.R.id.progressBar).getVisibility());
        // Both the file contents and the mMediaPlayer field are polled, because the download
        // finishes off the main thread.
        Host.waitUntil(() -> target.length() > 0 && field(player, "mMediaPlayer") != null);
        assertArrayEquals(download("chime.wav"), Files.readAllBytes(target.toPath()));
        assertPlays(player);
        assertTrue(menu(player).findItem(com.syriza.cmp.R.id.action_share).isVisible());

        File missing = new File(CommonUtilities.getDownloadDir(app), "gone.wav");
        // gone.wav is expected to be missing on the server. The download task field returning to
        // null marks the end of the attempt, which must show the failure toast and keep Save
        // hidden.
        MediaPlayerActivity failed = startPlayer(Uri.fromFile(missing), files + "gone.wav");
        Host.waitUntil(() -> field(failed, "mDownloadFileTask") == null);
        assertEquals(app.getString(com.syriza.cmp.R.string.download_file_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(menu(failed).findItem(com.syriza.cmp.R.id.action_save).isVisible());
    }

    @Test
    public void shareProviderServesFilesUnderItsFoldersOnlyAndTellsTheUser() throws Exception {
        File doc = new File(CommonUtilities.getDownloadDir(app), "receipt 1.txt");
        Files.write(doc.toPath(), "paid 120 points".getBytes());
        // The display name "Receipt.txt" differs from the real name "receipt 1.txt". The query
        // must return the given name, together with the real file's size.
        Uri uri = ShareFileProvider.getUriForFile(app, doc, "Receipt.txt");
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Receipt.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(doc.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("text/plain", app.getContentResolver().getType(uri));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("paid 120 points", new String(in.readAllBytes()));
        }

        File outside = new File(app.getFilesDir(), "private.txt");
        Files.write(outside.toPath(), "secret".getBytes());
        // One file sits in the app's files folder, and another is reached from the download folder
        // by climbing out with "..". Opening either must throw SecurityException.
        File beside = new File(CommonUtilities.getDownloadDir(app).getPath() + "/../private.txt");
        for (File f : new File[] {outside, beside}) {
            try {
                app.getContentResolver().openInputStream(ShareFileProvider.getUriForFile(app, f));
                fail("opened " + f);
            } catch (SecurityException expected) {
            }
        }

        new com.syriza.cmp.library.AppSharedSystemPreference(app).setCurrentUser("U1001");
        // The user-info URI answers a query for user_id with the current user set just above.
        try (Cursor c = app.getContentResolver().query(ShareFileProvider.getUriForUserInfo(app), new String[] {"user_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("U1001", c.getString(0));
        }
    }

    private MediaPlayerActivity startPlayer(Uri source, String downloadUrl) {
        // The device's media framework knows these files: one second of audio, ready at once.
        for (String s : new String[] {source.toString(), source.getPath()})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(app, MediaPlayerActivity.class).putExtra("sourcePath", source.toString())
                .putExtra("isAudioOnly", true);
        // downloadUrl is added only when given. Without it, the player is expected to use the file
        // at sourcePath as it is.
        if (downloadUrl != null)
            intent.putExtra("downloadUrl", downloadUrl);
        return Host.start(MediaPlayerActivity.class, intent);
    }

    /** The user presses play on the player's controls and the audio plays. */
    private static void assertPlays(MediaPlayerActivity player) {
        Host.idle();
        View controller = (View) field(player, "mMediaController");
        // The media controller's play/pause button is looked up by the platform id "pause" and
        // clicked, so playback starts as if the user pressed it.
        controller.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android")).performClick();
        assertTrue(((MediaPlayer) field(player, "mMediaPlayer")).isPlaying());
        assertTrue(menu(player).findItem(com.syriza.cmp.R.id.action_save).isVisible());
    }

    /** The action bar's menu, as the window builds it. */
    private static Menu menu(Activity activity) {
        // onCreateOptionsMenu runs before onPrepareOptionsMenu, as the window calls them, so item
        // visibility reflects the activity's current state.
        Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** What the share button hands to the app the user picks. */
    private static Intent shareIntent(MediaPlayerActivity player) throws Exception {
        // ActivityChooserModel is hidden, so it is reached by reflection. get is keyed by the
        // history file name, so "share_history.xml" must match the name the player's share
        // provider uses.
        Class<?> model = Class.forName("android.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        Method intent = model.getDeclaredMethod("getIntent");
        intent.setAccessible(true);
        return (Intent) intent.invoke(get.invoke(null, player, "share_history.xml"));
    }

    private byte[] download(String name) throws Exception {
        // Reads the whole file from the test server, so the tests can compare bytes against it.
        try (InputStream in = new java.net.URL(files + name).openStream()) {
            return in.readAllBytes();
        }
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses. A
            // missing field therefore fails the test with an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
