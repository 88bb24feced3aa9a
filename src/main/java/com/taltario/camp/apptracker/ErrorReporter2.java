/*
 * Catches uncaught exceptions process-wide, turns each into a text report, and has AlarmManager
 * deliver it to ErrorReportService a few seconds later, then passes the exception on to the
 * handler that was in place before. install must run first: it stores the previous handler, the
 * application context and the user-id delegate, and without a context uncaughtException builds no
 * report. The report joins a timestamp, app and device details from getDeviceInfo (which also
 * appends storage sizes and getMemoryInfo), the stack trace, and up to five causes.
 */
package com.taltario.camp.apptracker;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.logging.Logger;

public class ErrorReporter2 implements Thread.UncaughtExceptionHandler {
    /**
     * Asked for the user id only at crash time; when it is null the report goes out without a
     * "UserId" extra.
     */
    private AppTracker.GetUserIdDelegate userIdDelegate;
    /**
     * Handler that was the default before install; uncaughtException restores it and forwards the
     * exception to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    static void install(Context context, AppTracker.GetUserIdDelegate userIdDelegate) {
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installing is skipped when an ErrorReporter2 is already the default, so a second install
        // call does not wrap one reporter in another and the first delegate stays.
        if(!(uncaughtExceptionHandler instanceof ErrorReporter2)) {
            ErrorReporter2 reporter = new ErrorReporter2();

            reporter.defaultHandler = uncaughtExceptionHandler;
            // The application context is kept rather than the caller's, so the handler does not
            // hold on to whatever component called install.
            reporter.context = context.getApplicationContext();
            reporter.userIdDelegate = userIdDelegate;
            Thread.setDefaultUncaughtExceptionHandler(reporter);
        }
    }

    /**
     * Describes device memory in megabytes and this process's memory in kilobytes as "label :
     * value" lines.
     */
    private String getMemoryInfo(Context context) {
        StringBuilder builder = new StringBuilder();

        ActivityManager activityManager =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Dividing by 1048576 (1024 × 1024) turns bytes into whole megabytes, truncating:
        // 3221225472 bytes gives 3072 MB and 1048575 bytes gives 0.
        long megAvailable = memoryInfo.availMem / 1048576L;
        long megTotal = memoryInfo.totalMem / 1048576L;

        builder.append("Total Memory : ").append(String.valueOf(megTotal)).append("MB").append("\n");
        builder.append("Available Memory : ").append(megAvailable).append("MB").append("\n");
        builder.append("Heap Size Limit : ").append(activityManager.getLargeMemoryClass()).append("MB").append("\n");
        // The array holds one entry per requested pid, so only index 0, this process, is read; the
        // check covers a null or empty result.
        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        if (memoryInfoArray != null && memoryInfoArray.length > 0) {
            Debug.MemoryInfo pidMemoryInfo = memoryInfoArray[0];
            builder.append("dalvikPrivateDirty  : ").append(pidMemoryInfo.dalvikPrivateDirty).append("KB").append("\n");
            builder.append("dalvikPss  : ").append(pidMemoryInfo.dalvikPss).append("KB").append("\n");
            builder.append("TotalPrivateDirty  : ").append(pidMemoryInfo.getTotalPrivateDirty()).append("KB").append("\n");
            builder.append("TotalPss  : ").append(pidMemoryInfo.getTotalPss()).append("KB").append("\n");
        }

        return builder.toString();
    }

    /**
     * Runs on the thread that threw, before the previous handler sees the exception.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // here we should log the stack trace and the initial configuration
        if(context != null) {
            Logger.logError("ErrorReporter", "uncaughtException", exception);
            StringBuilder builder = new StringBuilder();
            Date currentDate = new Date();

            // The timestamp uses Locale.US so its digits and separators stay the same whatever the
            // device locale.
            builder.append("Error Report collected on : ").append(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            .format(currentDate));
            builder.append("\n").append("Information :").append("\n");
            builder.append("==============").append("\n");
            builder.append(getDeviceInfo(context));

            builder.append("\n");

            builder.append("Stack : ").append("\n");
            builder.append("======= ").append("\n");
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            exception.printStackTrace(printWriter);
            builder.append(result.toString());

            printWriter.close();
            builder.append("\n");

            builder.append("Cause : ").append("\n");
            builder.append("======= ").append("\n");
            final StringWriter causeResult = new StringWriter();
            final PrintWriter printWriterCause = new PrintWriter(causeResult);
            // Each cause is printed with its own trace, following getCause links for at most
            // MAX_LOOP (5) levels; a chain A caused by B caused by C writes B then C, and a longer
            // chain stops after five.
            Throwable cause = exception.getCause();
            int loopCount = 0;
            int MAX_LOOP = 5;
            for(; cause != null && loopCount < MAX_LOOP; ++loopCount) {
                cause.printStackTrace(printWriterCause);
                printWriterCause.println();
                cause = cause.getCause();
            }
            builder.append(causeResult.toString());

            printWriterCause.close();

            builder.append("**** End of current Report ***");
            // then we should send the error report

            Intent intent = new Intent(context, ErrorReportService.class);
            // ErrorReportService reads the report and user id back under these same "Report" and
            // "UserId" keys.
            intent.putExtra("Report", builder.toString());
            if(userIdDelegate != null) {
                intent.putExtra("UserId", userIdDelegate.getUserId());
            }
            // FLAG_ONE_SHOT lets the pending intent fire once, and FLAG_IMMUTABLE keeps its extras
            // from being changed by whoever fires it.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC with now + 3000 ms schedules the service start about three seconds later by
            // wall-clock time; the system holds the alarm, so delivery does not depend on this
            // thread going on.
            manager.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, pendingIntent);
        }

        // The previous handler is put back first, so a later uncaught exception goes straight to
        // it, and then it gets this exception so its usual handling still happens.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        defaultHandler.uncaughtException(thread, exception);
        defaultHandler = null;
    }

    /**
     * Collects app version, package and Build fields plus storage and memory figures as
     * newline-separated "Label : value" lines.
     */
    private String getDeviceInfo(Context context) {
        PackageManager manager = context.getPackageManager();
        String version = "";
        String buildNumber = "";
        String packageName = "";
        // If the package lookup fails, version, build number and package stay empty and the rest
        // of the report is still built.
        try {
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
            // The version code is added in brackets only when positive: "1.0" with code 12 gives
            // "1.0 (12)", while code 0 gives just "1.0".
            buildNumber = info.versionName
                    + (info.versionCode > 0 ? " (" + info.versionCode + ")" : "");
            packageName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String model = android.os.Build.MODEL;
        String androidVersion = android.os.Build.VERSION.RELEASE;
        String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);

        String board = Build.BOARD;
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String display = Build.DISPLAY;
        String finger = Build.FINGERPRINT;
        String host = Build.HOST;
        String id = Build.ID;
        String product = Build.PRODUCT;
        String tags = Build.TAGS;
        long time = Build.TIME;
        String type = Build.TYPE;
        String user = Build.USER;

        String version_str = "Version : " + version;
        String buildNumber_str = "Build Number : " + buildNumber;
        String packageName_str = "Package : " + packageName;
        String model_str = "Phone Model : " + model;
        String androidVersion_str = "Android Version : " + androidVersion;
        String sdkVersion_str = "Android SDK Version : " + sdkVersion;
        String board_str = "Board : " + board;
        String brand_str = "Brand : " + brand;
        String device_str = "Device : " + device;
        String display_str = "Display : " + display;
        String finger_str = "Finger Print : " + finger;
        String host_str = "Host : " + host;
        String id_str = "ID : " + id;
        String model_obj_str = "Model : " + model;
        String product_str = "Product : " + product;
        String tags_str = "Tags : " + tags;
        String time_str = "Time : " + time;
        String type_str = "Type : " + type;
        String user_str = "User : " + user;

        String totalInternalStorage_str = "Total Internal Storage : " + getTotalInternalStorage();
        String availableInternalStorage_str = "Available Internal Storage : " + getAvailableInternalStorage();

        String strMemoryInfo = getMemoryInfo(context);

        return version_str + "\n" + buildNumber_str + "\n" + packageName_str
                + "\n" + model_str + "\n" + androidVersion_str + "\n"
                + sdkVersion_str + "\n" + board_str + "\n" + brand_str + "\n"
                + device_str + "\n" + display_str + "\n" + finger_str + "\n"
                + host_str + "\n" + id_str + "\n" + model_obj_str + "\n"
                + product_str + "\n" + tags_str + "\n" + time_str + "\n"
                + type_str + "\n" + user_str + "\n" + totalInternalStorage_str + "\n" + availableInternalStorage_str + "\n"
                + strMemoryInfo;
    }

    /**
     * Total bytes on the data partition as block size times block count, e.g. 4096-byte blocks ×
     * 1000000 blocks gives 4096000000.
     */
    private long getTotalInternalStorage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getBlockSizeLong() * statFs.getBlockCountLong();
    }

    /**
     * Same partition, but counting only the blocks available to the app instead of all blocks.
     */
    private long getAvailableInternalStorage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
    }

}
