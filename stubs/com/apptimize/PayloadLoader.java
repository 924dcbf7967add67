package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN for the method-hook engine, a runtime payload that intercepts framework and
 * app methods on a device. Such an engine needs the device's runtime and is not rebuilt:
 * this plain registry keeps the hooks registered with it and, when told through
 * {@link #methodRan} that a method ran, calls the hooks registered for that method.
 * {@link #initialize} never loads an engine, so setup takes the Application-callback path.
 */
public final class PayloadLoader {

    /**
     * Called after the hooked method ran on target; args are null for hooks registered
     * without argument access.
     */
    public interface Hook {
        void onCall(Object target, Object[] args, Object result);
    }

    private static final Map<Method, List<Hook>> hooks = new HashMap<Method, List<Hook>>();
    private static final Map<Hook, Boolean> passArgs = new HashMap<Hook, Boolean>();

    private static boolean loaded = false;

    private PayloadLoader() {
    }

    /**
     * @return whether the engine was loaded; the stand-in has none to load
     */
    public static synchronized boolean initialize(Context context, ExecutionContext core, boolean enabled) {
        return loaded;
    }

    public static void setupFromProperty(ExecutionContext core, Context context, Properties properties) {
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }

    public static synchronized boolean isInitialized() {
        return loaded;
    }

    /**
     * @return whether the engine runs; the stand-in has none
     */
    public static synchronized boolean isRunning() {
        return loaded;
    }

    // the stand-in has no engine to start, stop, pause or hold calls in
    public static void markRunning() {
    }

    public static void markStopped() {
    }

    public static void setTracking(boolean enabled) {
    }

    public static void setSuspended(boolean value) {
    }

    public static boolean hasPending() {
        return false;
    }

    public static synchronized void registerNoArgs(Method method, Hook hook) {
        register(method, hook, false);
    }

    public static synchronized void registerIfAbsent(Method method, Hook hook) {
        if (!hooks.containsKey(method)) {
            register(method, hook, false);
        }
    }

    public static synchronized void registerArgsIfAbsent(Method method, Hook hook) {
        if (!hooks.containsKey(method)) {
            register(method, hook, true);
        }
    }

    private static void register(Method method, Hook hook, boolean withArgs) {
        if (!hooks.containsKey(method)) {
            hooks.put(method, new ArrayList<Hook>());
        }
        hooks.get(method).add(hook);
        passArgs.put(hook, withArgs);
    }

    /**
     * Tells the stand-in that method ran on target; calls the hooks registered for it.
     */
    public static void methodRan(Method method, Object target, Object[] args, Object result) {
        List<Hook> called;
        synchronized (PayloadLoader.class) {
            if (!hooks.containsKey(method)) {
                return;
            }
            called = new ArrayList<Hook>(hooks.get(method));
        }
        for (Hook hook : called) {
            hook.onCall(target, passArgs.get(hook) ? args : null, result);
        }
    }
}
