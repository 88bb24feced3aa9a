package com.syriza.cmp.library;

import android.app.Activity;
import android.content.Context;

import com.taltario.camp.apptracker.AppTracker;
import com.taltario.camp.apptracker.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static wrappers in which every call goes through AppTracker.getInstance with the given context.
 */
public class AppTrackerHelper {

    /**
     * Start to track uncaught error and try to record into Apptracker if possible.
     */
    public static void startTrackUncaughtError(Context context)
    {
        // The delegate can outlive the caller, so only the application context is captured, never
        // an Activity.
        Context appContext = context.getApplicationContext();

        AppTracker.startTrackUncaughtError(appContext, new AppTracker.GetUserIdDelegate() {
            @Override
            public String getUserId() {
                // Each call builds a new preference instance and reads the current user from the
                // file, not from the static cache.
                return new AppSharedSystemPreference(appContext).getCurrentUserFromPreference();
            }
        });
    }

    /**
     * If there is an uncaught error, record it
     * @param context
     * @param eventValue Event value
     * @param errorMessage Error message
     */
    public static void recordUncaughtError(Context context, String eventValue, String errorMessage)
    {
        // A null error message records nothing.
        if(errorMessage != null)
        {
            Tracker tracker = AppTracker.getInstance(context.getApplicationContext());

            tracker.recordFatalError(eventValue, errorMessage);
        }
    }


    /**
     * Open app event
     * @param context
     * @param eventCategory Usually use the package name to identify the app
     * @param eventRemark event remark
     */
    public static void recordOpenAppEvent(Context context, String eventCategory, String eventRemark)
    {
        AppTracker.getInstance(context).recordOpenAppEvent(eventCategory, eventRemark);
    }

    /**
     * opening view event
     * @param activity
     * @param eventCategory event category
     */
    public static void recordOpenViewEvent(Activity activity, String eventCategory)
    {
        // The event value is the activity's class name relative to the package.
        AppTracker.getInstance(activity).recordOpenViewEvent(eventCategory, activity.getLocalClassName());
    }

    /**
     * opening view event
     * @param eventCategory event category
     * @param eventValue  Value using class name usually
     */
    public static void recordOpenViewEvent(Context context, String eventCategory, String eventValue)
    {
        AppTracker.getInstance(context).recordOpenViewEvent(eventCategory, eventValue);
    }

    /**
     * opening view event
     * @param eventCategory event category
     * @param eventValue  Value using class name usually
     * @param eventRemark event remark
     */
    public static void recordOpenViewEvent(Context context, String eventCategory, String eventValue, String eventRemark)
    {
        // The OpenView, BackgroundApp, ActiveApp and Push events all pass through recordEvent with
        // fixed type literals.
        recordEvent(context, eventCategory, "OpenView", eventValue, eventRemark);
    }

    /**
     * record app went to background event
     * @param eventCategory event category
     */
    public static void recordAppGoToBackgroundEvent(Context context, String eventCategory)
    {
        recordEvent(context, eventCategory, "BackgroundApp", "", "");
    }

    /**
     * record app went to foreground event
     * @param eventCategory event category
     */
    public static void recordAppGoToForegroundEvent(Context context, String eventCategory)
    {
        recordEvent(context, eventCategory, "ActiveApp", "", "");
    }

    /**
     * Record user interaction information
     * @param context
     * @param eventCategory
     * @param eventType
     * @param eventValue
     * @param eventRemark
     */
    public static void recordEvent(Context context, String eventCategory, String eventType, String eventValue, String eventRemark)
    {
        AppTracker.getInstance(context).recordEvent(eventCategory, eventType, eventValue, eventRemark);
    }

    /**
     * Record user interaction information
     * @param context
     * @param eventCategory usually using the app name to identify the app, ex: "com.syriza.cmp"
     * @param eventTypes events, ex: {"CALL"}
     * @param eventValues Event values
     * @param eventRemarks Event descriptions
     */
    public static void recordEvent(Context context, String eventCategory, String[] eventTypes, String[] eventValues, String[] eventRemarks)
    {
        // This overload passes "" as extras.
        AppTracker.getInstance(context).recordEvent(eventCategory, eventTypes, eventValues, eventRemarks, "");
    }

    /**
     * Record user interaction information
     * @param context
     * @param eventCategory usually using the app name to identify the app, ex: "com.syriza.cmp"
     * @param eventTypes events, ex: {"CALL"}
     * @param eventValues Event values
     * @param eventRemarks Event descriptions
     * @param extras extra information
     */
    public static void recordEvent(Context context, String eventCategory, String[] eventTypes, String[] eventValues, String[] eventRemarks, String extras)
    {
        AppTracker.getInstance(context).recordEvent(eventCategory, eventTypes, eventValues, eventRemarks, extras);
    }
    
    /**
     * To record close app event
     * @param context
     * @param eventCategory close app category, ex: "com.syriza.cmp"
     */
    public static void recordCloseAppEvent(Context context, String eventCategory) {
        AppTracker.getInstance(context).recordCloseAppEvent(eventCategory);
    }

    /**
     * Record close app event and release Apptracker resource. Recommend to use this method when application exits
     */
    public static void closeAndRelease(Context context, String eventCategory) {
        // The close event is recorded before release, while the tracker instance is still in use.
        AppTracker.getInstance(context).recordCloseAppEvent(eventCategory);
        AppTracker.release();
    }



    public static void recordPushEvent(Context context, String eventCategory, boolean isRegister, String eventRemark)
    {
        // The event value is "RegisterSuccess" when isRegister is true and "RegisterFailed"
        // otherwise.
        recordEvent(context, eventCategory, "Push", isRegister ? "RegisterSuccess" : "RegisterFailed", eventRemark);
    }

    public static void recordDialEvent(Context context, String eventCategory, String userName, String phoneNumber, String eventRemark)
    {
        // userName becomes the event value and phoneNumber the remark. eventRemark is passed as
        // extras, not as a remark.
        recordEvent(context, eventCategory, new String[]{"CALL"}, new String[]{userName}, new String[]{phoneNumber}, eventRemark);
    }

    public static void recordErrorHigh(Context context, String eventCategory, String error)
    {
        recordError(context, Tracker.ErrorType.High, eventCategory, error, null);
    }

    public static void recordErrorMedium(Context context, String eventCategory, String error)
    {
        // Medium maps to ErrorType.Middle.
        recordError(context, Tracker.ErrorType.Middle, eventCategory, error, null);
    }

    public static void recordErrorLow(Context context, String eventCategory, String error)
    {
        recordError(context, Tracker.ErrorType.Low, eventCategory, error, null);
    }

    public static void recordErrorHigh(Context context, String eventCategory, String error, Throwable throwable)
    {
        recordError(context, Tracker.ErrorType.High, eventCategory, error, throwable);
    }

    public static void recordErrorMedium(Context context, String eventCategory, String error, Throwable throwable)
    {
        recordError(context, Tracker.ErrorType.Middle, eventCategory, error, throwable);
    }

    public static void recordErrorLow(Context context, String eventCategory, String error, Throwable throwable)
    {
        recordError(context, Tracker.ErrorType.Low, eventCategory, error, throwable);
    }

    /**
     * When a throwable is given, its stack trace is appended after a newline. Otherwise only the
     * message is sent.
     */
    private static void recordError(Context context, Tracker.ErrorType errorType, String eventCategory,  String error, Throwable throwable)
    {
        Tracker tracker = AppTracker.getInstance(context);

        if(throwable != null)
        {
            tracker.recordError(eventCategory, errorType, error + "\n" + getStackTraceString(throwable));
        }
        else
        {
            tracker.recordError(eventCategory, errorType, error);
        }
    }

    private static String getStackTraceString(Throwable tr) {
        // A null throwable gives "".
        if (tr == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
