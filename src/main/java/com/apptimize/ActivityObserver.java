package com.apptimize;

import android.app.Activity;

/**
 * Hands each activity that is created to the lifecycle hook, which hooks the methods of
 * its class (setup hooks only the activity it starts from).
 */
public class ActivityObserver implements LifecycleListener {
    private final ActivityHook hook;

    public ActivityObserver(ActivityHook hook, ExecutionContext core, DeviceEnvironment environment) {
        this.hook = hook;
        hook.addListener(this);
    }

    @Override
    public void onCreated(Activity activity) {
        hook.hookActivity(activity);
    }

    @Override
    public void onStarted(Activity activity) {
    }

    @Override
    public void onResumed(Activity activity) {
    }

    @Override
    public void onPaused(Activity activity) {
    }

    @Override
    public void onStopped(Activity activity) {
    }

    @Override
    public void onSaveInstanceState(Activity activity) {
    }

    @Override
    public void onDestroyed(Activity activity) {
    }
}
