package com.fenvabex.mfl.face;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Holds the most recent activity to be created, started or resumed; pause, stop and destroy leave
 * it unchanged, so it can still point at a stopped or destroyed activity.
 */
public class ClientActivityStateListener implements Application.ActivityLifecycleCallbacks {
    public Activity activity;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
