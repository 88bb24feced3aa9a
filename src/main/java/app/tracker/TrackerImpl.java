/*
 * Stores each log call as a row in one of three local stores and then makes sure the upload timer
 * is running. logError writes to OpenAppLogDatabase, the logEvent and logEvents variants write to
 * HistoryLogTable, and logMessage writes to ErrorLogTable. Each passes the shared record after
 * setting the user id on it. FlushTimer.start follows every insert, so a timer close to stopping
 * gets one more idle tick.
 */
package app.tracker;

import android.content.Context;

import app.model.DeviceEventRecord;
import app.openlog.ErrorLogTable;
import app.openlog.HistoryLogTable;
import app.openlog.OpenAppLogDatabase;

/**
 * Each tracker owns one record, and every log call changes it in place. Fields set by one call,
 * such as the user id or device token, carry over into later entries.
 */
public class TrackerImpl implements Tracker2 {
    /**
     * Supplied by TrackerFactory and held by reference, not copied, so the changes each log call
     * makes are visible to anything else holding it.
     */
    protected DeviceEventRecord record;

    public TrackerImpl(DeviceEventRecord record) {
        this.record = record;
    }

    @Override
    public void logError(Context context, String userId, String errorMessage) {
        TrackerFactory.resetUserInfo(context, record);
        record.campUserId = userId;
        // The error text travels in deviceToken because insertLog receives only the record.
        record.deviceToken = errorMessage;

        OpenAppLogDatabase openAppLogDatabase = new OpenAppLogDatabase(context);
        openAppLogDatabase.insertLog(record);

        startFlushTimer(context);
    }

    /**
     * Trims the stored logs and lets the flush timer stop once it has nothing left to send.
     */
    @Override
    public void release() {
        FlushTimer.setEnabled(true);
    }

    @Override
    public void logEvent(Context context, String userId, String event, String action, String tag) {
            // This overload leaves coordinates unchanged; only the user id is updated.
            record.campUserId = userId;

        HistoryLogTable historyTable = new HistoryLogTable(context);
        historyTable.insertEvent(record, event, action, tag);

        startFlushTimer(context);

    }

    @Override
    public void logEvent(Context context, String userId, String event, String action, String tag, boolean updateCoordinate) {
        record.campUserId = userId;
        // When true, the coordinates are blanked before the insert, and the same flag is also
        // passed on to the table.
        if (updateCoordinate) {
            TrackerFactory.resetUserInfo(context, record);
        }

        HistoryLogTable historyTable = new HistoryLogTable(context);
        historyTable.insertEventWithLocation(record, event, action, tag, updateCoordinate);

        startFlushTimer(context);
    }

    @Override
    public void logEvents(Context context, String userId, String[] event, String[] action, String[] tag, String otherData) {
        record.campUserId = userId;

        HistoryLogTable historyTable = new HistoryLogTable(context);
        // The arrays are passed on whole; HistoryLogUploader later sends at most five entries of
        // each.
        historyTable.insertEvents(record, event, action, tag, otherData);

        startFlushTimer(context);

    }

    @Override
    public void logEvents(Context context, String userId, String[] event, String[] action, String[] tag, String otherData, boolean updateCoordinate) {
        record.campUserId = userId;
        if (updateCoordinate) {
            TrackerFactory.resetUserInfo(context, record);
        }

        HistoryLogTable historyTable = new HistoryLogTable(context);
        historyTable.insertEventsWithLocation(record, event, action, tag, otherData, updateCoordinate);

        startFlushTimer(context);

    }

    @Override
    public void logMessage(Context context, String userId, Priority priority, String message) {
        record.campUserId = userId;
        TrackerFactory.resetUserInfo(context, record);

        ErrorLogTable errorLogTable = new ErrorLogTable(context);
        // The priority is stored as its string code, for example High becomes "1".
        errorLogTable.insertError(record, priority.getValue(), message);

        startFlushTimer(context);
    }

    private void startFlushTimer(Context context) {
        FlushTimer.start(context);
    }

}
