/*
 * Casts the hooked call's target to Activity and passes it to dispatchSaveInstanceState, so a
 * target of any other type throws ClassCastException; arguments and result are unused.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Dispatches the saving of an activity's instance state.
 */
class OnSaveInstanceStateHook implements PayloadLoader.Hook {
    final ActivityLifecycleHooks hooks;

    OnSaveInstanceStateHook(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        hooks.dispatchSaveInstanceState((Activity) target);
    }
}
