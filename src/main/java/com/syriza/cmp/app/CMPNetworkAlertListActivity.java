/*
 * Gives a list activity an alert panel that is shown while connectivity is lost and hidden once it
 * returns. The panel is attached during the first onStart, and a connectivity receiver is
 * registered in onStart and removed in onStop. Each broadcast is reduced to connected() or
 * disconnected(), which use mState to act only when the state really changes and then call the
 * overridable onConnected or onDisconnected hooks. Overriding isNetworkAlertEnable to return false
 * skips the panel and the receiver entirely.
 */
package com.syriza.cmp.app;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syriza.cmp.library.AlertPanel;

public class CMPNetworkAlertListActivity extends ListActivity {

    private AlertPanel mAlertPanel;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    private NetworkInfo.State mState;

    protected void showAlertPanel(int text) {
        if (mAlertPanel != null) {
            mAlertPanel.setText(text);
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
            // Creating and attaching only when the field is null keeps a single panel across
            // repeated starts.
            if (mAlertPanel == null) {
                mAlertPanel = new AlertPanel(this);
                mAlertPanel.addToActivityContentView(this);
            }
            // Starting from UNKNOWN, which matches neither branch below, forces the first
            // broadcast to update the panel.
            mState = NetworkInfo.State.UNKNOWN;
            registerNetworkChangeReceiver();
        }
    }

    @Override
    protected void onStop() {
        // Must match the decision made in onStart, or the receiver would be unregistered without
        // having been registered.
        if (isNetworkAlertEnable()) {
            unRegisterNetworkChangeReceiver();
        }
        super.onStop();
    }

    private void registerNetworkChangeReceiver() {
        if (mNetworkChangeReceiver == null) {
            mNetworkChangeReceiver = new NetworkChangeReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkChangeReceiver, intentFilter);
    }

    private void unRegisterNetworkChangeReceiver() {
        unregisterReceiver(mNetworkChangeReceiver);
    }

    private void connected() {
        // A second connected report with no disconnect in between changes nothing and does not
        // call the hook again.
        if (mState != NetworkInfo.State.CONNECTED) {
            mState = NetworkInfo.State.CONNECTED;
            mAlertPanel.hideAlertPanel();
            onConnected();
        }
    }

    private void disconnected() {
        if (mState != NetworkInfo.State.DISCONNECTED) {
            mState = NetworkInfo.State.DISCONNECTED;
            // No text is set here, so the panel keeps the text from its last showAlertPanel(int)
            // call.
            mAlertPanel.showAlertPanel();
            onDisconnected();
        }
    }

    protected boolean isNetworkAlertEnable() {
        return true;
    }

    protected void onConnected() {

    }

    protected void onDisconnected() {

    }

    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The extra defaults to false, so when it is absent the decision falls to the
                // active network; a null network or one that is not connected is treated as
                // offline.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnectivity) {
                    disconnected();
                } else {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        connected();
                    } else {
                        disconnected();
                    }
                }
            }
        }
    }
}
