/*
 * Casts the hooked call's target to Activity and passes it to dispatchStarted; the call's
 * arguments and return value are not used.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Dispatches the start of an activity.
 */
class OnStartHook implements PayloadLoader.Hook {
    final ActivityLifecycleHooks hooks;

    OnStartHook(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        hooks.dispatchStarted((Activity) target);
    }
}
