/*
 * Casts the hooked call's target to Activity and passes it to dispatchPaused; the call's arguments
 * and return value are not used.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Dispatches the pause of an activity.
 */
class OnPauseHook implements PayloadLoader.Hook {
    final ActivityLifecycleHooks hooks;

    OnPauseHook(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        hooks.dispatchPaused((Activity) target);
    }
}
