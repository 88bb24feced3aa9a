/*
 * Serves as the base for the log tables, binding one table name to the shared DatabaseHelper. It
 * wraps inserts, updates, raw queries, counts and raw SQL. Writes and count go to the writable
 * database, while queryReadable and countWhere use the readable one.
 */
package app.openlog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public abstract class SqliteTable {

    private String tableName;

    private DatabaseHelper helper;

    public SqliteTable(Context context, final String tableNameValue) {

        // The helper is captured once, so if DatabaseHelper.closeDatabase runs later this object
        // keeps the closed instance rather than the replacement.
        helper = DatabaseHelper.getInstance(context.getApplicationContext());
        tableName = tableNameValue;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert cast to int. That id is -1 when the insert
     * fails, and the method returns 0 when there is no helper.
     */
    public int insert2(ContentValues values) {
        if (helper == null) {
            return 0;
        }
        return (int) helper.getWritableDatabase().insert(tableName, null, values);
    }

    /**
     * The caller owns the returned cursor and must close it, as getUnsent and prune do.
     */
    public Cursor queryReadable(String sql, String[] selectionArgs) {
        return helper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    public Cursor queryWritable(String sql, String[] selectionArgs) {
        return helper.getWritableDatabase().rawQuery(sql, selectionArgs);
    }

    public int update2(ContentValues values, String where, String[] selectionArgs) {
        if (helper == null) {
            return 0;
        }
        return helper.getWritableDatabase().update(tableName, values, where, selectionArgs);
    }

    public long count() {

        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM " + tableName);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public long countWhere(String selection, String[] selectionArgs) {

        SQLiteDatabase db = helper.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, tableName, selection, selectionArgs);
    }

    public void execSql(String sql) {
        helper.getWritableDatabase().execSQL(sql);
    }

}
