/*
 * Owns the single SQLite database, at version 1, that holds the openapplog, historylog and
 * errorlog tables, and every SqliteTable obtains it through getInstance. The instance is created
 * lazily and kept in a static field until closeDatabase releases it; the next getInstance then
 * builds a new helper. The table classes read cursors by column position, so reordering the
 * columns in these CREATE TABLE statements would shift those reads.
 */
package app.openlog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.logging.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "apptracker.db", null, 1);
    }

    public static DatabaseHelper getInstance(Context context) {

        if (instance == null) {
            // Keeping the application context stops the static instance from holding on to an
            // activity.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS openapplog (_id INTEGER PRIMARY KEY,createdate TEXT,sendstate TEXT,uuid TEXT,campuserid TEXT,appname TEXT,appplatform TEXT,appversion TEXT,appbuildversion TEXT,apposversion TEXT,phonebrand TEXT,phonemodel TEXT,devicetoken TEXT,longitude TEXT,latitude TEXT )");
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS historylog (_id INTEGER PRIMARY KEY,createdate TEXT,sendstate TEXT,uuid TEXT,campuserid TEXT,appname TEXT,appplatform TEXT,event1 TEXT,event2 TEXT,event3 TEXT,event4 TEXT,event5 TEXT,action1 TEXT,action2 TEXT,action3 TEXT,action4 TEXT,action5 TEXT,tag1 TEXT,tag2 TEXT,tag3 TEXT,tag4 TEXT,tag5 TEXT,otherdata TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS errorlog (_id INTEGER PRIMARY KEY,createdate TEXT,sendstate TEXT,uuid TEXT," +
                "campuserid TEXT,errortype TEXT,logmessage TEXT,appname TEXT,appplatform TEXT," +
                "appversion TEXT,appbuildversion TEXT,apposversion TEXT,phonebrand TEXT,phonemodel TEXT,longitude TEXT,latitude TEXT )");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Logger.logDebug("DataBaseHelper", oldVersion + ":" + newVersion);

        if (newVersion > oldVersion) {
            db.beginTransaction();
            db.endTransaction();
        } else {

            // A downgrade arrives here through onDowngrade, because newVersion is then the lower
            // value. The IF NOT EXISTS clauses leave existing tables and rows in place.
            onCreate(db);
        }
    }

    public static void closeDatabase() {

        if (instance != null) {
            instance.close();
            // Clearing the field lets getInstance build a new helper, but table objects
            // constructed earlier still hold this one.
            instance = null;

            Logger.logDebug("DataBaseHelper", "closeDataBase");
        }
    }

}
