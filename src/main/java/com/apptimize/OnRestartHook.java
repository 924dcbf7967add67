/*
 * Passes the hooked call's target, uncast, to dispatchObjectResumed; the arguments and return
 * value are not used.
 */
package com.apptimize;

/**
 * Dispatches the resume of a fragment.
 */
class OnRestartHook implements PayloadLoader.Hook {
    final ActivityLifecycleHooks hooks;

    OnRestartHook(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        hooks.dispatchObjectResumed(target);
    }
}
