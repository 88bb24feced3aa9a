/*
 * Abstract base for push handling. Subclasses supply the platform and service id and implement
 * generateNotification, and generateDefaultNotification offers a ready path from a push Bundle to
 * a system notification. That path drops pushes meant for another user or without alert text. It
 * then copies selected keys into extras for the tap intent and builds through
 * createDefaultNotificationBuilder, which registers the default channel on Android O and later. It
 * posts the notification with an id taken from the message hash. isFromNotification lets the
 * opened activity recognise such intents.
 */
package com.syriza.cmp.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.syriza.cmp.R;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.QLog;

public abstract class NotificationHelper {
    /**
     * Every notification built by createDefaultNotificationBuilder uses this one channel.
     */
    private static final String CHANNEL_ID_DEFAULT = "channel_id_default";

    protected static final String PARA_ACCOUNTID = "accountID";
    protected static final String PARA_ALERT = "alert";
    protected static final String PARA_SOUND = "sound";
    protected static final String PARA_PUSHTYPE = "pushtype";
    protected static final String PARA_PRODUCTID = "productid";
    protected static final String PARA_SOLUTIONID = "solutionid";
    protected static final String PARA_APP_PARAMETER = "appparameter";
    protected static final String PARA_FROMNOTIFICATION = "fromNotification";

    /**
     * A channel is created only when none with this id exists, so later calls with other names or
     * settings leave the existing channel unchanged.
     */
    protected void createNotificationChannel(Context context, String channelId, String channelName, int importance, int lockscreenVisibility) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(lockscreenVisibility);
            nm.createNotificationChannel(channel);
        }
    }

    protected NotificationCompat.Builder createDefaultNotificationBuilder(Context context) {
        String cmpName = context.getString(R.string.app_name);

        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context, CHANNEL_ID_DEFAULT, cmpName, NotificationManager.IMPORTANCE_DEFAULT, Notification.VISIBILITY_PRIVATE);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_DEFAULT)
                .setContentTitle(cmpName)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        return builder;
    }

    public static boolean isFromNotification(Intent intent) {
        // Also true for an intent that carries the raw push extras, detected by the alert key,
        // even without the fromNotification flag.
        return (intent != null && (intent.getBooleanExtra(PARA_FROMNOTIFICATION, false) || intent.hasExtra(PARA_ALERT)));
    }

    public static void clearAllNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    public String getRegisterAppName(Context context) {
        return context.getPackageName();
    }

    /**
     * Overwrite the function if you have more invalid apps
     */
    public String getRegisterInvalidTokenAppPlatforms() {
        return null;
    }

    /**
     * to handle Notification push data
     */
    public void generateDefaultNotification(Context context, Bundle data, int requestCode, int notificationIconLarge, Class<?> notificationIntentCls) {
        QLog.d("NotificationHelper", "generateDefaultNotification data:" + data.toString());

        String currentUser = new AppSharedSystemPreference(context).getCurrentUser();
        String accountId = data.getString(PARA_ACCOUNTID);
        // Nothing is shown when no user is stored (empty string). Nothing is shown either when
        // accountID is present and differs from the current user, ignoring case: "User1" matches
        // "user1". A push without accountID reaches any logged-in user.
        if (currentUser.length() == 0 || (accountId != null && !currentUser.equalsIgnoreCase(accountId))) {
            //the notification is not for the user
            return;
        }

        String msg = data.getString(PARA_ALERT);
        if (msg == null) {
            QLog.i("NotificationHelper", "generateDefaultNotification message is null");
            return;
        }

        String pushType = data.getString(PARA_PUSHTYPE);

        // Only these keys reach the tapped activity, and the fromNotification flag makes
        // isFromNotification return true for it.
        Bundle extras = new Bundle();
        extras.putBoolean(PARA_FROMNOTIFICATION, true);
        extras.putString(PARA_PUSHTYPE, pushType);
        extras.putString(PARA_PRODUCTID, data.getString(PARA_PRODUCTID));
        extras.putString(PARA_SOLUTIONID, data.getString(PARA_SOLUTIONID));
        extras.putString(PARA_APP_PARAMETER, data.getString(PARA_APP_PARAMETER));

        String sound = data.getString(PARA_SOUND);

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = createDefaultNotificationBuilder(context);
        // A sound key that is present but empty limits defaults to lights, with no sound or
        // vibration. A missing or non-empty value gives DEFAULT_ALL. The value itself is not used
        // otherwise.
        if ((sound != null) && sound.isEmpty()) {
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        } else {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
        }
        mBuilder.setContentText(msg);
        mBuilder
                .setSmallIcon(notificationIconLarge)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        Intent resultIntent = new Intent(context, notificationIntentCls);
        resultIntent.putExtras(extras);
        // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target activity at the top
        // receives the intent through onNewIntent instead of a new instance being created.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the message hash, so identical alert texts share one PendingIntent
        // and FLAG_UPDATE_CURRENT swaps in the newest extras. Android 12 and later require the
        // mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, msg.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntent);

        // The id is the message hash too, so a repeated identical alert replaces the earlier
        // notification, while different texts stack.
        mNM.notify(msg.hashCode(), mBuilder.build());
    }

    public abstract String getRegisterAppPlatform();
    public abstract String getRegisterServiceId();

    /**
     * to handle Notification push data
     */
    public abstract void generateNotification(Context context, Bundle data);

    public void generateNotification(Context context, Intent intent) {
        generateNotification(context, intent.getExtras());
    }
}
