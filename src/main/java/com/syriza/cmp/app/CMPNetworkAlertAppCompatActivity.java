/*
 * Base AppCompat activity that shows an alert panel while the device has no network connection.
 * From onStart to onStop it listens for connectivity broadcasts and remembers the last state it
 * acted on. On each change it shows or hides the panel and calls the onConnected or onDisconnected
 * hook. Subclasses that return false from isNetworkAlertEnable get neither the panel nor the
 * receiver.
 */
package com.syriza.cmp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.syriza.cmp.library.AlertPanel;

public class CMPNetworkAlertAppCompatActivity extends AppCompatActivity {
    /**
     * Built on the first enabled onStart and reused afterwards; it stays null when alerts are
     * disabled.
     */
    private AlertPanel mAlertPanel;

    private NetworkChangeReceiver mNetworkChangeReceiver;
    /**
     * Last state acted on. It is reset to UNKNOWN on every onStart, so the first broadcast after
     * each start always updates the panel and fires a hook.
     */
    private NetworkInfo.State mState;

    protected void showAlertPanel(int res) {
        // Does nothing before the panel exists, which covers calls made before the first onStart
        // or with alerts disabled.
        if (mAlertPanel != null) {
            mAlertPanel.setText(res);
            mAlertPanel.showAlertPanel();
        }
    }

    protected void hideAlertPanel() {
        if (mAlertPanel != null) {
            mAlertPanel.hideAlertPanel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isNetworkAlertEnable()) {
            if (mAlertPanel == null) {
                mAlertPanel = new AlertPanel(this);
                mAlertPanel.addToActivityContentView(this);
            }
            mState = NetworkInfo.State.UNKNOWN;
            registerNetworkChangeReceiver();
        }
    }

    @Override
    protected void onStop() {
        // This must agree with onStart, since unregistering a receiver that was never registered
        // throws; isNetworkAlertEnable has to give the same answer both times.
        if (isNetworkAlertEnable()) {
            unRegisterNetworkChangeReceiver();
        }
        super.onStop();
    }

    private void registerNetworkChangeReceiver() {
        if (mNetworkChangeReceiver == null) {
            mNetworkChangeReceiver = new NetworkChangeReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkChangeReceiver, filter);
    }

    private void unRegisterNetworkChangeReceiver() {
        unregisterReceiver(mNetworkChangeReceiver);
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The no-connectivity flag means disconnected right away. Otherwise a missing or
                // unconnected active network also counts as disconnected, and only a connected one
                // counts as connected.
                boolean noConnective = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnective) {
                    disconnected();
                } else {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNW = connectivityManager.getActiveNetworkInfo();
                    if (activeNW != null && activeNW.isConnected()) {
                        connected();
                    } else {
                        disconnected();
                    }
                }
            }
        }

    }

    private void connected() {
        if (mState != NetworkInfo.State.CONNECTED) {
            mState = NetworkInfo.State.CONNECTED;
            // The panel is non-null here, because the receiver is registered only after onStart
            // has created it.
            mAlertPanel.hideAlertPanel();
            onConnected();
        }
    }

    private void disconnected() {
        if (mState != NetworkInfo.State.DISCONNECTED) {
            mState = NetworkInfo.State.DISCONNECTED;
            // Shows the panel with whatever text it already holds; showAlertPanel(int) is the
            // method that changes the text.
            mAlertPanel.showAlertPanel();
            onDisconnected();
        }
    }

    protected boolean isNetworkAlertEnable() {
        return true;
    }

    /**
     * Hooks run on the main thread, because the receiver is registered without a handler, and only
     * on a real state change.
     */
    protected void onConnected() {
    }

    protected void onDisconnected() {
    }
}
