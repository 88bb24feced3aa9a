/*
 * Registers this device's Firebase Cloud Messaging token with the app server for the current user.
 * enableFirebaseMessaging either checks the token at once or only turns on auto-init.
 * checkInstanceIdTokenRegister fetches the token asynchronously. Both it and the package-private
 * entry used by the messaging service pass the current user, the stored old token and the new
 * token to the private sendRegistrationToServer. That method reads registration parameters from
 * the NotificationHelper, posts an API_RegisterDevice request, and stores the new token only when
 * the server reports success. Nothing is sent when the user is null or empty or the
 * NotificationHelper is null.
 */
package com.syriza.cmp.firebase;

import android.content.Context;

import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.AppTrackerHelper;
import com.syriza.cmp.library.QLog;
import com.syriza.cmp.notification.NotificationHelper;
import com.syriza.cmp.restapi.home.API_RegisterDevice;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseHelper {
    public static void enableFirebaseMessaging(final Context context, final NotificationHelper notificationHelper) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        // When auto-init was off, this call only enables it and makes no token check; registration
        // then waits for a later call or a token passed to onNewToken.
        if (firebaseMessaging.isAutoInitEnabled()) {
            checkInstanceIdTokenRegister(context, notificationHelper);
        } else {
            firebaseMessaging.setAutoInitEnabled(true);
        }

    }

    /**
     * The listener runs after this method returns, so the user and old token are read from the
     * captured preference object when the token arrives, not when the call is made.
     */
    public static void checkInstanceIdTokenRegister(final Context context, final NotificationHelper notificationHelper) {
        final AppSharedSystemPreference preference_system = new AppSharedSystemPreference(context);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed fetch is only logged; nothing retries it here.
                if (!task.isSuccessful()) {
                    QLog.w("FirebaseHelper", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                // A null token ends the callback without logging.
                if (token != null) {
                    String currentUser = preference_system.getCurrentUser();
                    String oldToken = preference_system.getDeviceToken();

                    // An empty user string is treated the same as null.
                    if ((currentUser != null && currentUser.length() > 0) && notificationHelper != null) {
                        sendRegistrationToServer(context, notificationHelper, currentUser, oldToken, token);
                    } else {
                        QLog.i("FirebaseHelper", "checkInstanceIdTokenRegister currentUser is empty, token: " + token);
                    }
                }

            }
        });
    }

    /**
     * Called from MyFirebaseMessagingService.onNewToken; it makes the same user and helper check
     * as the listener above, but at once on the caller's thread.
     */
    static void sendRegistrationToServer(Context context, final String refreshedToken, NotificationHelper notificationHelper) {
        AppSharedSystemPreference preference_system = new AppSharedSystemPreference(context);
        String currentUser = preference_system.getCurrentUser();
        String oldToken = preference_system.getDeviceToken();

        if ((currentUser != null && currentUser.length() > 0) && notificationHelper != null) {
            sendRegistrationToServer(context, notificationHelper, currentUser, oldToken, refreshedToken);
        } else {
            QLog.i("FirebaseHelper", "sendRegistrationToServer currentUser is empty, refreshedToken: " + refreshedToken);
        }
    }

    private static void sendRegistrationToServer(final Context context, NotificationHelper notificationHelper, final String currentUser, String oldToken, final String refreshedToken) {
        String appPlatform = notificationHelper.getRegisterAppPlatform();
        String serviceId = notificationHelper.getRegisterServiceId();
        String appName = notificationHelper.getRegisterAppName(context);
        String invalidTokenAppPlatforms = notificationHelper.getRegisterInvalidTokenAppPlatforms();
        QLog.i("FirebaseHelper", "registerToAppServer appPlatform: " + appPlatform);
        QLog.i("FirebaseHelper", "registerToAppServer serviceId: " + serviceId);
        QLog.i("FirebaseHelper", "registerToAppServer appName: " + appName);
        QLog.i("FirebaseHelper", "registerToAppServer invalidTokenAppPlatforms: " + invalidTokenAppPlatforms);
        QLog.i("FirebaseHelper", "registerToAppServer old deviceToken: " + oldToken);
        QLog.i("FirebaseHelper", "registerToAppServer new deviceToken: " + refreshedToken);

        API_RegisterDevice api = new API_RegisterDevice(context, appPlatform, serviceId, appName, currentUser, oldToken, refreshedToken, 1);
        // The stored device token is replaced only on success; after a failure the old token
        // stays, so the next registration sends the same old token again. The push event is
        // recorded in both cases, together with the success flag.
        api.setCallBack(new API_RegisterDevice.API_RegisterDeviceCallBack() {
            @Override
            public void handleResponse(Context context, boolean isSuccess) {
                AppSharedSystemPreference preference_system = new AppSharedSystemPreference(context);

                if (isSuccess) {
                    preference_system.setDeviceToken(refreshedToken);
                }

                AppTrackerHelper.recordPushEvent(context, currentUser, isSuccess, refreshedToken);
            }
        });
        // Both the callback and this value are set before post is called.
        api.setInvalidTokenAppPlatforms(invalidTokenAppPlatforms);
        api.post();
    }
}
