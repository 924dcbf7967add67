/*
 * Casts the hooked call's target to Activity and passes it to dispatchStopped; the call's
 * arguments and return value are not used.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Dispatches the stop of an activity.
 */
class OnStopHook implements PayloadLoader.Hook {
    final ActivityLifecycleHooks hooks;

    OnStopHook(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        hooks.dispatchStopped((Activity) target);
    }
}
