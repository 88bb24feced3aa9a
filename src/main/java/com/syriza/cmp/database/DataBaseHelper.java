/*
 * Keeps one process-wide SQLiteOpenHelper in a static field, created lazily through a
 * DataBaseHelperFactory from the application context and cleared by closeDataBase so that the next
 * getInstance builds a fresh one. The database file name is tied to the user: the current user
 * string from AppSharedSystemPreference, with the characters \ / : " * ? < > | replaced by
 * underscores, is appended either to the package name plus an underscore or to a given prefix.
 * Subclasses supply the schema through the SQLiteOpenHelper callbacks, and downgrades are routed
 * to onUpgrade.
 */
package com.syriza.cmp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.QLog;

public abstract class DataBaseHelper extends SQLiteOpenHelper {


    private static DataBaseHelper sInstance = null;

    /**
     * Once an instance exists, it is returned and the context and factory are ignored, so a
     * different factory has no effect until closeDataBase clears the field.
     */
    public static DataBaseHelper getInstance(Context context, DataBaseHelperFactory factory) {
        if (sInstance == null) {
        	// If context is Activity context, use ApplicationContext of Activity context
            sInstance = factory.createDataBaseHelper(context.getApplicationContext());
        }

        return sInstance;
    }
    
    public static boolean hasInstance() {
    	return sInstance != null;
    }

    /**
     * Returns null until getInstance has run or after closeDataBase; several DataBaseAccess
     * methods then return 0 or null.
     */
    public static DataBaseHelper getDataBaseHelper() {
        return sInstance;
    }

    /**
     * Opening a readable database makes SQLiteOpenHelper create or upgrade the file now rather
     * than on the first query.
     */
    public static void preCreateDataBase(Context context, DataBaseHelperFactory factory) {
    	DataBaseHelper dbHelper = getInstance(context.getApplicationContext(), factory);
    	dbHelper.getReadableDatabase();
    }
    
    /**
     * Clearing the field after closing lets getInstance build a new helper whose file name is
     * recomputed from the current user.
     */
    public static void closeDataBase() {
    	if (sInstance != null) {
    		sInstance.close();
    		sInstance = null;
    		QLog.v("DataBaseHelper", "closeDataBase");
    	}
    }
    
    /**
     * Closes and reopens, so the file name follows the user stored at this moment.
     */
    public static void perCreateDB(Context context, DataBaseHelperFactory factory) {
    	closeDataBase();
    	preCreateDataBase(context, factory);
    }

    public static void onMainActivityDestroy(Context context) {
        closeDataBase();
    }

    public DataBaseHelper(Context context, int databaseVersion) {
        super(context, determineDatabaseName(context), null, databaseVersion);
    }

    public DataBaseHelper(Context context, int databaseVersion, String databasePrefix) {
        super(context, determineDatabaseName(context, databasePrefix), null, databaseVersion);
    }

    /**
     * Downgrades run the same code as upgrades, so the subclass's onUpgrade must also handle
     * oldVersion greater than newVersion.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
	}

    private static String determineDatabaseName(Context context) {
        AppSharedSystemPreference preference_system = new AppSharedSystemPreference(context);
        String currentUser = preference_system.getCurrentUser();

        // Example: package "a.b" and user "x//y" give "a.b_x_y.db", because the "+" turns a run of
        // forbidden characters into one underscore; a null user gives "a.b_.db".
        return context.getPackageName() + "_" + ((currentUser == null) ? "" : currentUser.replaceAll("[\\\\/:\"*?<>|]+", "_")) + ".db";
    }

    private static String determineDatabaseName(Context context, String databasePrefix) {
        AppSharedSystemPreference preference_system = new AppSharedSystemPreference(context);
        String currentUser = preference_system.getCurrentUser();

        // No separator is added here: prefix "p" and user "u" give "pu.db".
        return databasePrefix + ((currentUser == null) ? "" : currentUser.replaceAll("[\\\\/:\"*?<>|]+", "_")) + ".db";
    }

	/**
	 * Closes the shared static instance before deleting this helper's file.
	 */
	public boolean deleteDataBase(Context context){
		closeDataBase();
		return context.deleteDatabase(this.getDatabaseName());
	}

	/**
	 * Tries each listed database file a second time if the first delete returns false; the shared
	 * helper is not closed here.
	 */
	public static void deleteAllDataBase(Context context){
		String[] dBs = context.databaseList();
		if(dBs.length > 0){
			for(String db : dBs){
				if(!context.deleteDatabase(db))
					context.deleteDatabase(db);
			}
		}
	}
}
