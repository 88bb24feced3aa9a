package app.openlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.model.DeviceEventRecord;
import app.model.HistoryLogEntry;

public class HistoryLogTable extends SqliteTable {

    public HistoryLogTable(Context context) {
        super(context, "historylog");
    }

    /**
     * Delegates with location off, so only slot 1 and the device fields are written.
     */
    public int insertEvent(final DeviceEventRecord deviceInfo, final String eventName,
            final String actionName, final String tag) {

        return insertEventWithLocation(deviceInfo, eventName, actionName, tag, false);
    }

    /**
     * Only four device fields are stored because historylog has no version, phone or coordinate
     * columns. The coordinates travel only inside action3.
     */
    public int insertEventWithLocation(final DeviceEventRecord deviceInfo,
            final String eventName, final String actionName, final String tag, boolean isSendLocation) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        ContentValues cv = new ContentValues();
        cv.put("createdate", sdf.format(new Date()));
        cv.put("uuid", deviceInfo.uuid);
        cv.put("campuserid", deviceInfo.campUserId);
        cv.put("appname", deviceInfo.appName);
        cv.put("appplatform", deviceInfo.appPlatform);
        cv.put("event1", eventName);
        cv.put("action1", actionName);
        cv.put("tag1", tag);

        // This method never writes slot 3 otherwise, so the location cannot clash with caller
        // data.
        if (isSendLocation) {
            cv.put("event3", "Location");
            cv.put("action3", deviceInfo.latitude + "," +  deviceInfo.longitude);
            cv.put("tag3", "");
        }

        return super.insert2(cv);
    }

    public int insertEvents(final DeviceEventRecord deviceInfo, final String[] eventNames,
            final String[] actionNames, final String[] tags, final String otherData) {

        return insertEventsWithLocation(deviceInfo, eventNames, actionNames, tags, otherData, false);
    }

    /**
     * Entries past the fifth are ignored, and shorter arrays leave the remaining slots null.
     * Whether slot 3 goes to the location is decided while reading eventNames. When eventNames is
     * null, no location is written even if requested. When actionNames or tags is null, the
     * matching slot 3 stays null.
     */
    public int insertEventsWithLocation(final DeviceEventRecord deviceInfo, final String[] eventNames,
            final String[] actionNames, final String[] tags, final String otherData, boolean isSendLocation) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        ContentValues cv = new ContentValues();
        cv.put("createdate", sdf.format(new Date()));
        cv.put("uuid", deviceInfo.uuid);
        cv.put("campuserid", deviceInfo.campUserId);
        cv.put("appname", deviceInfo.appName);
        cv.put("appplatform", deviceInfo.appPlatform);

        // When set, slot 3 carries the location instead of the caller's values
        boolean isInsertEvent3 = false;
        if (eventNames != null) {

            int sizeEvent = eventNames.length;
            if (sizeEvent > 0) {
                cv.put("event1", eventNames[0]);
            }
            if (sizeEvent > 1) {
                cv.put("event2", eventNames[1]);
            }
            if (sizeEvent > 2) {
                String value = eventNames[2];
                // The caller's third event is kept unless it is null or empty and location is on.
                // For example, {a, b, ""} with location on stores Location in event3.
                if (!TextUtils.isEmpty(value) || !isSendLocation) {
                    cv.put("event3", value);
                    isInsertEvent3 = false;
                } else {
                    isInsertEvent3 = isSendLocation;
                    cv.put("event3", "Location");
                }
            } else {
                // For example, {a, b} with location on also stores Location, because slot 3 is
                // free.
                if (isSendLocation) {
                    cv.put("event3", "Location");
                    isInsertEvent3 = true;
                }
            }
            if (sizeEvent > 3) {
                cv.put("event4", eventNames[3]);
            }
            if (sizeEvent > 4) {
                cv.put("event5", eventNames[4]);
            }
        }

        if (actionNames != null) {
            int sizeAction = actionNames.length;
            if (sizeAction > 0) {
                cv.put("action1", actionNames[0]);
            }
            if (sizeAction > 1) {
                cv.put("action2", actionNames[1]);
            }
            if (sizeAction > 2) {
                // Once slot 3 holds the location, the caller's third action is dropped in favour
                // of the coordinates.
                if (isInsertEvent3) {
                    cv.put("action3", deviceInfo.latitude + "," +  deviceInfo.longitude);
                } else {
                    cv.put("action3", actionNames[2]);
                }
            } else {
                if (isInsertEvent3) {
                    cv.put("action3", deviceInfo.latitude + "," +  deviceInfo.longitude);
                }
            }
            if (sizeAction > 3) {
                cv.put("action4", actionNames[3]);
            }
            if (sizeAction > 4) {
                cv.put("action5", actionNames[4]);
            }
        }

        if (tags != null) {
            int sizeTag = tags.length;
            if (sizeTag > 0) {
                cv.put("tag1", tags[0]);
            }
            if (sizeTag > 1) {
                cv.put("tag2", tags[1]);
            }
            if (sizeTag > 2) {
                // The caller's third tag is likewise replaced with an empty string.
                if (isInsertEvent3) {
                    cv.put("tag3", "");
                } else {
                    cv.put("tag3", tags[2]);
                }
            } else {
                if (isInsertEvent3) {
                    cv.put("tag3", "");
                }
            }
            if (sizeTag > 3) {
                cv.put("tag4", tags[3]);
            }
            if (sizeTag > 4) {
                cv.put("tag5", tags[4]);
            }
        }

        if (otherData != null) {
            cv.put("otherdata", otherData);
        }

        return super.insert2(cv);
    }

    /**
     * Sets each entry's row to Y or N, matching by info.id, for example (_id = 4) OR (_id = 7). It
     * returns the number of rows updated, or 0 when the array is null or empty.
     */
    public int markSendState(HistoryLogEntry[] entry, boolean isSendSuccess) {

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

    public int markInProgress(HistoryLogEntry[] entry) {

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
     * Returns up to 30 rows, oldest first, or null when nothing matches. With isOnlyNull false,
     * rows marked N are returned again as well.
     */
    public HistoryLogEntry[] getUnsent(boolean isOnlyNull) {

        HistoryLogEntry[] result = null;

        Cursor c = super.queryReadable(
                isOnlyNull ? "select * from historylog where sendstate is null order by _id limit 30"
                        : "select * from historylog where sendstate is null or sendstate = 'N' order by _id limit 30",
                null);
        if (c != null) {

            if (c.moveToFirst()) {
                ArrayList<HistoryLogEntry> forResult = new ArrayList<>();

                do {
                    HistoryLogEntry entry = new HistoryLogEntry();

                    DeviceEventRecord info = new DeviceEventRecord();
                    // Positions follow the historylog CREATE TABLE order: 2 is sendstate and is
                    // skipped, 7 to 11 are events, 12 to 16 are actions, 17 to 21 are tags and 22
                    // is otherdata.
                    info.id = c.getInt(0);
                    info.createDate = c.getString(1);
                    info.uuid = c.getString(3);
                    info.campUserId = c.getString(4);
                    info.appName = c.getString(5);
                    info.appPlatform = c.getString(6);

                    // Every entry gets five-element arrays, with null in any slot never written.
                    String[] events = new String[] { c.getString(7), c.getString(8), c.getString(9),
                            c.getString(10), c.getString(11) };

                    String[] actions = new String[] { c.getString(12), c.getString(13), c.getString(14),
                            c.getString(15), c.getString(16) };

                    String[] tags = new String[] { c.getString(17), c.getString(18), c.getString(19),
                            c.getString(20), c.getString(21) };

                    entry.events = events;
                    entry.actions = actions;
                    entry.tags = tags;
                    entry.otherData = c.getString(22);
                    entry.info = info;

                    forResult.add(entry);

                } while (c.moveToNext());

                result = new HistoryLogEntry[forResult.size()];
                forResult.toArray(result);
            }

            c.close();
        }

        return result;
    }

    /**
     * One of two things happens. If more than unsentLength rows have been sent, every sent row is
     * deleted and the call stops there. Otherwise, once the table passes 60000 rows, the oldest
     * rows are deleted until 50000 remain, whatever their sendstate.
     */
    public void prune(int unsentLength) {

        long countSent = this.countWhere("sendstate = 'Y'", null);
        if (countSent > unsentLength) {
            this.execSql("Delete from historylog where  sendstate = 'Y'");
        } else {
            long countAll = this.count();
            if (countAll > 60000L) {

                long cutId = -1;
                // For example, 60500 rows give a cutpoint of 10500, and the _id of the
                // 10500th oldest row is the cutoff.
                long cutpoint = countAll - 50000L;
                String query = "select _id from historylog order by _id limit " + cutpoint;
                Cursor c = this.queryWritable(query, null);
                if (c != null) {

                    // The last row of the ordered, limited query holds the largest id to remove,
                    // so exactly cutpoint rows are deleted. cutId stays -1 if the query returns
                    // nothing.
                    if (c.moveToLast()) {
                        cutId = c.getLong(0);
                    }
                    c.close();
                }

                if (cutId >= 0) {
                    // Deletes by id whatever the sendstate.
                    this.execSql("Delete from historylog where _id <= " + cutId);
                }

            }
        }
    }

}
