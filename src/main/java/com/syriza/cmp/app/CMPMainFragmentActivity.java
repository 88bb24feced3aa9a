/*
 * Base fragment activity that reports app-level usage events. It starts uncaught-error tracking,
 * records an app-open event on a fresh launch, records foreground and background moves of the
 * whole process, and closes tracking for the current user when destroyed. It returns false from
 * isNetworkAlertEnable.
 */
package com.syriza.cmp.app;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.AppTrackerHelper;

public class CMPMainFragmentActivity extends CMPNetworkAlertFragmentActivity implements LifecycleObserver {
    /**
     * True only while addObserver runs, which lets onStartLifecycle drop the catch-up event.
     */
    private boolean mAddingObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTrackerHelper.startTrackUncaughtError(getApplicationContext());
        // A null state marks a fresh creation, so recreating after rotation or restore does not
        // record another open event.
        if (savedInstanceState == null) {
            AppSharedSystemPreference sp = new AppSharedSystemPreference(this);
            String user = sp.getCurrentUser();
            String tracker = sp.getDeviceToken();
            AppTrackerHelper.recordOpenAppEvent(this, user, tracker);
        }
        // Observes the whole app's start and stop, not this activity's. A new observer is caught
        // up at once; an ON_START from that catch-up is not recorded.
        mAddingObserver = true;
        // Each live instance registers its own observer, so two instances alive at once record
        // every foreground move twice.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        mAddingObserver = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppTrackerHelper.closeAndRelease(this, new AppSharedSystemPreference(this).getCurrentUser());
        // The process lifecycle outlives this activity, so the observer is removed here to stop
        // events reaching a destroyed instance.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStartLifecycle(){
        if (mAddingObserver) {
            return;
        }
        onMoveToForeground();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStopLifecycle(){
        onMoveToBackground();
    }

    public void onMoveToForeground() {
        AppSharedSystemPreference sp = new AppSharedSystemPreference(this);
        String user = sp.getCurrentUser();
        AppTrackerHelper.recordAppGoToForegroundEvent(getApplicationContext(), user);
    }

    public void onMoveToBackground() {
        AppSharedSystemPreference sp = new AppSharedSystemPreference(this);
        String user = sp.getCurrentUser();
        AppTrackerHelper.recordAppGoToBackgroundEvent(this, user);
    }

    @Override
    protected boolean isNetworkAlertEnable() {
        // Returns false to the parent's check, so this activity and its subclasses opt out of its
        // network alert.
        return false;
    }
}
