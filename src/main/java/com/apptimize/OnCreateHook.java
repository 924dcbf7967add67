/*
 * Casts the hooked call's target to Activity and passes it to dispatchCreated; the call's
 * arguments and return value are not used.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Dispatches the creation of an activity.
 */
class OnCreateHook implements PayloadLoader.Hook {
    final ActivityLifecycleHooks hooks;

    OnCreateHook(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        hooks.dispatchCreated((Activity) target);
    }
}
