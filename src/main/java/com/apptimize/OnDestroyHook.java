/*
 * Passes the hooked call's target, uncast, to dispatchObjectDestroyed; the call's arguments and
 * return value are not used.
 */
package com.apptimize;

/**
 * Dispatches the destruction of a fragment.
 */
class OnDestroyHook implements PayloadLoader.Hook {
    final ActivityLifecycleHooks hooks;

    OnDestroyHook(ActivityLifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        hooks.dispatchObjectDestroyed(target);
    }
}
