package com.taltario.camp.qpay;

import com.syriza.cmp.firebase.MyFirebaseMessagingService;

/**
 * Receives the app's push messages and new push tokens.
 */
public class MessagingService extends MyFirebaseMessagingService {

    @Override
    protected com.syriza.cmp.notification.NotificationHelper getNotificationHelper() {
        return new NotificationHelper();
    }
}
