/*
 * A broadcast receiver whose onReceive is empty, so every delivered broadcast is ignored.
 */
package com.taltario.camp.qpay.view.qpay_code_page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShortcutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
