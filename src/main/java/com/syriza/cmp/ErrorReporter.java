/*
 * Installs itself as the default uncaught-exception handler and keeps the handler it replaced. On
 * a crash it builds a text report from package, Build, storage and memory details and the stack
 * traces. An alarm opens ErrorReporterActivity with that report 3 seconds later. It then restores
 * the previous handler and passes the exception on to it. Init must run with an activity before a
 * crash, and onActivityDestroy drops that activity. sendDebugReport builds the same information
 * for a detached instance and posts it through API_ErrorLog, without touching the handler.
 */
package com.syriza.cmp;

import android.app.Activity;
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

import com.syriza.cmp.restapi.API_ErrorLog;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ErrorReporter implements Thread.UncaughtExceptionHandler
{
	/**
	 * The handler that was the default when Init installed this one; a crash restores it and
	 * forwards the exception to it.
	 */
	private Thread.UncaughtExceptionHandler PreviousHandler;
	/**
	 * Moved to the back on a crash; nulled by onActivityDestroy so a destroyed activity is not
	 * used.
	 */
	private Activity mActivity;
	/**
	 * The application context, used for the intent, system services and package lookup, since it
	 * outlives any activity.
	 */
	private Context mAppContext;
	private int mAPP_BUILD_TYPE;

	/**
	 * When a reporter is already installed, only its context, activity and build type are
	 * replaced, so repeated calls never chain the reporter to itself.
	 */
	public static void Init(Activity aActivity, int pAPP_BUILD_TYPE)
	{
		Thread.UncaughtExceptionHandler aHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (aHandler instanceof ErrorReporter)
		{
			ErrorReporter aReporter = (ErrorReporter) aHandler;
			aReporter.mAppContext = aActivity.getApplicationContext();
			aReporter.mActivity = aActivity;
			aReporter.mAPP_BUILD_TYPE = pAPP_BUILD_TYPE;
		}
		else
		{
			ErrorReporter aReporter = new ErrorReporter();
			aReporter.mAppContext = aActivity.getApplicationContext();
			aReporter.mActivity = aActivity;
			aReporter.mAPP_BUILD_TYPE = pAPP_BUILD_TYPE;
			aReporter.PreviousHandler = aHandler;
			Thread.setDefaultUncaughtExceptionHandler(aReporter);
		}
	}

	public static void onActivityDestroy(Activity aActivity)
	{
		Thread.UncaughtExceptionHandler aHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (aHandler instanceof ErrorReporter)
		{
			ErrorReporter aReporter = (ErrorReporter) aHandler;
			// Cleared only for the same activity, so destroying an older activity keeps a newer
			// one's reference.
			if (aReporter.mActivity == aActivity)
			{
				aReporter.mActivity = null;
			}
		}
	}

	public static void sendDebugReport(Activity aActivity, int pAPP_BUILD_TYPE, String pCurrentUser, String pCurrentMethod, String pDebugString)
	{
		// This instance is never installed as a handler; it only supplies CreateInformationString
		// with a context and build type.
		ErrorReporter aReporter = new ErrorReporter();
		aReporter.mAppContext = aActivity.getApplicationContext();
		aReporter.mActivity = aActivity;
		aReporter.mAPP_BUILD_TYPE = pAPP_BUILD_TYPE;

		Date CurDate = new Date();
		SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String format = aSimpleDateFormat.format(CurDate);
		String Report = "Debug Report collected on : " + format;
		Report = Report + "\n";
		Report = Report + "Informations :";
		Report = Report + "\n";
		Report = Report + "==============";
		Report = Report + "\n";

		Report = Report + "CurrentMethod :" + pCurrentMethod;
		Report = Report + "\n";

		// The debug string heads the information block.
		Report = Report + aReporter.CreateInformationString(pDebugString);

		Report = Report + "**** End of current Report ***";
		API_ErrorLog aAPI_ErrorLog = new API_ErrorLog(aActivity, pCurrentUser, "Debug Report from CMP", Report, false);
		aAPI_ErrorLog.post();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		Date CurDate = new Date();

		SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String format = aSimpleDateFormat.format(CurDate);

		String Report = "Error Report collected on : " + format;
		Report = Report + "\n";
		Report = Report + "Informations :";
		Report = Report + "\n";
		Report = Report + "==============";
		Report = Report + "\n";

		// Passing null omits the debug-string section.
		Report = Report + CreateInformationString(null);
		Report = Report + "\n";

		Report = Report + "Stack : \n";
		Report = Report + "======= \n";
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		Report = Report + result.toString();
		Report = Report + "\n";

		// Append the stack traces of the chained causes
		Report = Report + "Cause : \n";
		Report = Report + "======= \n";
		Throwable cause = e.getCause();
		while (cause != null)
		{
			((StringWriter) result).getBuffer().setLength(0);
			cause.printStackTrace(printWriter);
			Report = Report + result.toString();
			cause = cause.getCause();
		}
		printWriter.close();
		Report = Report + "**** End of current Report ***";

		// The activity may be null after onActivityDestroy, in which case nothing is moved back.
		if (mActivity != null)
		{// Send activity to back
			mActivity.moveTaskToBack(true);
		}

		Intent aNextActivity = new Intent(mAppContext, ErrorReporterActivity.class);
		// NEW_TASK is needed to start from an application context, and CLEAR_TASK makes the report
		// screen begin a fresh task.
		aNextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		aNextActivity.putExtra("Report", Report);

		// CANCEL_CURRENT drops any earlier pending intent with the same request code, so this
		// report's extra is the one delivered.
		PendingIntent restartIntent = PendingIntent.getActivity(mAppContext, 0, aNextActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Show the error report screen after 3 seconds
		AlarmManager manager = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device; the alarm fires 3000 ms from now.
		manager.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, restartIntent);

		// Restoring first means an exception raised while the previous handler runs does not come
		// back into this reporter.
		Thread.setDefaultUncaughtExceptionHandler(PreviousHandler);

		// Pass the error on to the original handler
		PreviousHandler.uncaughtException(t, e);
		PreviousHandler = null;
	}

	public String getMemoryInfoString()
	{
		final ActivityManager activityManager = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memInfo);

		// Dividing bytes by 1048576 gives MB, for example 3221225472 bytes gives 3072.
		long availableMegs = memInfo.availMem / 1048576L;
		long totalm = memInfo.totalMem / 1048576;

		String reTxt = "";
		reTxt = reTxt + "Total Memory : " + String.valueOf(totalm) + "MB";
		reTxt = reTxt + "\n";
		reTxt = reTxt + "Available Memory : " + availableMegs + "MB";
		reTxt = reTxt + "\n";

		reTxt = reTxt + "Heap Size Limit : " + activityManager.getLargeMemoryClass() + "MB";
		reTxt = reTxt + "\n";

		// Only this process's pid is asked for, so at most one entry is read.
		Debug.MemoryInfo[] aMemoryInfoArray = activityManager.getProcessMemoryInfo(new int[]
				{ android.os.Process.myPid() });
		if (aMemoryInfoArray != null && aMemoryInfoArray.length > 0)
		{
			Debug.MemoryInfo mMemoryInfo = aMemoryInfoArray[0];
			reTxt = reTxt + "dalvikPrivateDirty  : " + mMemoryInfo.dalvikPrivateDirty + "KB";
			reTxt = reTxt + "\n";
			reTxt = reTxt + "dalvikPss  : " + mMemoryInfo.dalvikPss + "KB";
			reTxt = reTxt + "\n";
			reTxt = reTxt + "TotalPrivateDirty  : " + mMemoryInfo.getTotalPrivateDirty() + "KB";
			reTxt = reTxt + "\n";
			reTxt = reTxt + "TotalPss  : " + mMemoryInfo.getTotalPss() + "KB";
			reTxt = reTxt + "\n";
		}
		return reTxt;
	}

	public long getAvailableInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		// Bytes, as available blocks times block size; 1000 blocks of 4096 bytes give 4096000.
		return availableBlocks * blockSize;
	}

	public long getTotalInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSizeLong();
		long totalBlocks = stat.getBlockCountLong();
		return totalBlocks * blockSize;
	}

	/**
	 * Builds one "label : value" line per item and needs mAppContext to be set first.
	 */
	private String CreateInformationString(String pDebugString)
	{
		final PackageManager packageManager = mAppContext.getPackageManager();
		String versionName = "", packageName = "", versionCode = "";
		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(mAppContext.getPackageName(), 0);
			versionName = packageInfo.versionName;
			// The code is added in parentheses only when positive, so name "1.2" with code 34
			// gives "1.2 (34)", and code 0 gives just "1.2".
			versionCode = packageInfo.versionCode > 0 ? " (" + packageInfo.versionCode + ")" : "";
			versionCode = packageInfo.versionName + versionCode;
			packageName = packageInfo.packageName;
		}
		catch (final PackageManager.NameNotFoundException ignore)
		{
		}

		// Holds Build.MODEL, so the "Phone Model" and "Model" lines show the same value.
		String manufacturer = android.os.Build.MODEL;
		String version = android.os.Build.VERSION.RELEASE;
		String sdk = String.valueOf(Build.VERSION.SDK_INT);
		String board = Build.BOARD;
		String brand = Build.BRAND;
		String device = Build.DEVICE;
		String display = Build.DISPLAY;
		String fp = Build.FINGERPRINT;
		String host = Build.HOST;
		String id = Build.ID;
		String model = Build.MODEL;
		String product = Build.PRODUCT;
		String tags = Build.TAGS;
		long time = Build.TIME;
		String type = Build.TYPE;
		String user = Build.USER;

		String Report = "";

		if (pDebugString != null)
		{
			Report = Report + "Debug String : " + pDebugString;
			Report = Report + "\n";
			Report = Report + "==============";
			Report = Report + "\n";
		}

		Report = Report + "APP_BUILD_TYPE : " + mAPP_BUILD_TYPE;
		Report = Report + "\n";
		Report = Report + "Version : " + versionName;
		Report = Report + "\n";
		Report = Report + "Build Number : " + versionCode;
		Report = Report + "\n";
		Report = Report + "Package : " + packageName;
		Report = Report + "\n";
		Report = Report + "Phone Model : " + manufacturer;
		Report = Report + "\n";
		Report = Report + "Android Version : " + version;
		Report = Report + "\n";
		Report = Report + "Android SDK Version : " + sdk;
		Report = Report + "\n";
		Report = Report + "Board : " + board;
		Report = Report + "\n";
		Report = Report + "Brand : " + brand;
		Report = Report + "\n";
		Report = Report + "Device : " + device;
		Report = Report + "\n";
		Report = Report + "Display : " + display;
		Report = Report + "\n";
		Report = Report + "Finger Print : " + fp;
		Report = Report + "\n";
		Report = Report + "Host : " + host;
		Report = Report + "\n";
		Report = Report + "ID : " + id;
		Report = Report + "\n";
		Report = Report + "Model : " + model;
		Report = Report + "\n";
		Report = Report + "Product : " + product;
		Report = Report + "\n";
		Report = Report + "Tags : " + tags;
		Report = Report + "\n";
		Report = Report + "Time : " + time;
		Report = Report + "\n";
		Report = Report + "Type : " + type;
		Report = Report + "\n";
		Report = Report + "User : " + user;
		Report = Report + "\n";

		// The storage figures are raw bytes, unlike the MB and KB memory figures.
		Report = Report + "Total Internal Storage : " + getTotalInternalMemorySize();
		Report = Report + "\n";
		Report = Report + "Available Internal Storage : " + getAvailableInternalMemorySize();
		Report = Report + "\n";

		Report = Report + getMemoryInfoString();
		return Report;
	}
}
