/*
 * Receives a crash report built by ErrorReporter2, which arrives as the "Report" extra with an
 * optional "UserId", and hands it to the shared Tracker as a fatal error on the IntentService
 * worker thread.
 */
package com.taltario.camp.apptracker;

import android.app.IntentService;
import android.content.Intent;

import app.logging.Logger;

public class ErrorReportService extends IntentService {
    public ErrorReportService() {
        super("ErrorReportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.logInfo("AppTracker", "ErrorReportService, onHandleIntent");
        if(intent != null) {
            String errorMessage = intent.getStringExtra("Report");
            if(errorMessage != null) {
                Tracker tracker = AppTracker.getTracker();
                boolean bNeedRelease = false;

                // When this process has no tracker yet, one is built just for this report and
                // released afterwards, while a tracker that already existed is left in place.
                if(tracker == null) {
                    tracker = AppTracker.getInstance(getApplicationContext());
                    bNeedRelease = true;
                }

                tracker.recordFatalError(intent.getStringExtra("UserId"), errorMessage);

                if(bNeedRelease) {
                    AppTracker.release();
                }
                Logger.logInfo("AppTracker", "ErrorReportService, finish recordError");
            }
        }
    }
}
