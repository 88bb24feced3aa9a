/*
 * Builds the DataBaseHelper subclass that getInstance keeps as its single instance.
 */
package com.syriza.cmp.database;

import android.content.Context;

public interface DataBaseHelperFactory {
    DataBaseHelper createDataBaseHelper(Context context);
}
