package com.taltario.camp.qpay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Watches the networks between startMonitoring (onStart) and stopMonitoring (onStop) of the login
 * and welcome screens, and tells the user when the last connected network is lost.
 */
public class NetworkMonitor {
    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private final ConnectivityManager.NetworkCallback mNetworkCallback;
    // The screens create the monitor only once ACCESS_NETWORK_STATE is granted, which can be after
    // onStart, so stopMonitoring may come without a startMonitoring before it.
    private boolean mIsMonitoring = false;

    public NetworkMonitor(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            /**
             * Runs on a system thread. Losing one network while another is still active says
             * nothing.
             */
            @Override
            public void onLost(Network network) {
                if (mConnectivityManager.getActiveNetwork() == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, R.string.error_message_no_network, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        };
    }

    public void startMonitoring() {
        if (mIsMonitoring) return;
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);
        mIsMonitoring = true;
    }

    public void stopMonitoring() {
        if (!mIsMonitoring) return;
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        mIsMonitoring = false;
    }
}
