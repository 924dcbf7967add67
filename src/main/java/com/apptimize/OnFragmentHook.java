package com.apptimize;

import android.app.Activity;

/**
 * Dispatches a fragment's attachment to its activity and hooks the view creation of its class.
 */
class OnFragmentHook implements PayloadLoader.Hook {
    final ActivityLifecycleHooks hooks;

    OnFragmentHook(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        hooks.dispatchObjectActivity(target, (Activity) args[0]);
        hooks.hookViewCreate(target);
    }
}
