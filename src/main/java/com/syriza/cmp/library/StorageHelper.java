package com.syriza.cmp.library;

import android.os.Environment;

/**
 * The flags are static, but every public query refreshes them first, so each result reflects the
 * mount state at the time of the call.
 */
public class StorageHelper {
    private static boolean externalStorageAvailable = false;
    private static boolean externalStorageWritable = false;

    /**
     * A read-only mount counts as available but not writable. Any other state counts as neither.
     */
    private static void checkStorage() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWritable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need to know is we can neither read nor write
            externalStorageAvailable = externalStorageWritable = false;
        }
    }

    public boolean isExternalStorageAvailable() {
        checkStorage();

        return externalStorageAvailable;
    }

    public static boolean isExternalStorageWritable() {
        checkStorage();
        return externalStorageWritable;
    }

    /**
     * True only when the media is mounted read-write.
     */
    public static boolean isExternalStorageAvailableAndWritable() {
        checkStorage();
        if (externalStorageAvailable == false)
            return false;

        if (externalStorageWritable == false)
            return false;

        return true;
    }
}
