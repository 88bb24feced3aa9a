/*
 * Stores payment transaction records in a local SQLite table keyed by payment number and reads
 * them back as TransactionLogModel objects. Writes copy model getters into columns, with the
 * source collection list serialized to JSON by Gson. Every read runs a query over all columns and
 * hands each row to getRecord, which relies on column position rather than name. bulkAction merges
 * a list inside one transaction, looking each record up with get and then inserting or updating
 * it. RESTAPI also executes the table definition when local data is reset at logout.
 */
package com.taltario.camp.qpay.myDB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltario.camp.qpay.data.TransactionCollectionModel;
import com.taltario.camp.qpay.data.TransactionLogModel;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class TransactionLogs {
    /**
     * Obtained from MyDBHelper at construction; close() closes it, so an instance must not be used
     * after close.
     */
    private SQLiteDatabase db;

    public static final String TABLE_NAME = "TransactionLogs";

    public TransactionLogs(Context context) {
        db = MyDBHelper.getDatabase(context);
    }

    public void close() {
        db.close();
    }

    /**
     * Column order here is part of the contract: getRecord reads SELECT * results by index 0 to
     * 22, so adding or reordering a column shifts every later index there. paymentNO is the
     * primary key that get, update, delete and bulkAction match on.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    "paymentNO TEXT PRIMARY KEY, " +
                    "transactionID TEXT, " +
                    "orderNO TEXT, " +
                    "referenceID TEXT, " +
                    "systemID TEXT, " +
                    "paymentDate TEXT, " +
                    "amount INTEGER, " +
                    "description TEXT, " +
                    "counterName TEXT, " +
                    "transactionType TEXT, " +
                    "paymentDateString TEXT, " +
                    "paymentTimeString TEXT, " +
                    "sourceCollection TEXT, " +
                    "sourceCollectionString TEXT, " +
                    "allowCancelStatus TEXT, " +
                    "cancelPromptMessage TEXT, " +
                    "allowInvoiceStatus TEXT, " +
                    "invoiceNumber TEXT, " +
                    "invoiceBuyerID TEXT, " +
                    "invoiceBuyerName TEXT, " +
                    "invoiceDate TEXT, " +
                    "invoiceType TEXT, " +
                    "invoiceStatusString TEXT " +
                    " )";
    // INSERT 一筆交易紀錄
    public TransactionLogModel insert(TransactionLogModel item){
        // 建立準備新增資料的 ContentValues 物件
        ContentValues cv = new ContentValues();
        // SQLiteDatabase.insert reports a duplicate paymentNO by returning -1 rather than
        // throwing, and that result is discarded, so the caller gets the item back whether or not
        // a row was written.
        cv.put("paymentNO", item.getPaymentNO());
        cv.put("transactionID", item.getTransactionID());
        cv.put("orderNO", item.getOrderNO());
        cv.put("referenceID", item.getReferenceID());
        cv.put("systemID", item.getSystemID());
        cv.put("paymentDate", item.getPaymentDate());
        cv.put("amount", item.getAmount());
        cv.put("description", item.getDescription());
        cv.put("counterName", item.getCounterName());

        cv.put("transactionType", item.getTransactionType());
        cv.put("paymentDateString", item.getPaymentDateString());
        cv.put("paymentTimeString", item.getPaymentTimeString());

        // The list is stored as JSON text and rebuilt as ArrayList<TransactionCollectionModel> in
        // getRecord; Gson writes a null list as the text "null", which reads back as null.
        String sourceCollectionJson = new Gson().toJson(item.getSourceCollection());
        cv.put("sourceCollection", sourceCollectionJson);

        cv.put("sourceCollectionString", item.getSourceCollectionString());

        cv.put("allowCancelStatus", item.getAllowCancelStatus());
        cv.put("cancelPromptMessage", item.getCancelPromptMessage());
        cv.put("allowInvoiceStatus", item.getAllowInvoiceStatus());
        cv.put("invoiceNumber", item.getInvoiceNumber());
        cv.put("invoiceBuyerID", item.getInvoiceBuyerID());
        cv.put("invoiceBuyerName", item.getInvoiceBuyerName());
        cv.put("invoiceDate", item.getInvoiceDate());
        cv.put("invoiceType", item.getInvoiceType());
        cv.put("invoiceStatusString", item.getInvoiceStatusString());
        // 新增一筆資料
        // 參數一是表格名稱
        // 參數二是沒有指定欄位值的預設值
        // 參數三是包裝新增資料的 ContentValues 物件
        db.insert(TABLE_NAME, null, cv);
        // 回傳結果
        return item;
    }

    //UPDATE
    public boolean update(TransactionLogModel item){
        // Only the columns below are rewritten; transactionID, orderNO, referenceID, systemID,
        // paymentDate, description, counterName, transactionType and the date and time strings
        // keep their inserted values. The result is true when at least one row with the given
        // paymentNO changed.
        ContentValues cv = new ContentValues();

        cv.put("amount", item.getAmount());
        cv.put("allowCancelStatus", item.getAllowCancelStatus());
        String sourceCollectionJson = new Gson().toJson(item.getSourceCollection());
        cv.put("sourceCollection", sourceCollectionJson);


        cv.put("sourceCollectionString", item.getSourceCollectionString());


        cv.put("cancelPromptMessage", item.getCancelPromptMessage());
        cv.put("allowInvoiceStatus", item.getAllowInvoiceStatus());
        cv.put("invoiceNumber", item.getInvoiceNumber());
        cv.put("invoiceBuyerID", item.getInvoiceBuyerID());
        cv.put("invoiceBuyerName", item.getInvoiceBuyerName());
        cv.put("invoiceDate", item.getInvoiceDate());
        cv.put("invoiceType", item.getInvoiceType());
        cv.put("invoiceStatusString", item.getInvoiceStatusString());

        // 設定修改資料的條件為編號
        // 格式為「欄位名稱=?」，值以參數帶入
        String where = "paymentNO" + "=?";
        // 執行修改資料並回傳修改的資料數量是否成功
        return db.update(TABLE_NAME, cv, where, new String[]{String.valueOf(item.getPaymentNO())}) > 0;
    }
    // DELETE 一筆資料
    public boolean delete(String paymentNO){
        // 設定條件為編號，格式為「欄位名稱=?」
        String where = "paymentNO" + "=?";
        // 刪除指定編號資料並回傳刪除是否成功
        return db.delete(TABLE_NAME, where, new String[]{String.valueOf(paymentNO)}) > 0;
    }

    // READ 全部資料
    public ArrayList<TransactionLogModel> getAll(){
        ArrayList<TransactionLogModel> result = new ArrayList<>();
        // paymentDate is a TEXT column, so DESC orders by string comparison, not date value; for
        // example "9" sorts ahead of "10". The same holds for the other list queries.
        Cursor cursor = db.rawQuery(
                "SELECT * FROM  " + TABLE_NAME + " ORDER BY " + "paymentDate" + " DESC",
                null);

        while (cursor.moveToNext())
            result.add(getRecord(cursor));//getRecord => from db into memory

        cursor.close();
        return result;
    }

    //READ 依日期 全部資料
    public ArrayList<TransactionLogModel> getAll_ByDate(String date) {
        ArrayList<TransactionLogModel> result = new ArrayList<>();
        // The >= filter is also a string comparison, so date must use the same text format as the
        // stored paymentDate values for the cutoff to mean "on or after".
        Cursor cursor = db.rawQuery(
                "SELECT * FROM  " + TABLE_NAME + " Where paymentDate >= ? ORDER BY " + "paymentDate" + " DESC",
                new String[]{String.valueOf(date)});

        while (cursor.moveToNext())
            result.add(getRecord(cursor));

        cursor.close();
        return result;
    }
    //READ at type-存入 全部資料
    public ArrayList<TransactionLogModel> getAll_Deposit(){
        ArrayList<TransactionLogModel> result = new ArrayList<>();
        // Rows with an amount of exactly 0 match neither this query nor getAll_Credit.
        Cursor cursor = db.rawQuery(
                "SELECT * FROM  " + TABLE_NAME + " Where amount >0 ORDER BY " + "paymentDate" + " DESC",
                null);

        while (cursor.moveToNext())
            result.add(getRecord(cursor));//getRecord => from db into memory

        cursor.close();
        return result;
    }

    //READ at type-支出 全部資料
    public ArrayList<TransactionLogModel> getAll_Credit(){
        ArrayList<TransactionLogModel> result = new ArrayList<>();
        // Negative amounts only; a record of -300 appears here, while one of 300 appears in
        // getAll_Deposit.
        Cursor cursor = db.rawQuery(
                "SELECT * FROM  " + TABLE_NAME + " Where amount <0 ORDER BY " + "paymentDate" + " DESC",
                null);

        while (cursor.moveToNext())
            result.add(getRecord(cursor));//getRecord => from db into memory

        cursor.close();
        return result;
    }

    public ArrayList<TransactionLogModel> getAll_Prize(){
        ArrayList<TransactionLogModel> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(
                "SELECT * FROM  " + TABLE_NAME + " Where allowInvoiceStatus = 'R' ORDER BY " + "paymentDate" + " DESC",
                null);

        while (cursor.moveToNext())
            result.add(getRecord(cursor));//getRecord => from db into memory

        cursor.close();
        return result;
    }

    // READ  單筆資料(依 paymentNO )
    public TransactionLogModel get(String paymentNO) {
        // Any exception from the query is swallowed and reported as null, the same as a missing
        // row, so bulkAction takes the insert branch for a record whose lookup failed.
        try{
            // 設定指定編號的資料為回傳值
            TransactionLogModel result = null;
            // 設定查詢資料庫的條件為指定編號
            // 相當於：WHERE paymentNO=?
            String where = "paymentNO" + "=?";
            // 設定參數值
            String[] whereArgs= {paymentNO};
            // 查詢資料並存放在 Cursor
            // 參數一為表格名稱
            // 參數二為欲查詢的欄位名稱(null 為全部欄位，getRecord 需要全部欄位)
            // 參數三為查詢條件
            // 參數四為查詢條件的值
            // 參數五至八為分組條件、HAVING、排序及LIMIT的值
            Cursor cursor = db.query(
                    TABLE_NAME,
                    null, where, whereArgs, null, null, null, null);

            // 如果有查詢到資料
            if (cursor.moveToFirst()) {
                // 讀取包裝一筆資料的物件
                result = getRecord(cursor);
            }
            // 關閉 Cursor 物件
            cursor.close();
            // 回傳結果
            return result;
        }catch (Exception e){
            return null;
        }

    }

    //Create Record From the DataBase
    public TransactionLogModel getRecord(Cursor cursor){
        // 建立準備回傳的物件
        TransactionLogModel result = new TransactionLogModel();
        // The cursor must cover all columns in CREATE_TABLE order, as SELECT * and query with null
        // columns both do.
        result.setPaymentNO(cursor.getString(0));
        result.setTransactionID(cursor.getString(1));
        result.setOrderNO(cursor.getString(2));
        result.setReferenceID(cursor.getString(3));
        result.setSystemID(cursor.getString(4));
        result.setPaymentDate(cursor.getString(5));
        // Read as int to match the INTEGER column and the sign tests in getAll_Deposit and
        // getAll_Credit.
        result.setAmount(cursor.getInt(6));
        result.setDescription(cursor.getString(7));
        result.setCounterName(cursor.getString(8));

        result.setTransactionType(cursor.getString(9));
        result.setPaymentDateString(cursor.getString(10));
        result.setPaymentTimeString(cursor.getString(11));

        String sourceCollectionJson = cursor.getString(12);
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // TransactionCollectionModel items rather than generic maps.
        Type sourceCollectiontype = new TypeToken<ArrayList<TransactionCollectionModel>>(){}.getType();
        result.setSourceCollection(new Gson().fromJson(sourceCollectionJson, sourceCollectiontype));


        result.setSourceCollectionString(cursor.getString(13));
        result.setAllowCancelStatus(cursor.getString(14));
        result.setCancelPromptMessage(cursor.getString(15));

        result.setAllowInvoiceStatus(cursor.getString(16));
        result.setInvoiceNumber(cursor.getString(17));
        result.setInvoiceBuyerID(cursor.getString(18));
        result.setInvoiceBuyerName(cursor.getString(19));
        result.setInvoiceDate(cursor.getString(20));
        result.setInvoiceType(cursor.getString(21));
        result.setInvoiceStatusString(cursor.getString(22));
        return result;
    }

    // 取得資料數量
    public int getCount(){
        int result = 0;
        // COUNT(*) always yields one row, so the 0 default only survives if moveToNext returns
        // false.
        Cursor cursor = db.rawQuery( "SELECT COUNT(*) FROM " + TABLE_NAME, null);

        if (cursor.moveToNext())
            result = cursor.getInt(0);

        cursor.close();
        return result;
    }
    //bulkAction on updating Database
    public void bulkAction(ArrayList<TransactionLogModel> list){
        // All inserts and updates share one transaction and commit together; if anything throws
        // before setTransactionSuccessful, endTransaction in finally rolls the whole batch back.
        // An insert that SQLite rejects returns -1 without throwing and does not cause a rollback.
        db.beginTransaction();
        try{
            for (TransactionLogModel record : list){
                // Existence is decided per record by a primary-key lookup; a list holding the same
                // paymentNO twice inserts the first and updates with the second, because the
                // earlier insert is visible inside the same transaction.
                if (this.get(record.getPaymentNO()) == null){
                    // insert
                    this.insert(record);
                }else{
                    //update
                    this.update(record);
                }
            }
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }

}
