/*
 * Tracks whether the app is in the foreground by writing a startup flag into route data kept per
 * company: ON_START sets it true and ON_STOP sets it false. Each event reads the company ID from
 * system preferences and opens that company's route data anew.
 */
package com.taltario.camp.qpay;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.syriza.cmp.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.library.AppSharedRouteData;

public class AppLifecycleListener implements LifecycleObserver {

    /**
     * Must be set before the first lifecycle event, since both handlers build their preference
     * objects from it.
     */
    public Context context;

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {

        String companyID = new AppSharedSystemPreference(context).getCompanyID();
        AppSharedRouteData sharedRouteData = new AppSharedRouteData(context, companyID);
        // Logs the flag's previous value before it is overwritten.
        Log.e(Exception.class.getSimpleName(),">>>>>>>>foreground<<<<<<<<<<<<<<<<<<<<<"+sharedRouteData.getStartup());
        sharedRouteData.setStartup(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        String companyID = new AppSharedSystemPreference(context).getCompanyID();
        AppSharedRouteData sharedRouteData = new AppSharedRouteData(context, companyID);
        sharedRouteData.setStartup(false);

        Log.e(Exception.class.getSimpleName(),">>>>>>appLifecycleListenerExit");
    }
}
