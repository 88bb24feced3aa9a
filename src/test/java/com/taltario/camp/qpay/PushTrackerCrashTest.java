/*
 * Robolectric tests of push messages, the usage tracker's local history database and its uploads,
 * and crash reporting, all run against the in-process server that Host provides. The @Before
 * method records how long each server log already is, so logs() returns only what this test
 * uploaded, while rows() reads the tracker's database to see each record's send state. Uploads
 * wait for the tracker's minute timer, which minutePasses fires at once through the timer's static
 * instance. Tests put service names in the server's down set to make requests fail, then clear it
 * and let a minute pass to see the records sent again.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syriza.cmp.ErrorReporterActivity;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.taltario.camp.apptracker.ErrorReportService;
import com.taltario.camp.qpay.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.openlog.ErrorLogTable;
import app.tracker.FlushTimer;

/** Push messages, the usage tracker and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class PushTrackerCrashTest {
    /**
     * Account id the server holds for the login "alice"; uploaded records and the registered push
     * token are checked against it, and a push carrying another id must not be shown.
     */
    private static final String ALICE = "U1001";
    private Application app;
    /** How many uploads of each log the stand-in held before the test. */
    private final java.util.Map<String, Integer> before = new java.util.HashMap<>();

    @Before
    public void newProcess() throws Exception {
        // Clears any failure a previous test left switched on, so this test starts with every
        // service answering.
        Host.server().cmp.down.clear();
        // Taken under the same lock that logs() uses, so each snapshot size and the later reads
        // see the log in a consistent state.
        synchronized (Host.server().cmp) {
            Host.server().cmp.logs.forEach((name, log) -> before.put(name, log.size()));
        }
        app = RuntimeEnvironment.getApplication();
        // Runs after the fresh application of each Robolectric test exists, so the providers are
        // registered with that application.
        Host.installProviders();
    }

    @Test
    public void pushMessageIsShownAndItsTapOpensNoticesOrAnnouncements() throws Exception {
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only this push carries both a transaction parameter and Alice's account, while the next
        // has an empty parameter and no account at all.
        service.onMessageReceived(push("You paid 120 points at the staff canteen.", "TX-0001", ALICE));
        service.onMessageReceived(push("New canteen menu this week.", "", null));
        // A push for another account is not shown to Alice.
        service.onMessageReceived(push("Bob's balance changed.", "TX-0002", "U1002"));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Two notifications means the push addressed to U1002 was dropped and the one with no
        // account was still shown.
        assertEquals(2, shown.size());

        // A push with a parameter opens the notifications tab, while one with an empty parameter
        // opens the Q&A tab.
        tap(main, shown, "You paid 120 points at the staff canteen.");
        assertEquals(R.id.navigation_notifications, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        tap(main, shown, "New canteen menu this week.");
        assertEquals(R.id.navigation_qa, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void newPushTokenIsRegisteredWithThePlatform() throws Exception {
        Host.loginAs("alice", "Alice#2024");
        // Firebase started with the app; without Google Play services no token can be had, so the
        // main screen's own token check ends in its failure branch and registers nothing.
        assertEquals(app.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());
        // getToken answers asynchronously, so the task is polled until it completes before its
        // outcome is checked.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        Host.waitUntil(token::isComplete);
        assertFalse(token.isSuccessful());
        assertTrue(token.getException().getMessage().contains("MISSING_INSTANCEID_SERVICE"));
        assertEquals("", new AppSharedSystemPreference(app).getDeviceToken());

        // Firebase hands the messaging service a new token, then a refreshed one.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        // Each token is awaited before the next is sent, so the two registrations reach the server
        // in order.
        service.onNewToken("fcm-token-1");
        Host.waitUntil(() -> "fcm-token-1".equals(new AppSharedSystemPreference(app).getDeviceToken()));
        service.onNewToken("fcm-token-2");
        Host.waitUntil(() -> "fcm-token-2".equals(new AppSharedSystemPreference(app).getDeviceToken()));
        // The server's user record keeps only the newest token: the refreshed one replaces the
        // first.
        JsonArray registered = user(ALICE).getAsJsonArray("deviceTokens");
        assertTrue(registered.toString(), registered.contains(new com.google.gson.JsonPrimitive("fcm-token-2")));
        assertFalse(registered.toString(), registered.contains(new com.google.gson.JsonPrimitive("fcm-token-1")));
        // One Push RegisterSuccess row per token, in arrival order; the query joins three columns
        // with spaces into a single value per row.
        assertEquals(List.of("Push RegisterSuccess fcm-token-1", "Push RegisterSuccess fcm-token-2"),
                rows("select event1 || ' ' || action1 || ' ' || tag1 from historylog where event1 = 'Push'"));
    }

    @Test
    public void trackerRecordsTheAppsUseAndAFailedRequestAndUploadsThem() throws Exception {
        // the push token that an earlier run of the app was given
        new AppSharedSystemPreference(app).setDeviceToken("fcm-token-0");
        // Login records OpenApp, going home for a second records BackgroundApp, and coming back
        // records ActiveApp.
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        Host.pressHome();
        Host.idleFor(1000);
        Host.returnTo(main);
        // Back on the main screen, the root of the app's task once the launcher has gone, asks
        // before closing the app.
        shadowOf(main).setIsTaskRoot(true);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(main.isFinishing());
        // Driving the finishing screen through destroy is what leads to the CloseApp record
        // checked below.
        Host.controller(main).pause().stop().destroy();

        minutePasses();
        // SQLite's IS NOT also matches NULL, so rows whose send state was never set still count as
        // unsent here.
        Host.waitUntil(() -> rows("select sendstate from historylog where sendstate is not 'Y'").isEmpty());
        List<String> events = new ArrayList<>();
        for (JsonElement e : logs("HistoryLogMulti")) {
            assertEquals(ALICE, e.getAsJsonObject().get("CampUserId").getAsString());
            events.add(e.getAsJsonObject().get("Event1").getAsString());
        }
        // All four events come from one account and in the order they happened, which shows the
        // upload keeps row order.
        assertEquals(List.of("OpenApp", "BackgroundApp", "ActiveApp", "CloseApp"), events);
        JsonObject opened = logs("OpenAppLogMulti").get(0).getAsJsonObject();
        assertEquals(ALICE, opened.get("CampUserId").getAsString());
        assertEquals("com.taltario.camp.qpay", opened.get("APPName").getAsString());
        assertEquals("fcm-token-0", opened.get("DeviceToken").getAsString());
        assertEquals(List.of("Y"), rows("select sendstate from openapplog"));

        // The app starts again while the platform is down: its first request fails and is recorded.
        Host.server().cmp.down.add("cmp");
        Host.next(Host.launch());
        Host.idleFor(600);
        Host.waitUntil(() -> !rows("select logmessage from errorlog").isEmpty());
        Host.waitUntil(() -> app.getString(R.string.error_message_connect_failed2).equals(ShadowToast.getTextOfLatestToast()));
        Host.server().cmp.down.clear();
        minutePasses();
        // Waits until exactly one error record is uploaded and its local row is marked sent.
        Host.waitUntil(() -> logs("ErrorLogMulti").size() == 1 && rows("select sendstate from errorlog").equals(List.of("Y")));
        JsonObject failed = logs("ErrorLogMulti").get(0).getAsJsonObject();
        // Type "3" is the value the tracker gives this failed request.
        assertEquals("3", failed.get("ErrorType").getAsString());
        assertTrue(failed.get("LogMessage").getAsString(), failed.get("LogMessage").getAsString().contains("error code:503"));
    }

    @Test
    public void crashReportIsShownUploadedAndRecorded() throws Exception {
        List<Throwable> died = new ArrayList<>();
        // Android's own handler, last in the chain, ends the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        Host.loginAs("alice", "Alice#2024");
        IllegalStateException crash = new IllegalStateException("The main screen failed");
        // Goes through the app's handlers, and the assertion below shows the crash reached the
        // recorder exactly once.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), died);

        // After the process died, the alarms the two crash handlers set fire.
        ErrorReporterActivity screen = null;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Replays each pending intent the handlers scheduled: activity intents open the report
        // screen, and all others start the report service.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (shadowOf(alarm.operation).isActivityIntent())
                screen = Host.start(ErrorReporterActivity.class, fired);
            else
                Robolectric.buildService(ErrorReportService.class, fired).create().startCommand(0, 1);
        }
        ErrorReporterActivity report = screen;
        assertTrue(Host.texts(report).contains(app.getString(R.string.error_report_title)));
        // exitStatus returns the status the process exits with; the endless wait keeps the clock
        // running until the click's work ends the process with status 100.
        int status = Host.exitStatus(() -> {
            report.findViewById(R.id.button1).performClick();
            Host.waitUntil(() -> false);
        });
        assertEquals(100, status);
        assertEquals(app.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
        // The report screen uploads to ErrorLog, not ErrorLogMulti, with the account and the stack
        // trace as content.
        JsonObject sent = logs("ErrorLog").get(0).getAsJsonObject();
        assertEquals(ALICE, sent.get("AccountID").getAsString());
        assertTrue(sent.get("Content").getAsString().contains("java.lang.IllegalStateException: The main screen failed"));

        // The report screen and the report service each wrote the report into the tracker.
        Host.waitUntil(() -> rows("select errortype from errorlog where errortype = '0'").size() == 2);
        minutePasses();
        Host.waitUntil(() -> logs("ErrorLogMulti").size() == 2 && rows("select sendstate from errorlog where errortype = '0'").equals(List.of("Y", "Y")));
        for (JsonElement e : logs("ErrorLogMulti"))
            assertTrue(e.getAsJsonObject().get("LogMessage").getAsString().contains("The main screen failed"));
    }

    @Test
    public void uploadsTheClientLogRefusesAreSentAgainAMinuteLater() throws Exception {
        // Refusing only "clientlog" lets login succeed while the OpenApp upload fails, leaving the
        // local row at "N" and nothing on the server.
        Host.server().cmp.down.add("clientlog");
        Host.loginAs("alice", "Alice#2024");
        Host.waitUntil(() -> rows("select sendstate from openapplog").equals(List.of("N")));
        assertEquals(0, logs("OpenAppLogMulti").size());

        Host.server().cmp.down.clear();
        minutePasses();
        // The next timer tick resends the row, which is now marked "Y".
        Host.waitUntil(() -> rows("select sendstate from openapplog").equals(List.of("Y")));
        assertEquals(ALICE, logs("OpenAppLogMulti").get(0).getAsJsonObject().get("CampUserId").getAsString());
    }

    /**
     * Builds a data-only message; accountID is added only when given, so a null account gives a
     * push addressed to no account.
     */
    private static RemoteMessage push(String alert, String appParameter, String accountId) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("180649000001@fcm.googleapis.com")
                .addData("alert", alert).addData("pushtype", "1").addData("appparameter", appParameter);
        if (accountId != null)
            message.addData("accountID", accountId);
        return message.build();
    }

    /** The user taps a notification: its intent reaches the main screen on top. */
    private static void tap(MainActivity main, List<Notification> shown, String text) {
        // Matches on the notification's text, checks that its content intent targets the main
        // screen, and delivers it with newIntent because that screen is already on top.
        for (Notification n : shown) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                Intent opened = shadowOf(n.contentIntent).getSavedIntent();
                assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
                Host.controller(main).newIntent(opened);
                Host.idle();
                return;
            }
        }
        // Fails the test when no shown notification has the text.
        throw new AssertionError("no notification " + text);
    }

    /** The tracker's upload timer ticks once a minute: the test lets that minute pass at once. */
    private static void minutePasses() {
        FlushTimer timer = timer();
        // Does nothing if the tracker has not created its timer yet.
        if (timer != null)
            timer.scheduleChecks();
    }

    private static FlushTimer timer() {
        try {
            // The timer's singleton sits in a private static field, read here by reflection; any
            // reflection failure becomes a test failure.
            Field timer = FlushTimer.class.getDeclaredField("instance");
            timer.setAccessible(true);
            return (FlushTimer) timer.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject user(String userId) throws Exception {
        // Linear search of the server's users by userId; an unknown id fails the test.
        for (JsonElement u : Host.server().data.getAsJsonArray("users"))
            if (userId.equals(u.getAsJsonObject().get("userId").getAsString()))
                return u.getAsJsonObject();
        throw new AssertionError(userId);
    }

    /** What the app uploaded to one of the stand-in's logs during this test. */
    private JsonArray logs(String name) {
        JsonArray since = new JsonArray();
        try {
            synchronized (Host.server().cmp) {
                JsonArray log = Host.server().cmp.logs.get(name);
                // Copies entries from the index recorded in @Before to the end; deep copies keep
                // the result apart from the server's live log. A log that was missing at setup
                // gives a NullPointerException, which is rethrown as an AssertionError.
                for (int i = before.get(name); i < log.size(); i++)
                    since.add(log.get(i).deepCopy());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return since;
    }

    /** The first column of a query on apptracker.db. */
    private List<String> rows(String sql) {
        List<String> values = new ArrayList<>();
        // Keeps the first column of each row as a string, and try-with-resources closes the cursor
        // even if reading fails.
        try (Cursor c = new ErrorLogTable(app).queryReadable(sql, null)) {
            while (c.moveToNext())
                values.add(c.getString(0));
        }
        return values;
    }
}
