/*
 * Runs one process-wide java.util.Timer that, once a minute, uploads unsent session, history and
 * error records whenever the device has a network connection, and shuts itself down when idle.
 * start either creates the single instance or marks the existing one to stay alive. Each tick
 * calls sendPending, which runs the three send methods in turn; each loads an unsent batch, marks
 * it in progress, uploads it and records the outcome. setEnabled trims the stores and sets
 * enabled, a flag that is passed to every getUnsent call and is also the condition that allows the
 * timer to stop. The static instance, its context and the busy, keepAlive and enabled flags are
 * shared by all of these.
 */
package app.tracker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.clientlog.ErrorLogUploader;
import app.clientlog.HistoryLogUploader;
import app.clientlog.OpenAppLogUploader;
import app.model.DeviceEventRecord;
import app.model.ErrorLogEntry;
import app.model.HistoryLogEntry;
import app.openlog.DatabaseHelper;
import app.openlog.ErrorLogTable;
import app.openlog.HistoryLogTable;
import app.openlog.OpenAppLogDatabase;

import java.util.TimerTask;

public class FlushTimer extends java.util.Timer {
    /**
     * This is the single live timer; the static synchronized methods and the block inside the task
     * lock FlushTimer.class around it. It is set back to null on shutdown so the next start builds
     * a fresh timer.
     */
    private static FlushTimer instance;

    /**
     * Set by start while a timer already exists, which grants one more idle tick before shutdown.
     */
    private boolean keepAlive = false;
    private boolean enabled = false;

    private Context context;


    /**
     * True while sendPending runs; a tick that finds it set does nothing at all.
     */
    private boolean busy = false;

    /**
     * Keeps the application context rather than the caller's, so a finished Activity is not held
     * by the timer. A second call only sets keepAlive and does not schedule anything new.
     */
    public static synchronized void start(Context context) {
        if (instance == null) {
            instance = new FlushTimer(context.getApplicationContext());
            instance.scheduleChecks();
        } else {
            instance.keepAlive = true;
        }
    }

    private boolean isOnline() {
        // Returns false once the timer has shut down and dropped its context.
        if ((instance == null) || (instance.context == null)) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) instance.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    /**
     * Trims each of the three stores through its own trim or prune method; setEnabled calls this
     * before changing the flag.
     */
    private void flushLogs() {
        if ((instance == null) || (instance.context == null)) return;

        OpenAppLogDatabase openAppLogDatabase = new OpenAppLogDatabase(instance.context);
        openAppLogDatabase.trimLogs(100);
        HistoryLogTable historyLogTable = new HistoryLogTable(instance.context);
        historyLogTable.prune(800);
        ErrorLogTable errorLogTable = new ErrorLogTable(instance.context);
        errorLogTable.prune(100);
    }

    /**
     * @return boolean that says whether there are any still pending messages
     */
    private boolean sendErrorLogs() {
        boolean result = false;
        ErrorLogTable errorTable = new ErrorLogTable(instance.context);
        // A null result means nothing is waiting. Marking the batch in progress before the upload
        // and passing the outcome to markSendState afterwards keeps it in a known state across the
        // network call.
        ErrorLogEntry[] errorLogs =  errorTable.getUnsent(instance.enabled);

        // Returns true whenever a batch was found, even if its upload failed, so the timer keeps
        // ticking while unsent rows remain.
        if (errorLogs != null) {
            result = true;
            errorTable.markInProgress(errorLogs);

            ErrorLogUploader errorLogUploader = new ErrorLogUploader(instance.context);
            boolean success = errorLogUploader.uploadErrorLogs(instance.context, errorLogs);

            errorTable.markSendState(errorLogs, success);
        }
        return result;
    }

    /**
     *
     * @return boolean that says whether there are any still pending events
     */
    private boolean sendEvents() {
        boolean result = false;
        HistoryLogTable historyLogTable = new HistoryLogTable(instance.context);
        HistoryLogEntry[] events = historyLogTable.getUnsent(instance.enabled);

        // Follows the same load, mark, upload and record sequence as sendErrorLogs, but against
        // the history store.
        if (events != null) {
            result = true;
            historyLogTable.markInProgress(events);

            HistoryLogUploader historyLogUploader = new HistoryLogUploader(instance.context);
            boolean success = historyLogUploader.uploadEvents(instance.context, events);

            historyLogTable.markSendState(events, success);
        }
        return result;
    }

    /**
     * @return boolean that says whether there are any still pending messages
     */
    private boolean sendPending() {

        boolean result = false;
        if (instance == null || instance.context == null) return false;

        busy = true;  // Set busy so only one process runs sendPending at a time.

        // Because |= does not short-circuit, all three stores get a send attempt on every tick,
        // even after an earlier one found work.
        result |= sendSessions();
        result |= sendEvents();
        result |= sendErrorLogs();

        busy = false;

        return result;
    }

    /**
     * @return boolean that says whether there are any still pending messages
     */
    private boolean sendSessions() {
        boolean result = false;
        OpenAppLogDatabase openAppLogDatabase = new OpenAppLogDatabase(instance.context);
        DeviceEventRecord[] records = openAppLogDatabase.loadUnsentLogs(instance.enabled);

        // A non-null batch makes this return true regardless of whether the upload succeeded.
        if (records != null) {
            result = true;

            openAppLogDatabase.markSending(records);

            OpenAppLogUploader openAppLogUploader = new OpenAppLogUploader(instance.context);
            boolean success = openAppLogUploader.sendOpenAppLogs(instance.context, records);

            openAppLogDatabase.updateSendState(records, success);
        }
        return result;
    }

    public void scheduleChecks() {
        // The first run happens at once (delay 0); later runs are fixed-delay, about 60 s after
        // the previous one, on the timer's single background thread.
        FlushTimer.this.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!busy) {
                    boolean isOnline = isOnline();

                    if (isOnline) {
                        // Don't bother cleaning up if we're still sending stuff
                        if (sendPending()) {
                            return;
                        }
                    }

                    synchronized (FlushTimer.class) {
                        // Shutdown is considered only after setEnabled(true); until then the timer
                        // runs indefinitely. For example, with enabled set and nothing pending, a
                        // log call at 0:30 sets keepAlive. The next idle tick clears it, and the
                        // idle tick after that, with no new call, closes the database, cancels the
                        // timer and drops the instance.
                        if ((instance != null) && (instance.enabled)) {
                            if (instance.keepAlive) {
                                instance.keepAlive = false;
                            } else {
                                FlushTimer.this.clearCache();
                                // Clearing the context makes isOnline and flushLogs return early,
                                // and nulling instance lets the next start create a new timer.
                                instance.context = null;
                                instance.cancel();
                                instance = null;
                            }
                        }
                    }
                }
            }
        }, 0, 60000);
    }

    /**
     * Does nothing when no timer is running, so the flag is not kept for a later instance.
     * Otherwise it trims the stores first, then stores the flag.
     */
    public static synchronized void setEnabled(boolean enabled) {
        if (null != instance) {
            instance.flushLogs();
            instance.enabled = enabled;
        }
    }

    private void clearCache() {
        DatabaseHelper.closeDatabase();
    }

    public FlushTimer(Context context) { this.context = context; }

}
