/*
 * Stores error reports in the errorlog table and drives their upload through the sendstate column.
 * New rows start with it null, markInProgress sets it to I, and markSendState sets Y or N.
 * getUnsent hands back the oldest 30 new or failed rows, and prune bounds the table size. All
 * database access goes through the SqliteTable base and the shared helper.
 */
package app.openlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.model.DeviceEventRecord;
import app.model.ErrorLogEntry;

public class ErrorLogTable extends SqliteTable {

    public ErrorLogTable(Context context) {
        super(context, "errorlog");
    }

    /**
     * Returns the new row id from insert2. sendstate is left unset, so the row stays null and
     * getUnsent picks it up.
     */
    public int insertError(final DeviceEventRecord info, final String errorType,
                           final String logMessage) {

        // The pattern records milliseconds and a numeric zone offset, and Locale.US keeps the
        // digits ASCII whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        ContentValues cv = new ContentValues();
        cv.put("createdate", sdf.format(new Date()));
        cv.put("uuid", info.uuid);
        cv.put("campuserid", info.campUserId);
        cv.put("errortype", errorType);
        cv.put("logmessage", logMessage);
        cv.put("appname", info.appName);
        cv.put("appplatform", info.appPlatform);
        cv.put("appversion", info.appVersion);
        cv.put("appbuildversion", info.appBuildVersion);
        cv.put("apposversion", info.appOsVersion);
        cv.put("phonebrand", info.phoneBrand);
        cv.put("phonemodel", info.phoneModel);
        cv.put("longitude", info.longitude);
        cv.put("latitude", info.latitude);

        return super.insert2(cv);
    }

    /**
     * Sets each given entry's row to Y on success or to N on failure, matching rows by info.id. It
     * returns the number of rows updated, or 0 for a null or empty array. For ids 4 and 7 the
     * where clause is (_id = 4) OR (_id = 7).
     */
    public int markSendState(ErrorLogEntry[] entry, boolean isSendSuccess) {

        if (entry != null && entry.length > 0) {

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < entry.length; i++) {
                if (i > 0) {
                    sb.append(" OR ");
                }

                sb.append("(_id = ").append(entry[i].info.id).append(")");
            }

            ContentValues cv = new ContentValues();
            cv.put("sendstate", isSendSuccess ? "Y" : "N");

            return super.update2(cv, sb.toString(), null);
        }

        return 0;
    }

    /**
     * Uses the same id matching as markSendState but sets I, which keeps the rows out of both
     * getUnsent queries until they are marked again.
     */
    public int markInProgress(ErrorLogEntry[] entry) {

        if (entry != null && entry.length > 0) {

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < entry.length; i++) {
                if (i > 0) {
                    sb.append(" OR ");
                }

                sb.append("(_id = ").append(entry[i].info.id).append(")");
            }

            ContentValues cv = new ContentValues();
            cv.put("sendstate", "I");

            return super.update2(cv, sb.toString(), null);
        }

        return 0;
    }

    /**
     * Returns up to 30 rows, oldest first, or null when none match. With isOnlyNull false, rows
     * that failed before (N) are returned again as well.
     */
    public ErrorLogEntry[] getUnsent(boolean isOnlyNull) {

        ErrorLogEntry[] result = null;

        Cursor c = super.queryReadable(
                isOnlyNull ? "select * from errorlog where sendstate is null order by _id limit 30"
                        : "select * from errorlog where sendstate is null or sendstate = 'N' order by _id limit 30",
                null);
        if (c != null) {

            if (c.moveToFirst()) {
                ArrayList<ErrorLogEntry> forResult = new ArrayList<>();

                do {
                    ErrorLogEntry entry = new ErrorLogEntry();

                    DeviceEventRecord info = new DeviceEventRecord();
                    // Columns are read by position in the errorlog CREATE TABLE order: 2 is
                    // sendstate and is skipped, and 5 and 6 hold the error fields.
                    info.id = c.getInt(0);
                    info.createDate = c.getString(1);
                    info.uuid = c.getString(3);
                    info.campUserId = c.getString(4);
                    info.appName = c.getString(7);
                    info.appPlatform = c.getString(8);
                    info.appVersion = c.getString(9);
                    info.appBuildVersion = c.getString(10);
                    info.appOsVersion = c.getString(11);
                    info.phoneBrand = c.getString(12);
                    info.phoneModel = c.getString(13);
                    info.longitude = c.getString(14);
                    info.latitude = c.getString(15);

                    entry.errorType = c.getString(5);
                    entry.logMessage = c.getString(6);
                    entry.info = info;
                    forResult.add(entry);

                } while (c.moveToNext());

                result = new ErrorLogEntry[forResult.size()];
                forResult.toArray(result);
            }

            c.close();
        }

        return result;
    }

    /**
     * The two branches are exclusive. If more than unsentLength rows have been sent, every sent
     * row is deleted and the size cap is not checked in that call. Otherwise, once the table
     * passes 60000 rows, the oldest rows are removed until 50000 remain.
     */
    public void prune(int unsentLength) {

        long countSent = this.countWhere("sendstate = 'Y'", null);
        if (countSent > unsentLength) {
            this.execSql("Delete from errorlog where  sendstate = 'Y'");
        } else {
            long countAll = this.count();
            if (countAll > 60000L) {

                long cutId = -1;
                // For example, 61000 rows give a cutpoint of 11000, and the _id of the
                // 11000th oldest row becomes the cutoff.
                long cutpoint = countAll - 50000L;
                String query = "select _id from errorlog order by _id limit " + cutpoint;
                Cursor c = this.queryWritable(query, null);
                if (c != null) {

                    // The last of the first cutpoint ids in order is the largest id to delete, so
                    // exactly cutpoint rows go. cutId stays -1 when the query returns nothing.
                    if (c.moveToLast()) {
                        cutId = c.getLong(0);
                    }
                    c.close();
                }

                if (cutId >= 0) {
                    // Deletes by id regardless of sendstate.
                    this.execSql("Delete from errorlog where _id <= " + cutId);
                }

            }
        }
    }

}
