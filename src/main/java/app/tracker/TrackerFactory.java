/*
 * Builds the device and app description that a tracker reuses for all its log calls and wraps it
 * in a TrackerImpl. buildAppInfo reads the package name and versions, the Android release and API
 * level, the brand and model, and a per-install identifier kept in SharedPreferences.
 * resetUserInfo blanks the coordinate fields when a log call asks for it.
 */
package app.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.model.DeviceEventRecord;

public abstract class TrackerFactory {

    private static DeviceEventRecord buildAppInfo(Context context) {
        DeviceEventRecord record = new DeviceEventRecord();

        PackageManager packageManager = context.getPackageManager();

        String appName = "";
        String appPlatform = "";
        String appVersion = "";
        String appBuildVersion = "";
        String appSdkVersion = "";
        String appIntSdkVersion = "";
        String phoneBrand = "";
        String phoneModel = "";
        String UUID = "";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            appVersion = packageInfo.versionName;
            appBuildVersion = String.valueOf(packageInfo.versionCode);
            // If the package lookup fails, the name and both version fields stay "" rather than
            // null.
            appName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        appPlatform = "2";

        phoneModel = Build.MODEL;
        appSdkVersion = Build.VERSION.RELEASE;
        appIntSdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        phoneBrand = Build.BRAND;

        SharedPreferences prefs = context.getSharedPreferences("uuid", Context.MODE_PRIVATE);
        String retrievedUUID = prefs.getString("uuid", null);
        // The identifier is generated on the first call and committed synchronously, so later
        // trackers, even after a restart, read the same value until app data is cleared.
        if (retrievedUUID == null) {
            UUID = java.util.UUID.randomUUID().toString();

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("uuid", UUID);
            prefsEditor.commit();
        }
        else {
            UUID = retrievedUUID;
        }

        record.appName = appName;
        record.appPlatform = appPlatform;
        record.appVersion = appVersion;
        record.appBuildVersion = appBuildVersion;
        // Combines the release with the API level, for example "13" and 33 give "13(33)".
        record.appOsVersion = appSdkVersion + "(" + appIntSdkVersion + ")";
        record.phoneModel = phoneModel;
        record.phoneBrand = phoneBrand;
        record.uuid = UUID;

        return record;
    }

    public static Tracker2 createTracker(Context context) {
            // Each call builds a new record, so two trackers never share or change each other's
            // fields.
            return new TrackerImpl(buildAppInfo(context));
    }

    /**
     * Clears only latitude and longitude, to empty strings; every other field keeps its value.
     */
    public static void resetUserInfo(Context context, DeviceEventRecord record) {
        record.latitude = "";
        record.longitude = "";
    }
}
