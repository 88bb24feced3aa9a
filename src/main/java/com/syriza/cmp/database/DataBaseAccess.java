package com.syriza.cmp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.syriza.cmp.ShareFileProvider;

/**
 * The Class DataBaseAccess.
 * This class is used for all Database operations which will interact with the required table of Database
 */
public class DataBaseAccess {

	/**
	 * The is comma seperator.
	 */
	protected static final String COMMA_SEP = ",";
	
	/**
	 * The is text type.
	 */
	protected static final String TEXT_TYPE = " TEXT";
	
	/**
	 * The is integer type.
	 */
	protected static final String INTEGER_TYPE = " INTEGER";
	
	/**
	 * The is date type.
	 */
	protected static final String DATE_TYPE = " DATETIME";
	
	/**
	 * The is blob type.
	 */
	protected static final String BLOB_TYPE = " BLOB";

	/**
	 * The mTable.
	 */
	private String mTable;

	/**
	 * The mUri.
	 */
	private Uri mUri;
	/**
	 * Application context. It stays null when the single-argument constructor is used, so that
	 * instance never sends or registers change notifications.
	 */
	private Context mContext;
	
	/**
	 * The mDbHelper.
	 */
	private DataBaseHelper mDbHelper;

	/**
	 * Reuses whatever helper singleton already exists. If none has been created yet, mDbHelper is
	 * null: insert, update and delete return 0 and the guarded query overloads return null.
	 */
	public DataBaseAccess(String table) {
		mDbHelper = DataBaseHelper.getDataBaseHelper();
		mTable = table;
	}

	/**
	 * Create Access object of DataBase helper and with a define table name.
	 *
	 * @param context the context
	 * @param table   the table
	 */
	public DataBaseAccess(Context context, String table, DataBaseHelperFactory factory) {
		// If context is Activity context, ApplicationContext of Activity context
		Context appContext = context.getApplicationContext();
		// The helper is one per process, so the factory is only consulted if no helper exists yet.
		mDbHelper = DataBaseHelper.getInstance(appContext, factory);
		mContext = appContext;
		mTable = table;
		// This URI stands for this table. Writes call notifyChange on it and cursors from the
		// query methods register on it.
		mUri = ShareFileProvider.getUriForDatabase(context, table);
	}

	/**
	 * Insert into DataBase.
	 *
	 * @param values are columns name and values to be inserted
	 * @return Total number of row inserted
	 */
	public int insert(ContentValues values) {

		SQLiteDatabase db;
		if (mDbHelper == null)
			return 0;
		db = mDbHelper.getWritableDatabase();

		// SQLiteDatabase.insert returns the new row id, or -1 on failure. The id is narrowed to
		// int and returned as it is, not as a row count.
		int rowId = (int) db.insert(mTable, null, values);
		// Observers are notified only when a row was actually written.
		if (rowId >= 0 && mContext != null && mUri != null) {
			mContext.getContentResolver().notifyChange(mUri, null);
		}
		return rowId;

	}

	/**
	 * Execute query and returns the result.
	 *
	 * @param columns       Columns Name to be searched
	 * @param selection     the selection
	 * @param selectionArgs the selection args
	 * @param orderBy       Order by parameter
	 * @return Returns the cursor object as a result of query
	 */
	public Cursor query(String[] columns, String selection,
                        String[] selectionArgs, String orderBy) {
		return query(columns, selection, selectionArgs, null, orderBy);
	}

	public Cursor query(String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String orderBy) {
		if (mDbHelper == null)
			return null;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.query(mTable, columns, selection, selectionArgs, groupBy,
				null, orderBy);
		if (c != null && mContext != null && mUri != null) {
			// Ties the cursor to this table's URI, so any write through this class makes it
			// reload.
			c.setNotificationUri(mContext.getContentResolver(), mUri);
		}
		return c;
	}
	public Cursor query(boolean distinct, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		if (mDbHelper == null)
			return null;
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.query(distinct, mTable, columns, selection, selectionArgs, groupBy, having,
				orderBy, limit);
		if (c != null && mContext != null && mUri != null) {
			c.setNotificationUri(mContext.getContentResolver(), mUri);
		}
		return c;
	}

	/**
	 * Execute query and returns the result.
	 *
	 * @param sqlQuery      the sql query
	 * @param selectionArgs the selection args
	 * @return Returns the cursor object as a result of query
	 */
	public Cursor query(String sqlQuery, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(sqlQuery, selectionArgs);
		// The raw SQL may read any table, but the cursor is only notified by writes to this
		// table's URI.
		if (cursor != null && mContext != null && mUri != null) {
			cursor.setNotificationUri(mContext.getContentResolver(), mUri);
		}
		return cursor;
	}

	/**
	 * Delete execute the delete query based on the parameters.
	 *
	 * @param selection     the selection
	 * @param selectionArgs the selection args
	 * @return Total number of rows deleted
	 */
	public int delete(String selection, String[] selectionArgs) {
		if (mDbHelper == null)
			return 0;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count = db.delete(mTable, selection, selectionArgs);
		// A delete count is never negative, so observers are notified even when no row matched.
		if (count >= 0 && mContext != null && mUri != null) {
			mContext.getContentResolver().notifyChange(mUri, null);
		}
		return count;
	}

	/**
	 * Updates the column of table with corresponding values.
	 *
	 * @param values        columns and values
	 * @param selection     the selection
	 * @param selectionArgs the selection args
	 * @return Returns total number of rows updated
	 */
	public int update(ContentValues values, String selection,
                      String[] selectionArgs) {
		if (mDbHelper == null)
			return 0;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count = db.update(mTable, values, selection, selectionArgs);
		if (count >= 0 && mContext != null && mUri != null) {
			mContext.getContentResolver().notifyChange(mUri, null);
		}
		return count;
	}

	/**
	 * Inserts the rows in one transaction, stopping at the first failed insert.
	 * The rows inserted before a failure are still committed.
	 *
	 * @return the number of rows inserted
	 */
	public int batchInsert(ContentValues[] contentValues) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int n = contentValues.length;

		db.beginTransaction();
		try {
			// On the first failed insert, n is cut to that index, so only the rows already written
			// are counted. For example, with 5 rows and the third failing, 2 is returned.
			for (int i = 0; i < n; i++) {
				if (db.insert(mTable, null, contentValues[i]) < 0L) {
					n = i;
					break;
				}
			}
			// The transaction is marked successful even after a failure, so the rows inserted
			// before it are committed.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (n >= 0 && mContext != null && mUri != null) {
			mContext.getContentResolver().notifyChange(mUri, null);
		}
		return n;
	}

	public int batchUpdate(String sqlString) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		db.beginTransaction();
		try {
			// The statement runs inside the transaction. The method returns 0 whatever the number of
			// affected rows.
			SQLiteStatement statement = db.compileStatement(sqlString);
			try {
				statement.executeUpdateDelete();
			} finally {
				statement.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return 0;
	}

	/**
	 * Count data.
	 *
	 * @return the total number of rows in the table
	 */
	public int countData() {

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// The table name is concatenated because SQL parameters can't name a table.
		SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM " + mTable);
		int count;
		try {
			count = (int) statement.simpleQueryForLong();
		} finally {
			statement.close();
		}
		return Integer.valueOf(count);
	}

	/*
	 * Countdata
	 */
	public int countData(String whereStr, String[] whereArgs) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// A null whereStr counts every row in the table.
		int count = (int) DatabaseUtils.queryNumEntries(db, mTable, whereStr, whereArgs);
		return Integer.valueOf(count);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// No notification URI is set, so notifyChange never refreshes this cursor.
		Cursor c = db.rawQuery(sql, selectionArgs);
		return c;
	}

}
