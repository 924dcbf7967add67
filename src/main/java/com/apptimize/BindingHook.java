package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Runs when the app calls a bound setter, so that the view's override is applied again.
 */
class BindingHook implements PayloadLoader.Hook {
    final ViewHandlerManager listener;
    final ViewBinding<?, ?, ?> binding;
    final Method method;

    BindingHook(ViewHandlerManager listener, ViewBinding<?, ?, ?> binding, Method method) {
        this.listener = listener;
        this.binding = binding;
        this.method = method;
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        if (target instanceof View) {
            TrackedNode node = listener.getView((View) target);
            if (node != null) {
                node.overrideValue(binding, method);
            }
        }
    }
}
