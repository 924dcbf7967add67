/*
 * Casts the hooked call's target to Activity and passes it to dispatchResumed; the call's
 * arguments and return value are not used.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Dispatches the resume of an activity.
 */
class OnResumeHook implements PayloadLoader.Hook {
    final ActivityLifecycleHooks hooks;

    OnResumeHook(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        hooks.dispatchResumed((Activity) target);
    }
}
