/*
 * Stores deposit orders in the SQLite table DepositHistorys, one row per orderNO, on the
 * connection shared through MyDBHelper.getDatabase. DepositCollectionModel objects are written by
 * insert and update and rebuilt by getRecord, which reads columns by position in CREATE_TABLE
 * order. bulkAction syncs a batch by upserting each order inside a single transaction. For each
 * order it checks existence through get before choosing insert or update.
 */
package com.taltario.camp.qpay.myDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltario.camp.qpay.data.DepositCollectionModel;

import java.util.ArrayList;

public class DepositHistorys {
    public final static String TABLE_NAME = "DepositHistorys";
    private SQLiteDatabase db;

    /**
     * There is no IF NOT EXISTS here, so this statement runs only on a database without the table;
     * MyDBHelper drops the table before recreating it on upgrade. The NOT NULL columns make insert
     * fail for items that lack those values.
     */
    public final static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            "orderNO TEXT PRIMARY KEY, " +
            "bankAccountID TEXT NOT NULL, " +
            "bankName TEXT NOT NULL, " +
            "amount INTEGER, " +
            "expireDate TEXT NOT NULL, " +
            "depositStatus TEXT NOT NULL, " +
            "depositStatusString TEXT NOT NULL, " +
            "promptString TEXT NOT NULL, " +
            "systemID TEXT, " +
            "paymentNO TEXT, " +
            "paymentDate TEXT, " +
            "depositRuleDescription TEXT " +
            ")";

    public DepositHistorys(Context context) {
        db = MyDBHelper.getDatabase(context);
    }

    /**
     * Closes the connection shared by every table class; the next MyDBHelper.getDatabase call
     * opens a new one because it checks isOpen.
     */
    public void close() {
        db.close();
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, such as a duplicate orderNO or a null in a NOT
     * NULL column. That result is not checked, and the item is returned either way.
     */
    public DepositCollectionModel insert(DepositCollectionModel item) {
        ContentValues cv = new ContentValues();
        cv.put("orderNO", item.getOrderNO());
        cv.put("bankAccountID", item.getBankAccountID());
        cv.put("bankName", item.getBankName());
        cv.put("amount", item.getAmount());
        cv.put("expireDate", item.getExpireDate());
        cv.put("depositStatus", item.getDepositStatus());
        cv.put("depositStatusString", item.getDepositStatusString());
        cv.put("promptString", item.getPromptString());
        cv.put("systemID", item.getSystemID());
        cv.put("paymentNO", item.getPaymentNO());
        cv.put("paymentDate", item.getPaymentDate());
        cv.put("depositRuleDescription", item.getDepositRuleDescription());

        db.insert(TABLE_NAME, null, cv);
        return item;
    }

    /**
     * orderNO, bankAccountID, bankName and depositRuleDescription are not changed, so they keep
     * their inserted values. Returns true if a row with the item's orderNO was updated.
     */
    public boolean update(DepositCollectionModel item) {
        ContentValues cv = new ContentValues();
        cv.put("amount", item.getAmount());
        cv.put("expireDate", item.getExpireDate());
        cv.put("depositStatus", item.getDepositStatus());
        cv.put("depositStatusString", item.getDepositStatusString());
        cv.put("promptString", item.getPromptString());
        cv.put("systemID", item.getSystemID());
        cv.put("paymentNO", item.getPaymentNO());
        cv.put("paymentDate", item.getPaymentDate());

        String where = "orderNO" + "=?";
        String[] whereArgs = { item.getOrderNO() };

        return db.update(TABLE_NAME, cv, where, whereArgs) > 0;
    }

    public boolean delete(String orderNO) {
        String where = "orderNO" + "=?";
        String[] whereArgs = { orderNO };

        return db.delete(TABLE_NAME, where, whereArgs) > 0;
    }

    public ArrayList<DepositCollectionModel> getAll() {
        ArrayList<DepositCollectionModel> result = new ArrayList<>();
        // No ORDER BY is given, so rows come back in whatever order SQLite reads them.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    /**
     * Returns null when the order is not stored or when the query throws; bulkAction relies on
     * that null to choose insert.
     */
    public DepositCollectionModel get(String orderNO) {
        DepositCollectionModel result = null;
        try {
            String where = "orderNO" + "=?";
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

    /**
     * Column indexes follow CREATE_TABLE, and only the amount column is read as an int.
     */
    public DepositCollectionModel getRecord(Cursor cursor) {
        DepositCollectionModel result = new DepositCollectionModel();

        result.setOrderNO(cursor.getString(0));
        result.setBankAccountID(cursor.getString(1));
        result.setBankName(cursor.getString(2));
        result.setAmount(cursor.getInt(3));
        result.setExpireDate(cursor.getString(4));
        result.setDepositStatus(cursor.getString(5));
        result.setDepositStatusString(cursor.getString(6));
        result.setPromptString(cursor.getString(7));
        result.setSystemID(cursor.getString(8));
        result.setPaymentNO(cursor.getString(9));
        result.setPaymentDate(cursor.getString(10));
        result.setDepositRuleDescription(cursor.getString(11));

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
     * Example: with order A already stored and a batch [A, B], A is updated and B is inserted, and
     * both writes commit together at setTransactionSuccessful. If any call throws, endTransaction
     * rolls back the whole batch.
     */
    public void bulkAction(ArrayList<DepositCollectionModel> array) {
        db.beginTransaction();
        try {
            for (DepositCollectionModel item : array) {
                if (get(item.getOrderNO()) == null) {
                    insert(item);
                } else {
                    update(item);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
