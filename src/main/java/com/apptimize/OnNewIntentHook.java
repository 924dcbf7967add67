/*
 * Passes the hooked call's target, uncast, to dispatchObjectCreated; the call's arguments and
 * return value are not used.
 */
package com.apptimize;

/**
 * Dispatches the creation of a fragment.
 */
class OnNewIntentHook implements PayloadLoader.Hook {
    final ActivityLifecycleHooks hooks;

    OnNewIntentHook(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        hooks.dispatchObjectCreated(target);
    }
}
