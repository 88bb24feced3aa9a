package com.taltario.camp.qpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syriza.cmp.ErrorReporterActivity;
import com.taltario.camp.apptracker.AppTracker;
import com.taltario.camp.apptracker.ErrorReportService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.openlog.DatabaseHelper;
import app.openlog.ErrorLogTable;
import app.tracker.FlushTimer;

/** Issue 12: push messages, the usage tracker and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class PushTrackerCrashTest {
    private Application app;

    @Before
    public void newProcess() throws Exception {
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // A new process starts without the tracker, its upload timer and its database helper.
        Field timer = FlushTimer.class.getDeclaredField("instance");
        timer.setAccessible(true);
        if (timer.get(null) != null)
            ((FlushTimer) timer.get(null)).cancel();
        timer.set(null, null);
        Field tracker = AppTracker.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
        DatabaseHelper.closeDatabase();
        Host.installProviders();
    }

    @Test
    public void crashReportIsUploadedAndRecordedInTheTracker() {
        String report = "Error Report collected on : now\njava.lang.IllegalStateException: boom";
        // The alarms that ErrorReporter and ErrorReporter2 set fire after the crash.
        ErrorReporterActivity screen = Host.start(ErrorReporterActivity.class,
                new Intent(app, ErrorReporterActivity.class).putExtra("Report", report));
        int status = Host.exitStatus(() -> {
            screen.findViewById(R.id.button1).performClick();
            Host.waitUntil(() -> false);
        });
        assertEquals(100, status);
        assertEquals(app.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
        JsonObject sent = logs("ErrorLog").get(0).getAsJsonObject();
        assertEquals(report, sent.get("Content").getAsString());
        assertTrue(sent.get("Title").getAsString().startsWith("Crash Report from "));

        Robolectric.buildService(ErrorReportService.class,
                new Intent(app, ErrorReportService.class).putExtra("Report", report + " (service)").putExtra("UserId", "u1"))
                .create().startCommand(0, 1);
        Host.waitUntil(() -> errorSendStates().size() == 2);
        minutePasses();
        Host.waitUntil(() -> logs("ErrorLogMulti").size() == 2 && errorSendStates().equals(List.of("Y", "Y")));
        JsonObject fatal = logs("ErrorLogMulti").get(1).getAsJsonObject();
        assertEquals("0", fatal.get("ErrorType").getAsString());
        assertEquals(report + " (service)", fatal.get("LogMessage").getAsString());
        assertEquals("u1", fatal.get("CampUserId").getAsString());
    }

    /** The tracker's upload timer ticks once a minute: the test lets that minute pass at once. */
    private static void minutePasses() {
        try {
            Field timer = FlushTimer.class.getDeclaredField("instance");
            timer.setAccessible(true);
            ((FlushTimer) timer.get(null)).scheduleChecks();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static JsonArray logs(String name) {
        try {
            synchronized (Host.server().cmp) {
                return Host.server().cmp.logs.get(name).deepCopy();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<String> errorSendStates() {
        List<String> states = new ArrayList<>();
        try (Cursor c = new ErrorLogTable(app).queryReadable("select sendstate from errorlog order by _id", null)) {
            while (c.moveToNext())
                states.add(c.getString(0));
        }
        return states;
    }
}
