/*
 * Lets this app detect, launch, call through and wake a separate companion calling app identified
 * by one fixed package id. The install check and the user check read from that package and its
 * content provider. startCall and startApp send explicit intents to its launcher activity; when no
 * activity matches, they show a dialog whose OK button opens the store page for the package,
 * falling back to a web store address. A broadcast to a receiver inside the same package starts
 * that app's push service. No state is kept between calls; every intent is built anew.
 */
package com.syriza.cmp.freecall;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.syriza.cmp.R;
import com.syriza.cmp.library.CommonUtilities;

public class FreeCallHelper {

    /**
     * This one id drives the install check, the provider authority, both store addresses and every
     * explicit intent target, so changing it retargets all of them together.
     */
    private static final String APP_APPLICATION_ID = "com.syriza.cmp.freecall";

    private static String getQCallApplicationID() {
        return APP_APPLICATION_ID;
    }


    public static boolean isFreeCallInstalled(Context context){
        return CommonUtilities.isPackageInstalled(context, getQCallApplicationID());
    }

    /**
     * Reads the signed-in user from the companion app's content provider and compares it, ignoring
     * case, with UserId; for example "ab12" against "AB12" gives true. The result stays false when
     * the provider is absent, returns no rows, lacks the "user_id" column, or throws. Any
     * exception, including one from a null UserId, is swallowed, so false does not distinguish a
     * different user from an unanswered query.
     */
    public static boolean isFreeCallTheSameUser(Context context,String UserId)
    {
        Uri Uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getQCallApplicationID() + ".fileprovider")
                .encodedPath("userinfo/")
                .build();

        Cursor cursor = null;
        boolean isSameUser = false;

        try {
            cursor = context.getContentResolver().query(Uri, new String[]{"user_id"}, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int column_index = cursor.getColumnIndex("user_id");
                    if (column_index > -1) {
                        // Only the first row is read; any further rows are ignored.
                        cursor.moveToFirst();
                        String userId = cursor.getString(column_index);
                        isSameUser = UserId.equalsIgnoreCase(userId);
                    }
                }

                cursor.close();
                cursor = null;
            }

        }
        catch (Exception e){
        }

        return isSameUser;
    }

    /**
     * Used only when no installed app handles the market: scheme.
     */
    private static String getAppAPKDownloadURL(){
        return "https://play.google.com/store/apps/details?id=" + APP_APPLICATION_ID;
    }

    public static String getStoreAppURL(){
        return "market://details?id=" + getQCallApplicationID();
    }


    /**
     * Tries the market: URI first and switches to the https store page on
     * ActivityNotFoundException. A failure of that second start is not caught here and propagates
     * to the caller. NEW_TASK is set because the context may not be an activity.
     */
    private static void goToDownloadPage(Context context){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getStoreAppURL()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e){
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getAppAPKDownloadURL()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Refuses with a short toast and returns false when senderId or senderCompanyID is null or
     * empty. The other arguments go into extras unchecked. Returns true once the companion
     * launcher activity starts, and false when it cannot be found.
     */
    public static boolean startCall(final Context context, String senderId, String senderCompanyID, String senderChineseName, String senderEnglishName, String phoneNumber, String name, String friendCompanyID, String friendChineseName, String friendEnglishName, String dialtype) {

        if (senderId == null || senderId.length() == 0 || senderCompanyID == null || senderCompanyID.length() == 0) {
            Toast.makeText(context, R.string.freecall_fail_call, Toast.LENGTH_SHORT).show();
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_CALL);
        // Naming the component explicitly means only this activity in the companion package can
        // receive the call. If that package is absent, startActivity throws
        // ActivityNotFoundException, which leads to the install dialog below.
        intent.setClassName(getQCallApplicationID(), "org.linphone.LinphoneLauncherActivity");

        // The number is used as given; for example, "12345" becomes sip:12345.
        Uri uri = Uri.parse("sip:" + phoneNumber);
        intent.setData(uri);
        intent.putExtra("dialType", dialtype);
        intent.putExtra("chineseName", friendChineseName);
        intent.putExtra("englishName", friendEnglishName);
        // The "receiverId" extra is filled from the name parameter, not from phoneNumber.
        intent.putExtra("receiverId", name);
        intent.putExtra("receiverCompanyId", friendCompanyID);
        intent.putExtra("CAMPUserId", senderId);
        intent.putExtra("CAMPCompanyId", senderCompanyID);
        intent.putExtra("CAMPChineseName", senderChineseName);
        intent.putExtra("CAMPEnglishName", senderEnglishName);


        // NEW_TASK permits starting from a non-activity context. CLEAR_TOP clears activities above
        // an existing instance of the launcher in its task instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        try {
            context.startActivity(intent);
            return true;

        } catch (ActivityNotFoundException e) {
            // The dialog is shown and false is returned at once. Choosing OK later opens the store
            // page; Cancel only dismisses the dialog.
            new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.open_app_error)
                    .setMessage(R.string.message_install_freecall)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goToDownloadPage(context);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return false;
        }
    }

    /**
     * Opens the companion app's launcher with no call data. When it is missing, this shows the
     * same install dialog as startCall.
     */
    public static void startApp(final Context context) {
        Intent intent = new Intent();
        intent.setClassName(getQCallApplicationID(), "org.linphone.LinphoneLauncherActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.open_app_error)
                    .setMessage(R.string.message_install_freecall)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goToDownloadPage(context);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * The broadcast names one receiver class in the companion package, so only that receiver gets
     * it. Nothing reports back to the caller.
     */
    public static void startFreeCallBaiduPushService(Context context){
        //START BAIDU PUSH SERVICE THROUGH RECEIVER
        Intent intent = new Intent(getQCallApplicationID() + ".action.StartBaiduPushService");
        intent.setClassName(getQCallApplicationID(), "com.syriza.cmp.freecall.StartBaiduPushServiceReceiver");
        context.sendBroadcast(intent);
    }

}
