/*
 * Passes the hooked call's target, together with its return value cast to View, to
 * dispatchObjectView; the call's arguments are not used.
 */
package com.apptimize;

import android.view.View;

/**
 * Dispatches the view a fragment created.
 */
class OnViewCreateHook implements PayloadLoader.Hook {
    final ActivityLifecycleHooks hooks;

    OnViewCreateHook(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        hooks.dispatchObjectView(target, (View) result);
    }
}
