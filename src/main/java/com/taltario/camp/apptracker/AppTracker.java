/*
 * Holds one process-wide Tracker, built lazily as an AppTrackerImpl and dropped on release, and
 * wires crash reporting: startTrackUncaughtError makes sure the tracker exists, then installs
 * ErrorReporter2 as the default uncaught-exception handler with the user-id delegate.
 */
package com.taltario.camp.apptracker;

import android.content.Context;

import app.tracker.impl.AppTrackerImpl;

public class AppTracker {
    public interface GetUserIdDelegate {
        String getUserId();
    }

    private static Tracker tracker;

    static Tracker getTracker() {
        return tracker;
    }

    public static Tracker getInstance(Context context) {
        if(tracker == null) {
            tracker = new AppTrackerImpl(context);
        }
        return tracker;
    }

    public static void release() {
        if(tracker != null) {
            tracker.release();
            tracker = null;
        }
    }

    public static void startTrackUncaughtError(Context context, GetUserIdDelegate delegate) {
        AppTracker.getInstance(context);
        ErrorReporter2.install(context, delegate);
    }
}
