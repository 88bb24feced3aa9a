/*
 * Adapts the Tracker interface onto a Tracker2 recorder obtained from TrackerFactory, forwarding
 * each call with the stored application context as the first argument. Open-view, open-app and
 * close-app calls become logEvent calls with fixed event names, and error calls become logMessage
 * calls with a priority. After release the stored context is null, so any later calls pass null
 * through.
 */
package app.tracker.impl;

import android.content.Context;

import com.taltario.camp.apptracker.Tracker;

import app.tracker.Tracker2;
import app.tracker.Tracker2.Priority;
import app.tracker.TrackerFactory;

public class AppTrackerImpl implements Tracker {

    private Context appContext;
    private Tracker2 recorder;


    public AppTrackerImpl(Context context) {

        // Keeping the application context rather than the given one avoids holding on to a
        // short-lived context such as an Activity.
        this.appContext = context.getApplicationContext();
        this.recorder = TrackerFactory.createTracker(this.appContext);

    }

    //region 公開


    @Override
    public Context getApplicationContext() {

        return this.appContext;
    }


    @Override
    public void recordOpenViewEvent(String uuid, String viewName) {

        this.recorder.logEvent(this.appContext, uuid, "OpenView", viewName, "");
    }


    @Override
    public void recordOpenAppEvent(String uuid, String memberId) {

        // logError receives the member id and runs before the OpenApp event is logged.
        this.recorder.logError(this.appContext, uuid, memberId);
        this.recorder.logEvent(this.appContext, uuid, "OpenApp", "", "");
    }


    @Override
    public void recordCloseAppEvent(String uuid) {

        this.recorder.logEvent(this.appContext, uuid, "CloseApp", "", "");
    }


    @Override
    public void recordEvent(String uuid, String eventName, String eventDesc, String logInfo) {

        this.recorder.logEvent(this.appContext, uuid, eventName, eventDesc, logInfo);
    }


    @Override
    public void recordEvent(String uuid, String eventName, String eventDesc, String logInfo, boolean logToLocal) {

        this.recorder.logEvent(this.appContext, uuid, eventName, eventDesc, logInfo, logToLocal);
    }


    @Override
    public void recordEvent(String uuid, String[] logInfoGrpTags, String[] logInfoGrpGroupIds, String[] logInfoGrpCkSums, String logDescription) {

        // The three arrays are passed on as given, and no length matching is done here.
        this.recorder.logEvents(this.appContext, uuid, logInfoGrpTags, logInfoGrpGroupIds, logInfoGrpCkSums, logDescription);
    }


    @Override
    public void recordEvent(String uuid, String[] logInfoGrpTags, String[] logInfoGrpGroupIds, String[] logInfoGrpCkSums, String logDescription, boolean storeInDB) {

        this.recorder.logEvents(this.appContext, uuid, logInfoGrpTags, logInfoGrpGroupIds, logInfoGrpCkSums, logDescription, storeInDB);
    }


    @Override
    public void recordFatalError(String uuid, String message) {

        this.recorder.logMessage(this.appContext, uuid, Priority.Fatal, message);
    }


    @Override
    public void recordError(String uuid, ErrorType errorType, String message) {

        // Maps by constant name, so each ErrorType needs a Priority of the same name, otherwise
        // valueOf throws IllegalArgumentException.
        Priority errPriority = Priority.valueOf(errorType.name());
        this.recorder.logMessage(this.appContext, uuid, errPriority, message);
    }


    @Override
    public void release() {

        this.appContext = null;
        // The recorder is released but still referenced, so it is not replaced for later calls.
        this.recorder.release();
    }

    //endregion

}
