package com.taltario.camp.qpay;

import android.content.Context;
import android.os.Bundle;

import com.taltario.camp.qpay.view.MainActivity;

/**
 * The app's push handling: registers as the QPay service and shows each push as a notification
 * that opens the main screen.
 */
public class NotificationHelper extends com.syriza.cmp.notification.NotificationHelper {

    @Override
    public String getRegisterAppPlatform() {
        return new Configuration().getAppPlatform();
    }

    @Override
    public String getRegisterServiceId() {
        return "QPAY";
    }

    @Override
    public void generateNotification(Context context, Bundle data) {
        generateDefaultNotification(context, data, 0, R.mipmap.img_code_qpay, MainActivity.class);
    }
}
