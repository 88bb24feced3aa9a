/*
 * Exercises the main screen after a login: the bottom tabs, the home tab's profile, badges and
 * tiles, the membership terms, the version-upgrade dialogs, the no-network dialog and logout.
 * Before logging in, the tests change the server's JSON, such as the account, the articles or the
 * app version, and then check what the screen shows. home, tab, upgradeDialog, dialogShowing and
 * network are helpers that most tests share. upgradeOffered changes the app version on the server
 * and then puts the old values back.
 */
package com.taltario.camp.qpay.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taltario.camp.qpay.Host;
import com.taltario.camp.qpay.LoginMainActivity;
import com.taltario.camp.qpay.LoginNewActivity;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.myDB.Notices;
import com.taltario.camp.qpay.view.notice.NoticeFragment;
import com.taltario.camp.qpay.view.qpay_announcement_page.AnnouncementFragment;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScannerActivity;
import com.taltario.camp.qpay.view.qpay_code_page.LocalAuthenticationActivity;
import com.taltario.camp.qpay.view.qpay_home_page.HomeFragment;
import com.taltario.camp.qpay.view.qpay_home_page.PointDetailActivity;
import com.taltario.camp.qpay.view.qpay_my_page.MyQPaySettingFragment;
import com.taltario.camp.qpay.view.qpay_recharge_page.CashRechargeActivity;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.TransactionLogActivity;
import com.taltario.camp.qpay.view.qpay_transfer_page.MyCodeReceiptActivity;
import com.taltario.camp.qpay.view.qpay_transfer_page.TransferActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.Permission;
import java.util.List;

/** The main screen and its home tab, each job run from the launcher after a login. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void bottomNavigationOpensTheFourTabs() throws Exception {
        MainActivity main = home("dave", "Dave#2024");
        // tab clicks a bottom navigation item and returns the fragment that is now in
        // R.id.content, so each click is checked by that fragment's class.
        assertEquals(AnnouncementFragment.class, tab(main, R.id.navigation_qa).getClass());
        assertEquals(NoticeFragment.class, tab(main, R.id.navigation_notifications).getClass());
        assertEquals(MyQPaySettingFragment.class, tab(main, R.id.navigation_myaccount).getClass());
        assertTrue(Host.texts(main).contains(main.getString(R.string.txt_logout)));
        // The last click goes back to the home tab, and the test waits for the profile name to
        // load again.
        assertEquals(HomeFragment.class, tab(main, R.id.navigation_mycar).getClass());
        Host.waitUntil(() -> Host.texts(main).contains("Dave Lin"));

        // made again, as on turning the device, the screen leaves no second observer of the app behind
        LifecycleRegistry app = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The observer count on the process lifecycle is taken before the recreate, so that any
        // observer the recreate leaves behind would raise the count.
        int observers = app.getObserverCount();
        Host.controller(main).recreate();
        assertEquals(observers, app.getObserverCount());
    }

    @Test
    public void homeShowsTheProfileTheUnreadBadgesAndOpensEachTile() throws Exception {
        JsonObject dave = account("dave");
        // Removing the read markers makes every notice and every article unread, so each badge
        // count equals the size of its array.
        dave.remove("readArticles");
        for (JsonElement notice : dave.getAsJsonArray("notices"))
            notice.getAsJsonObject().remove("read");
        String notices = String.valueOf(dave.getAsJsonArray("notices").size());
        String articles = String.valueOf(Host.server().data.getAsJsonObject("qpay").getAsJsonArray("articles").size());

        MainActivity main = home("dave", "Dave#2024");
        // Both badge counts must appear before the profile texts are checked.
        Host.waitUntil(() -> Host.texts(main).containsAll(List.of(notices, articles)));
        List<String> texts = Host.texts(main);
        assertTrue(texts.toString(), texts.containsAll(List.of("Dave Lin", "dave@taltario.example", "2,400",
                main.getString(R.string.txt_still_has_activity_points))));

        GridView grid = main.findViewById(R.id.gridview);
        // each tile, laid out again as the profile arrives, holds its one icon and label
        for (int position = 0; position < grid.getChildCount(); position++)
            assertEquals(2, ((ViewGroup) grid.getChildAt(position)).getChildCount());
        // The order of the screens matches the tile positions from 0 to 5, and position 5 is the
        // transfer screen.
        Class<?>[] screens = {CodeScannerActivity.class, LocalAuthenticationActivity.class, TransactionLogActivity.class,
                CashRechargeActivity.class, MyCodeReceiptActivity.class, TransferActivity.class};
        for (int position = 0; position < screens.length; position++) {
            // Each click starts one screen, and the next screen started from main is checked
            // against the expected class.
            grid.performItemClick(grid.getChildAt(position), position, 0);
            assertEquals(screens[position], Host.next(main).getClass());
        }
    }

    @Test
    public void membershipTermsStayUntilAgreed() throws Exception {
        // An agreementStatus of "N" on the server makes the main screen show the terms after login
        // instead of the tabs.
        account("erin").addProperty("agreementStatus", "N");
        MainActivity main = Host.loginAs("erin", "Erin#2024");
        Host.waitUntil(() -> Host.texts(main).contains(main.getString(R.string.button_membership_terms_agree)));
        WebView terms = main.findViewById(R.id.txt_membership_terms);
        // The terms are loaded into the WebView as data, and the shadow records the last HTML it
        // was given.
        assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.contains("QPay member terms"));
        // The navigation stays hidden while the terms wait for the user to agree.
        assertEquals(View.GONE, main.findViewById(R.id.navigation).getVisibility());

        main.findViewById(R.id.button_membership_terms_agree).performClick();
        Host.waitUntil(() -> Host.texts(main).contains("Erin Wu"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation).getVisibility());
        // Agreeing writes "Y" back to the server's account.
        assertEquals("Y", account("erin").get("agreementStatus").getAsString());
    }

    @Test
    public void disagreeingWithTheTermsLeavesTheApp() throws Exception {
        account("erin").addProperty("agreementStatus", "N");
        MainActivity main = Host.loginAs("erin", "Erin#2024");
        Host.waitUntil(() -> Host.texts(main).contains(main.getString(R.string.button_membership_terms_agree)));

        SecurityManager previous = System.getSecurityManager();
        // This manager turns the app's System.exit into an exception that carries the exit status,
        // so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // The empty checkPermission lets every other permission check pass, including the one
            // needed to put back the previous manager.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        String exit = null;
        try {
            shadowOf(main).clickMenuItem(R.id.action_menu_disagree);
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // The previous manager is put back in every case, so later tests can exit normally.
            System.setSecurityManager(previous);
        }
        // A SecurityException with the message "exit 0" shows that disagreeing called System.exit
        // with status 0.
        assertEquals("exit 0", exit);
        assertTrue(main.isFinishing());
        // Disagreeing leaves the server's agreementStatus at "N".
        assertEquals("N", account("erin").get("agreementStatus").getAsString());
    }

    @Test
    public void tappingThePointsOpensTheirDetails() throws Exception {
        MainActivity main = home("dave", "Dave#2024");
        View points = main.findViewById(R.id.view_click_point_detail);
        // The tap is a down event and then an up event 50 ms later at (20, 20) inside the points
        // view, sent as touch events and not through performClick.
        long now = SystemClock.uptimeMillis();
        points.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        points.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));

        Activity detail = Host.next(main);
        assertEquals(PointDetailActivity.class, detail.getClass());
        // The detail screen loads its entries later, so the test waits for the event name before
        // it checks the other texts.
        Host.waitUntil(() -> Host.texts(detail).contains("Year-end event points"));
        assertTrue(Host.texts(detail).toString(), Host.texts(detail).containsAll(List.of("2,400 points", "Q Points", "2,400",
                "150", "Valid 2025/01/01 ~ 2030/12/31", "Activity points are used first and expire when the event ends.")));
    }

    @Test
    public void aNewerVersionOffersTheStore() throws Exception {
        MainActivity main = upgradeOffered("N");
        AlertDialog dialog = upgradeDialog(main);
        // A non-forced upgrade dialog can be dismissed.
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The positive button opens the store listing for the app's package in the store's own
        // package.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.taltario.camp.qpay", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // The app stays open after the store is opened.
        assertFalse(main.isFinishing());
    }

    @Test
    public void aForcedUpgradeCannotBeDismissed() throws Exception {
        MainActivity main = upgradeOffered("Y");
        AlertDialog dialog = upgradeDialog(main);
        // A forced upgrade removes the dialog's cancel, and the dialog text adds the
        // forced-upgrade message.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(Host.texts(dialog).toString().contains(main.getString(R.string.upgrade_forced)));
        // The negative button of the forced dialog closes the main screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theNoNetworkDialogComesAndGoesWithTheConnection() throws Exception {
        MainActivity main = home("dave", "Dave#2024");
        // Losing the connection shows the no-network dialog.
        network(main, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.texts(dialog).contains(main.getString(R.string.error_message_no_network)));
        network(main, true);
        // When the connection comes back, the same dialog is dismissed and the app stays open.
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutFromTheSettingsTabDropsTheTablesAndShowsTheLogin() throws Exception {
        MainActivity main = home("dave", "Dave#2024");
        // Opening the notifications tab fills the local Notices table, and the test waits until
        // the table holds rows so that the logout has something to drop.
        tab(main, R.id.navigation_notifications);
        Host.waitUntil(() -> !new Notices(main).get30Days().isEmpty());
        tab(main, R.id.navigation_myaccount);

        main.findViewById(R.id.view_logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(confirm).contains(main.getString(R.string.logout_confirm)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the logout finish before its effects are checked.
        Host.idle();

        assertTrue(main.isFinishing());
        // After logout the table returns no rows from the last 30 days.
        assertTrue(new Notices(main).get30Days().isEmpty());
        Activity launcher = Host.next(main);
        assertEquals(LoginMainActivity.class, launcher.getClass());
        // The launcher goes straight on to the new-login screen.
        assertEquals(LoginNewActivity.class, Host.next(launcher).getClass());
    }

    /** Logs in and waits for the home tab to show the user's name. */
    static MainActivity home(String login, String password) throws Exception {
        // The user's name is read from the server account, so the wait works for any login that
        // has an accountName.
        MainActivity main = Host.loginAs(login, password);
        String name = account(login).get("accountName").getAsString();
        Host.waitUntil(() -> Host.texts(main).contains(name));
        return main;
    }

    /** The stand-in's QPay account of a login. */
    private static JsonObject account(String login) throws Exception {
        // Returns the live JSON object of the account, so changes made to it reach the server's
        // next response.
        return Host.server().data.getAsJsonObject("qpay").getAsJsonObject("accounts").getAsJsonObject(login);
    }

    /**
     * Clicks a bottom navigation item, idles so the fragment change is applied, and returns the
     * fragment in R.id.content.
     */
    static Fragment tab(MainActivity main, int item) {
        main.findViewById(item).performClick();
        Host.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The store publishes version 1.030 (forced or not); the main screen after a login offers it. */
    private static MainActivity upgradeOffered(String forced) throws Exception {
        JsonObject version = Host.server().data.getAsJsonObject("appVersions").getAsJsonObject("com.taltario.camp.qpay");
        // Any dialog whose text holds the latest-version string with " : 1.030" counts as the
        // upgrade offer.
        version.addProperty("AppVersion", "1.030");
        version.addProperty("ForcedUpdate", forced);
        try {
            MainActivity main = home("dave", "Dave#2024");
            Host.waitUntil(() -> upgradeDialog(main) != null);
            return main;
        } finally {
            // The old values "1.029" and "N" are put back even when waiting fails. By then the app
            // has already seen 1.030, so the dialog stays.
            version.addProperty("AppVersion", "1.029");
            version.addProperty("ForcedUpdate", "N");
        }
    }

    /**
     * Returns the upgrade dialog that is showing for version 1.030, or null if none is showing
     * yet.
     */
    private static AlertDialog upgradeDialog(MainActivity main) {
        return (AlertDialog) dialogShowing(main.getString(R.string.prefs_app_version_latest) + " : 1.030");
    }

    /** The shown dialog with a text that holds the given text. */
    private static Dialog dialogShowing(String text) {
        // Goes through every dialog shown so far and returns the first one that is still showing
        // and whose text contains the given text, or null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && Host.texts(dialog).toString().contains(text))
                return dialog;
        }
        return null;
    }

    /** The connection drops or returns: the connectivity state and its broadcast. */
    private static void network(Context context, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a Wi-Fi network that is available and whose connected state follows the flag. The
        // state is CONNECTED or DISCONNECTED to match.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // The broadcast tells the app about the change. Its no-connectivity extra is the opposite
        // of the flag.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        // Idling delivers the broadcast before the caller checks the dialog.
        Host.idle();
    }
}
