/*
 * Checks Android runtime permissions for an Activity or a Fragment and, when one is missing,
 * starts a request for it. Each public check returns true only when every permission it covers is
 * already granted. It returns false once it has started a request, and the caller then waits for
 * the result callback. The path taken depends on the app's target SDK, not the device's OS
 * version. At target 23 or higher it asks the system with ContextCompat and requestPermissions.
 * Below that it uses PermissionChecker and calls the host's onRequestPermissionsResult directly,
 * before returning, so one result handler covers both paths. The static onRequestPermissionsResult
 * then turns a result array into a single all-granted flag.
 */
package com.syriza.cmp.library;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

public class PermissionHelper
{
	/**
	 * Base request codes, one per permission group. Overloads that take a requestCode add it to
	 * the base, and the sum is what reaches the result callback. Callers must keep offsets small
	 * enough not to run into another base: location 190 + 20 gives 210, which is the camera code.
	 */
	public static final int REQUEST_CODE_PERMISSIONS_CALL_PHONE = 180;
	public static final int REQUEST_CODE_PERMISSIONS_CALL_READ_PHONE = 230;
    public static final int REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE = 160;
    public static final int REQUEST_CODE_PERMISSIONS_READ_EXTERNAL_STORAGE = 170;
    public static final int REQUEST_CODE_PERMISSIONS_LOCATION = 190;
    public static final int REQUEST_CODE_PERMISSIONS_RECORD_AUDIO = 200;
    public static final int REQUEST_CODE_PERMISSIONS_CAMERA = 210;
    public static final int REQUEST_CODE_PERMISSIONS_GET_ACCOUNT = 220;


    /**
     * Fragment variant that uses the plain location code 190, so the fragment's result handler
     * should compare against REQUEST_CODE_PERMISSIONS_LOCATION.
     */
    public static boolean checkRequestPermission_Location(Context context, Fragment fragment)
	{
		return _checkRequestPermission_Location(context, fragment, REQUEST_CODE_PERMISSIONS_LOCATION);
	}

	/**
	 * The code passed in is an offset, not the final code. An offset of 3 sends 193 to the
	 * fragment's onRequestPermissionsResult.
	 */
	public static boolean checkRequestPermission_Location(Context context, Fragment fragment, int requestCode)
	{
		return _checkRequestPermission_Location(context, fragment,
				REQUEST_CODE_PERMISSIONS_LOCATION + requestCode);
	}

	/**
	 * Both fine and coarse location are needed for a true result. Only the permissions still
	 * missing are requested, but a pre-23 result always names both.
	 */
	private static boolean _checkRequestPermission_Location(Context context, Fragment fragment, int requestCode)
	{
		if (isTargetSDKVersion23Up(context)) {
			String[] permissions = checkSelfPermissionLocation(context);
			// A null array means both permissions are already granted, so control falls through to
			// return true.
			if (permissions != null) {
				// The request runs asynchronously, and its outcome arrives later in the fragment's
				// onRequestPermissionsResult. False here means the answer is pending, not that it
				// was refused.
				fragment.requestPermissions(permissions, requestCode);
				return false;
			}
		} else {
			// PermissionChecker also takes app-op state into account, so a permission the user
			// turned off in system settings reads as not granted even below target 23.
			boolean finePermission = _checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
			boolean coarsePermission = _checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
			if (!(finePermission && coarsePermission)) {
				// No dialog can be shown on this path, so a result is delivered synchronously with
				// the same request code. The grant array follows the order of the names: fine
				// first, then coarse. Each entry reflects its own check, so one entry may read
				// GRANTED.
				fragment.onRequestPermissionsResult(requestCode,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
						new int[]{finePermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED,
								coarsePermission ? PackageManager.PERMISSION_GRANTED :
										PackageManager.PERMISSION_DENIED});
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns just the location permissions that are not yet granted, or null when none are
	 * missing. For example, if fine is missing and coarse is granted, the result is an array
	 * holding only ACCESS_FINE_LOCATION.
	 */
	private static String[] checkSelfPermissionLocation(Context context)
	{
		boolean needCheckFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED;

		boolean needCheckCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED;

		if (needCheckFine && needCheckCoarse)
			return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

		if (needCheckFine)
			return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

		if (needCheckCoarse)
			return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};

		return null;
	}

	/**
	 * Fragment variant that uses the fixed code 230 and covers CALL_PHONE together with
	 * READ_PHONE_STATE.
	 */
	public static boolean checkRequestPermission_CallReadPhone(Context context, Fragment fragment){
	    return _checkRequestPermission_CallReadPhone(context, fragment, REQUEST_CODE_PERMISSIONS_CALL_READ_PHONE);
    }

    /**
     * Same flow as the location check, applied to CALL_PHONE and READ_PHONE_STATE. A true result
     * needs both permissions.
     */
    private static boolean _checkRequestPermission_CallReadPhone(Context context, Fragment fragment, int requestCode){
        if (isTargetSDKVersion23Up(context)) {
            String[] permissions = checkSelfPermissionCallReadPhone(context);
            if (permissions != null) {
                fragment.requestPermissions(permissions, requestCode);
                return false;
            }
        }
        else {
            boolean callPermission = _checkPermission(context, Manifest.permission.CALL_PHONE);
            boolean readPhonePermission = _checkPermission(context, Manifest.permission.READ_PHONE_STATE);
            if (!(callPermission && readPhonePermission)) {
                // The synthetic result lists CALL_PHONE first and READ_PHONE_STATE second, and
                // each carries its own grant state.
                fragment.onRequestPermissionsResult(requestCode,
                        new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE},
                        new int[]{callPermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED,
                                readPhonePermission ? PackageManager.PERMISSION_GRANTED :
                                        PackageManager.PERMISSION_DENIED});
                return false;
            }
        }
        return true;
    }

    /**
     * Works like checkSelfPermissionLocation. needCheckFine tracks CALL_PHONE and needCheckCoarse
     * tracks READ_PHONE_STATE, and the method returns only the missing ones, or null when both are
     * granted.
     */
    private static String[] checkSelfPermissionCallReadPhone(Context context)
	{
		boolean needCheckFine = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED;

		boolean needCheckCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED;

		if (needCheckFine && needCheckCoarse)
			return new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};

		if (needCheckFine)
			return new String[]{Manifest.permission.CALL_PHONE};

		if (needCheckCoarse)
			return new String[]{Manifest.permission.READ_PHONE_STATE};

		return null;
	}

    /**
     * Requests WRITE_EXTERNAL_STORAGE with code 160 through the shared single-permission path. The
     * CallPhone, RecordAudio and Camera overloads below follow the same base-plus-offset pattern.
     */
    public static boolean checkRequestPermission_ExternalStorage(Context context, Fragment fragment)
    {
        return checkRequestPermission(context, fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE);
    }

    public static boolean checkRequestPermission_ExternalStorage(Context context, Fragment fragment, int requestCode)
    {
        return checkRequestPermission(context, fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE + requestCode);
    }

    public static boolean checkRequestPermission_ReadExternalStorage(Context context, Fragment fragment)
    {
        return checkRequestPermission(context, fragment, Manifest.permission.READ_EXTERNAL_STORAGE,
                REQUEST_CODE_PERMISSIONS_READ_EXTERNAL_STORAGE);
    }

    public static boolean checkRequestPermission_ReadExternalStorage(Context context, Fragment fragment, int requestCode)
    {
        return checkRequestPermission(context, fragment, Manifest.permission.READ_EXTERNAL_STORAGE,
                REQUEST_CODE_PERMISSIONS_READ_EXTERNAL_STORAGE + requestCode);
    }

    public static boolean checkRequestPermission_CallPhone(Context context, Fragment fragment)
    {
        return checkRequestPermission(context, fragment, Manifest.permission.CALL_PHONE,
                REQUEST_CODE_PERMISSIONS_CALL_PHONE);
    }

    public static boolean checkRequestPermission_CallPhone(Context context, Fragment fragment, int requestCode)
    {
        return checkRequestPermission(context, fragment, Manifest.permission.CALL_PHONE,
                REQUEST_CODE_PERMISSIONS_CALL_PHONE + requestCode);
    }

    public static boolean checkRequestPermission_RecordAudio(Context context, Fragment fragment)
    {
        return checkRequestPermission(context, fragment, Manifest.permission.RECORD_AUDIO,
                REQUEST_CODE_PERMISSIONS_RECORD_AUDIO);
    }

    public static boolean checkRequestPermission_RecordAudio(Context context, Fragment fragment, int requestCode)
    {
        return checkRequestPermission(context, fragment, Manifest.permission.RECORD_AUDIO,
                REQUEST_CODE_PERMISSIONS_RECORD_AUDIO + requestCode);
    }

    public static boolean checkRequestPermission_Camera(Context context, Fragment fragment)
    {
        return checkRequestPermission(context, fragment, Manifest.permission.CAMERA,
                REQUEST_CODE_PERMISSIONS_CAMERA);
    }

    public static boolean checkRequestPermission_Camera(Context context, Fragment fragment, int requestCode)
    {
        return checkRequestPermission(context, fragment, Manifest.permission.CAMERA,
                REQUEST_CODE_PERMISSIONS_CAMERA + requestCode);
    }

    /**
     * Shared single-permission check for fragments. It returns true when the permission is
     * granted; otherwise it requests the permission or reports the result and returns false.
     */
    private static boolean checkRequestPermission(Context context, Fragment fragment, String permission, int requestCode)
    {
        if (isTargetSDKVersion23Up(context)) {

            boolean externalPermission =
                    ContextCompat.checkSelfPermission(context, permission) ==
                            PackageManager.PERMISSION_GRANTED;
            if (!externalPermission) {
                // The request goes through the fragment, so the result comes back to the
                // fragment's own onRequestPermissionsResult rather than only the activity's.
                fragment.requestPermissions(new String[]{permission},
                        requestCode);
                return false;
            }
        } else {
            boolean writePermission = _checkPermission(context, permission);
            if (!writePermission) {
                // This branch runs only after the check has failed, so the single reported result
                // is always PERMISSION_DENIED.
                fragment.onRequestPermissionsResult(requestCode, new String[]{permission},
                        new int[]{PackageManager.PERMISSION_DENIED});
                return false;
            }
        }
        return true;
    }

    /**
     * The Activity overloads mirror the Fragment ones. The differences are that requests go
     * through ActivityCompat.requestPermissions and that synthetic results are delivered to the
     * activity.
     */
    public static boolean checkRequestPermission_Location(Activity activity)
	{
		return _checkRequestPermission_Location(activity, REQUEST_CODE_PERMISSIONS_LOCATION);
	}

	public static boolean checkRequestPermission_Location(Activity activity, int requestCode)
	{
		return _checkRequestPermission_Location(activity, REQUEST_CODE_PERMISSIONS_LOCATION + requestCode);
	}

	private static boolean _checkRequestPermission_Location(Activity activity, int requestCode)
	{
		if (isTargetSDKVersion23Up(activity)) {
			String[] permissions = checkSelfPermissionLocation(activity);
			if (permissions != null) {
				// The outcome arrives asynchronously in the activity's onRequestPermissionsResult,
				// carrying the same requestCode.
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
				return false;
			}
		} else {
			boolean finePermission = _checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
			boolean coarsePermission = _checkPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
			if (!(finePermission && coarsePermission)) {
				// The activity's own onRequestPermissionsResult is called directly, so any
				// handling there runs before this method returns false.
				activity.onRequestPermissionsResult(requestCode,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
						new int[]{finePermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED,
								coarsePermission ? PackageManager.PERMISSION_GRANTED :
										PackageManager.PERMISSION_DENIED});
				return false;
			}
		}
		return true;
	}

	public static boolean checkRequestPermission_CallReadPhone(Activity activity)
	{
		return _checkRequestPermission_CallReadPhone(activity, REQUEST_CODE_PERMISSIONS_CALL_READ_PHONE);
	}

	private static boolean _checkRequestPermission_CallReadPhone(Activity activity, int requestCode)
	{
		if (isTargetSDKVersion23Up(activity)) {
			String[] permissions = checkSelfPermissionCallReadPhone(activity);
			if (permissions != null) {
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
				return false;
			}
		} else {
			boolean directCallPermission = _checkPermission(activity, Manifest.permission.CALL_PHONE);
			boolean readPhonePermission = _checkPermission(activity, Manifest.permission.READ_PHONE_STATE);
			if (!(directCallPermission && readPhonePermission)) {
				// The grant entries are built in the same order as the names: CALL_PHONE, then
				// READ_PHONE_STATE.
				activity.onRequestPermissionsResult(requestCode,
						new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE},
						new int[]{directCallPermission ? PackageManager.PERMISSION_GRANTED :
								PackageManager.PERMISSION_DENIED,
								readPhonePermission ? PackageManager.PERMISSION_GRANTED :
										PackageManager.PERMISSION_DENIED});
				return false;
			}
		}
		return true;
	}

    public static boolean checkRequestPermission_ExternalStorage(Activity activity)
    {
        return checkRequestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE);
    }

    public static boolean checkRequestPermission_ExternalStorage(Activity activity, int requestCode)
    {
        return checkRequestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE + requestCode);
    }

    public static boolean checkRequestPermission_ReadExternalStorage(Activity activity)
    {
        return checkRequestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE,
                REQUEST_CODE_PERMISSIONS_READ_EXTERNAL_STORAGE);
    }

    public static boolean checkRequestPermission_ReadExternalStorage(Activity activity, int requestCode)
    {
        return checkRequestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE,
                REQUEST_CODE_PERMISSIONS_READ_EXTERNAL_STORAGE + requestCode);
    }

    public static boolean checkRequestPermission_CallPhone(Activity activity)
    {
        return checkRequestPermission(activity, Manifest.permission.CALL_PHONE,
                REQUEST_CODE_PERMISSIONS_CALL_PHONE);
    }

    public static boolean checkRequestPermission_CallPhone(Activity activity, int requestCode)
    {
        return checkRequestPermission(activity, Manifest.permission.CALL_PHONE,
                REQUEST_CODE_PERMISSIONS_CALL_PHONE + requestCode);
    }

    public static boolean checkRequestPermission_RecordAudio(Activity activity)
    {
        return checkRequestPermission(activity, Manifest.permission.RECORD_AUDIO,
                REQUEST_CODE_PERMISSIONS_RECORD_AUDIO);
    }

    public static boolean checkRequestPermission_RecordAudio(Activity activity, int requestCode)
    {
        return checkRequestPermission(activity, Manifest.permission.RECORD_AUDIO,
                REQUEST_CODE_PERMISSIONS_RECORD_AUDIO + requestCode);
    }

    public static boolean checkRequestPermission_Camera(Activity activity)
    {
        return checkRequestPermission(activity, Manifest.permission.CAMERA,
                REQUEST_CODE_PERMISSIONS_CAMERA);
    }

    public static boolean checkRequestPermission_Camera(Activity activity, int requestCode)
    {
        return checkRequestPermission(activity, Manifest.permission.CAMERA,
                REQUEST_CODE_PERMISSIONS_CAMERA + requestCode);
    }

    /**
     * Checks GET_ACCOUNTS with base code 220. Among the check-and-request methods, this permission
     * is offered only for an Activity.
     */
    public static boolean checkRequestPermission_GetAccount(Activity activity)
    {
        return checkRequestPermission(activity, Manifest.permission.GET_ACCOUNTS,
                REQUEST_CODE_PERMISSIONS_GET_ACCOUNT);
    }

    public static boolean checkRequestPermission_GetAccount(Activity activity, int requestCode)
    {
        return checkRequestPermission(activity, Manifest.permission.GET_ACCOUNTS,
                REQUEST_CODE_PERMISSIONS_GET_ACCOUNT + requestCode);
    }

    /**
     * Activity counterpart of the shared single-permission path. On the pre-23 branch the only
     * value it reports is PERMISSION_DENIED.
     */
    private static boolean checkRequestPermission(Activity activity, String permission, int requestCode)
    {
        if (isTargetSDKVersion23Up(activity)) {

            boolean externalPermission =
                    ContextCompat.checkSelfPermission(activity, permission) ==
                            PackageManager.PERMISSION_GRANTED;
            if (!externalPermission) {
                ActivityCompat.requestPermissions(activity, new String[]{permission},
                        requestCode);
                return false;
            }
        } else {
            boolean writePermission = _checkPermission(activity, permission);
            if (!writePermission) {
                activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                        new int[]{PackageManager.PERMISSION_DENIED});
                return false;
            }
        }
        return true;
    }

	/**
	 * Turns a permission result into one flag. It is true only if the array is non-empty and every
	 * entry is PERMISSION_GRANTED. The requestCode and permission names are not examined.
	 */
	public static boolean onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		boolean result = false;
		// An empty grant array, which the system can deliver when a request is interrupted, leaves
		// the result false.
		if (grantResults.length > 0) {
			result = true;
			// The AND accumulates across entries: with GRANTED followed by DENIED the result goes
			// true, then false, and stays false.
			for (int r : grantResults)
				result &= (r == android.content.pm.PackageManager.PERMISSION_GRANTED);
		}
		return result;
	}

	/**
	 * Checks location without requesting anything, and needs both fine and coarse to be granted.
	 */
	public static boolean checkPermission_Location(Context context)
	{
		return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				&& checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public static boolean checkPermission_ExternalStorage(Context context)
	{
		return checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean checkPermission_CallPhone(Context context)
	{
		return checkPermission(context, Manifest.permission.CALL_PHONE);
	}

    public static boolean checkPermission_RecordAudio(Context context)
    {
        return checkPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean checkPermission__Camera(Context context)
    {
        return checkPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean checkPermission_GetAccount(Context context)
    {
        return checkPermission(context, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Reads the grant state without triggering a request. It uses the same target-SDK split as the
     * request methods, so the answer matches what those methods would decide.
     */
    public static boolean checkPermission(Context context, String permission)
	{
		if (isTargetSDKVersion23Up(context))
			return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
		return _checkPermission(context, permission);
	}

	/**
	 * Returns true only for PERMISSION_GRANTED. Any of PermissionChecker's denied results,
	 * including an app-op denial, count as false.
	 */
	private static boolean _checkPermission(Context context, String permission)
	{
		return PermissionChecker.checkSelfPermission(context, permission) ==
				PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * check target sdk version is >= Build.VERSION_CODES.M
	 *
	 * @param context android context
	 * @return true if target sdk version is marshmallow or larger.
	 */
	private static boolean isTargetSDKVersion23Up(Context context)
	{
		// Starts as false, so a failed package lookup sends callers down the pre-23
		// PermissionChecker path.
		boolean isUp = false;
		try {
			// Reads the targetSdkVersion declared by this app's own package, not
			// Build.VERSION.SDK_INT. An app targeting 23 or higher takes the runtime-request path
			// whatever OS it runs on.
			int targetVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
			if (targetVersion >= Build.VERSION_CODES.M)
				isUp = true;
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup failure is only printed. The method then returns false rather than
			// throwing.
			e.printStackTrace();
		}
		return isUp;
	}
}
