/*
 * Turns incoming Firebase data messages into notifications and passes refreshed tokens on for
 * registration. Subclasses supply the NotificationHelper. When it is null, messages are dropped,
 * and onNewToken still calls FirebaseHelper, which then only logs. onMessageReceived copies each
 * data pair into a Bundle as strings and hands it, with the application context, to
 * generateNotification.
 */
package com.syriza.cmp.firebase;

import android.os.Bundle;

import com.syriza.cmp.library.QLog;
import com.syriza.cmp.notification.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class MyFirebaseMessagingService extends FirebaseMessagingService {

    abstract protected NotificationHelper getNotificationHelper();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        QLog.d("MyFirebaseMessagingService", "onMessageReceived");

        NotificationHelper notificationHelper = getNotificationHelper();
        if (notificationHelper != null) {
            // Check if message contains a data payload.
            Map<String, String> dataPayloadMap = remoteMessage.getData();
            // A message with an empty data map produces no notification.
            if (dataPayloadMap.size() > 0) {
                Set<Map.Entry<String, String>> entrySet = dataPayloadMap.entrySet();
                Bundle bundle = new Bundle();
                Iterator<Map.Entry<String, String>> iter = entrySet.iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    bundle.putString(entry.getKey(), entry.getValue());
                    // Every key and value is logged as it is copied.
                    QLog.d("MyFirebaseMessagingService", "onMessageReceived: key:" + entry.getKey() + " value: " + entry.getValue());
                }
                
                notificationHelper.generateNotification(this.getApplicationContext(),
                        bundle);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        QLog.d("MyFirebaseMessagingService", "onNewToken token: " + token);

        // The helper may be null here; FirebaseHelper then only logs the token.
        FirebaseHelper.sendRegistrationToServer(this.getApplicationContext(), token, getNotificationHelper());

    }
}
