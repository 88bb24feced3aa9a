/*
 * Keeps received notices in the SQLite table Notices on the connection shared through
 * MyDBHelper.getDatabase. The table has no primary key, so get, update and delete all find rows by
 * createDate, and rows that share a createDate are matched together. bulkAction only inserts.
 * get30Days filters rows by comparing createDate with the current time inside SQLite.
 */
package com.taltario.camp.qpay.myDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltario.camp.qpay.data.NoticeModel;

import java.util.ArrayList;

public class Notices {
    public final static String TABLE_NAME = "Notices";
    private SQLiteDatabase db;

    /**
     * With no key, inserting the same notice twice stores two rows.
     */
    public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            "messageTitle TEXT NOT NULL, " +
            "messageContent TEXT NOT NULL, " +
            "appParameter TEXT, " +
            "createDate TEXT " +
            ")";

    public Notices(Context context) {
        db = MyDBHelper.getDatabase(context);
    }

    public void close() {
        db.close();
    }

    public NoticeModel insert(NoticeModel item) {
        ContentValues cv = new ContentValues();
        cv.put("messageTitle", item.getMessageTitle());
        cv.put("messageContent", item.getMessageContent());
        cv.put("appParameter", item.getAppParameter());
        cv.put("createDate", item.getCreateDate());

        db.insert(TABLE_NAME, null, cv);
        return item;
    }

    /**
     * The where clause uses the item's own createDate, so rows are found by their date and all
     * four columns are overwritten. Returns true when at least one row changed.
     */
    public boolean update(NoticeModel item) {
        ContentValues cv = new ContentValues();
        cv.put("messageTitle", item.getMessageTitle());
        cv.put("messageContent", item.getMessageContent());
        cv.put("appParameter", item.getAppParameter());
        cv.put("createDate", item.getCreateDate());

        String where = "createDate" + "=?";
        String[] whereArgs = { item.getCreateDate() };

        return db.update(TABLE_NAME, cv, where, whereArgs) > 0;
    }

    /**
     * The argument is matched against createDate, and every row with that date is removed.
     */
    public boolean delete(String orderNO) {
        String where = "createDate" + "=?";
        String[] whereArgs = { orderNO };

        return db.delete(TABLE_NAME, where, whereArgs) > 0;
    }

    public ArrayList<NoticeModel> getAll() {
        ArrayList<NoticeModel> result = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM  " + TABLE_NAME + " ORDER BY createDate DESC", null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    public ArrayList<NoticeModel> get30Days() {
        ArrayList<NoticeModel> result = new ArrayList<>();
        // strftime('%s', ...) turns both sides into Unix seconds, and a row is kept when it is no
        // older than 30 days before now, which SQLite evaluates in UTC. Example: a notice created
        // 10 days ago gives about 20 days' worth of seconds, a positive value, so it is kept; one
        // created 31 days ago gives a negative value and is dropped. A createDate that SQLite
        // cannot parse yields NULL, so that row is excluded.
        Cursor cursor = db.rawQuery("SELECT * FROM  " + TABLE_NAME + " WHERE strftime('%s',trim(createDate)) - strftime('%s',datetime('now','-30 day')) >= 0 ORDER BY createDate DESC", null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    /**
     * Returns the first row whose createDate equals the argument, or null if none matches or the
     * query throws.
     */
    public NoticeModel get(String orderNO) {
        NoticeModel result = null;
        try {
            String where = "createDate=?";
            String[] whereArgs = { orderNO };
            // all columns, since getRecord reads every one of them
            Cursor cursor = db.query(TABLE_NAME, null, where, whereArgs, null, null, null, null);

            if (cursor.moveToFirst()) {
                result = getRecord(cursor);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return result;
    }

    public NoticeModel getRecord(Cursor cursor) {
        NoticeModel result = new NoticeModel();

        result.setMessageTitle(cursor.getString(0));
        result.setMessageContent(cursor.getString(1));
        result.setAppParameter(cursor.getString(2));
        // Column 3 is createDate, and it is stored through setAppCreateDate.
        result.setAppCreateDate(cursor.getString(3));

        return result;
    }

    public int getCount() {
        int result = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);

        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    /**
     * Every item is inserted without an existence check, inside one transaction that commits only
     * if all the inserts run without throwing.
     */
    public void bulkAction(ArrayList<NoticeModel> array) {
        db.beginTransaction();
        try {
            for (NoticeModel item : array) {
                insert(item);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
