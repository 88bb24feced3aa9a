/*
 * Opens the app's SQLite file and creates or rebuilds its four tables. getDatabase hands out one
 * static writable connection and opens a new one only when none exists or the cached one has been
 * closed. The table classes all take their connection from it.
 */
package com.taltario.camp.qpay.myDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
    public final static String DATABASE_NAME = "mydata.db";
    public final static int VERSION = 1;
    private static SQLiteDatabase database;
    public MyDBHelper(Context context, String name,
                      SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            // getWritableDatabase runs onCreate the first time the file is opened, and runs
            // onUpgrade when VERSION is higher than the version stored in the file.
            database = new MyDBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
        }

        return database;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DepositHistorys.CREATE_TABLE);
        db.execSQL(Notices.CREATE_TABLE);
        db.execSQL(Announcements.CREATE_TABLE);
        // TransactionLogs is defined inline and keyed by paymentNO.
        db.execSQL("CREATE TABLE IF NOT EXISTS TransactionLogs (paymentNO TEXT PRIMARY KEY, transactionID TEXT, orderNO TEXT, referenceID TEXT, systemID TEXT, paymentDate TEXT, amount INTEGER, description TEXT, counterName TEXT, transactionType TEXT, paymentDateString TEXT, paymentTimeString TEXT, sourceCollection TEXT, sourceCollectionString TEXT, allowCancelStatus TEXT, cancelPromptMessage TEXT, allowInvoiceStatus TEXT, invoiceNumber TEXT, invoiceBuyerID TEXT, invoiceBuyerName TEXT, invoiceDate TEXT, invoiceType TEXT, invoiceStatusString TEXT  )");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards all stored rows. Dropping first is required because the
        // DepositHistorys and Notices statements lack IF NOT EXISTS and would fail on an existing
        // table.
        db.execSQL("DROP TABLE IF EXISTS " + DepositHistorys.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Notices.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Announcements.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS TransactionLogs");
        onCreate(db);
    }
}
