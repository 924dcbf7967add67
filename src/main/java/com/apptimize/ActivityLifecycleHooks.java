/*
 * Intercepts Android activity lifecycle methods, plus methods on classes loaded by name, and
 * relays each event to registered listeners. The constructor first attaches hooks to fixed
 * Activity methods, then loads each named class and hooks its methods. Later, hookActivity and
 * hookViewCreate add hooks for a given activity or object's runtime class. Every hook receives
 * this instance, and the package-private dispatch methods forward an event to the matching
 * listener list in insertion order. When the static debugFlag is set, each of those loops stops
 * after its first element.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleHooks implements ActivityHook {

    static final String tag = ActivityLifecycleHooks.class.getSimpleName();

    /**
     * Copy-on-write lists let listeners be added while a dispatch loop is running; the loop walks
     * the snapshot it started with, so a listener added mid-dispatch first hears the next event.
     */
    private List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();

    private List<ObjectListener> objectListeners = new CopyOnWriteArrayList<>();

    /**
     * Shared by every failure path, so the forced warning is emitted at most once per instance.
     */
    private boolean warned = false;

    /**
     * Decoded once at class load; log messages and the method and class names used below are read
     * from here by index.
     */
    private static final String[] T;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        T = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            T[i] = decode(encoded[i]);
        }
    }

    /**
     * Read once at the start of the constructor and of each dispatch loop, so a change made during
     * a loop does not affect that loop.
     */
    public static boolean debugFlag = false;

    // XORs every character with a repeating five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the position modulo 5: index 7 gives 7 % 5 = 2 and key 17,
            // the same key as index 2.
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 61;
                    break;
            }
            // XOR with the same key is its own inverse, so decoding an output again restores the
            // input.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ActivityLifecycleHooks(ClassLoader classLoader) {
        // Snapshot taken before the loop; if it is true, only the first name in the array is
        // tried.
        boolean debugValue = debugFlag;

        // Activity hooks go in before any class loading, so they are in place even when every
        // named class is missing.
        registerActivityCallbacks();

        boolean found = false;
        for (String className : new String[] { T[7], T[6] }) {
            try {
                Class<?> clazz = classLoader.loadClass(className);
                // Set before hookClass runs, so a missing-method failure inside hookClass still
                // counts as found; hookClass reports that failure itself.
                found = true;

                hookClass(clazz);
            } catch (ClassNotFoundException e) {
                // A miss is reported only if no earlier name loaded and the name is not T[9]. For
                // example, if the first name loads and the second does not, nothing is logged.
                if (!found && !className.equals(T[9])) {
                    reportOnce();

                    Logger.debug(tag, T[8] + className, e);
                }
            }

            if (debugValue) {
                break;
            }
        }

        // When Logger.count is nonzero, debugFlag becomes the negation of the value read at the
        // top, not of its current value.
        if (Logger.count != 0) {
            debugFlag = !debugValue;
        }
    }

    private void registerActivityCallbacks() {
        // All four lookups share one try: if one method is not found, the hooks after it are
        // skipped, while those before it stay registered.
        try {
            PayloadLoader.registerIfAbsent(MethodLookup.getMethod(Activity.class, T[2]), new OnCreateHook(this));
            PayloadLoader.registerIfAbsent(MethodLookup.getMethod(Activity.class, T[4]), new OnResumeHook(this));
            PayloadLoader.registerIfAbsent(MethodLookup.getMethod(Activity.class, T[5]), new OnPauseHook(this));
            PayloadLoader.registerIfAbsent(MethodLookup.getMethod(Activity.class, T[1]), new OnStopHook(this));
        } catch (NoSuchMethodException e) {
            Logger.error(tag, T[3], e);
        }
    }

    @Override
    public void hookActivity(Activity activity) {
        try {
            // The start hook is looked up on the activity's runtime class, while the save-state
            // hook is looked up on Activity itself with a Bundle parameter.
            PayloadLoader.registerIfAbsent(MethodLookup.getMethod(activity.getClass(), T[17]), new OnStartHook(this));
            PayloadLoader.registerIfAbsent(MethodLookup.getMethod(Activity.class, T[18], Bundle.class), new OnSaveInstanceStateHook(this));
        } catch (NoSuchMethodException e) {
            Logger.error(tag, T[19], e);
        }
    }

    private void hookClass(Class<?> clazz) {
        try {
            // Only this registration uses registerArgsIfAbsent and a method taking an Activity
            // argument; a lookup failure here also skips the three registrations after it.
            PayloadLoader.registerArgsIfAbsent(MethodLookup.getMethod(clazz, T[13], Activity.class), new OnFragmentHook(this));

            PayloadLoader.registerIfAbsent(MethodLookup.getMethod(clazz, T[12]), new OnRestartHook(this));
            PayloadLoader.registerIfAbsent(MethodLookup.getMethod(clazz, T[11]), new OnDestroyHook(this));

            PayloadLoader.registerIfAbsent(MethodLookup.getMethod(clazz, T[10]), new OnNewIntentHook(this));
        } catch (NoSuchMethodException e) {
            reportOnce();

            Logger.error(tag, T[14], e);
        }
    }

    final void hookViewCreate(Object object) {
        try {
            // The lookup needs the exact parameter list LayoutInflater, ViewGroup, Bundle on the
            // object's runtime class; any other signature ends in the catch.
            PayloadLoader.registerIfAbsent(MethodLookup.getMethod(object.getClass(), T[15], LayoutInflater.class, ViewGroup.class, Bundle.class), new OnViewCreateHook(this));
        } catch (NoSuchMethodException e) {
            reportOnce();

            Logger.error(tag, T[16], e);
        }
    }

    @Override
    public void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    public void addObjectListener(ObjectListener listener) {
        objectListeners.add(listener);
    }

    /**
     * Listeners run on the caller's thread in insertion order. An exception from one ends the loop
     * and reaches the caller, so later listeners miss the event.
     */
    final void dispatchCreated(Activity activity) {
        boolean debugValue = debugFlag;
        for (LifecycleListener listener : listeners) {
            listener.onCreated(activity);

            if (debugValue) {
                break;
            }
        }
    }

    final void dispatchPaused(Activity activity) {
        boolean debugValue = debugFlag;
        for (LifecycleListener listener : listeners) {
            listener.onPaused(activity);

            if (debugValue) {
                break;
            }
        }
    }

    final void dispatchStarted(Activity activity) {
        boolean debugValue = debugFlag;
        for (LifecycleListener listener : listeners) {
            listener.onStarted(activity);

            if (debugValue) {
                break;
            }
        }
    }

    final void dispatchStopped(Activity activity) {
        boolean debugValue = debugFlag;
        for (LifecycleListener listener : listeners) {
            listener.onStopped(activity);

            if (debugValue) {
                break;
            }
        }
    }

    final void dispatchSaveInstanceState(Activity activity) {
        boolean debugValue = debugFlag;
        for (LifecycleListener listener : listeners) {
            listener.onSaveInstanceState(activity);

            if (debugValue) {
                break;
            }
        }
    }

    final void dispatchResumed(Activity activity) {
        boolean debugValue = debugFlag;
        for (LifecycleListener listener : listeners) {
            listener.onResumed(activity);

            if (debugValue) {
                break;
            }
        }
    }

    final void dispatchDestroyed(Activity activity) {
        boolean debugValue = debugFlag;
        for (LifecycleListener listener : listeners) {
            listener.onDestroyed(activity);

            if (debugValue) {
                break;
            }
        }
    }

    /**
     * Same pattern as the activity dispatchers, but over objectListeners; with an empty list
     * nothing happens.
     */
    final void dispatchObjectActivity(Object object, Activity activity) {
        boolean debugValue = debugFlag;
        for (ObjectListener listener : objectListeners) {
            listener.onObjectActivity(object, activity);

            if (debugValue) {
                break;
            }
        }
    }

    final void dispatchObjectCreated(Object object) {
        boolean debugValue = debugFlag;
        for (ObjectListener listener : objectListeners) {
            listener.onObjectCreated(object);

            if (debugValue) {
                break;
            }
        }
    }

    final void dispatchObjectResumed(Object object) {
        boolean debugValue = debugFlag;
        for (ObjectListener listener : objectListeners) {
            listener.onObjectResumed(object);

            if (debugValue) {
                break;
            }
        }
    }

    final void dispatchObjectDestroyed(Object object) {
        boolean debugValue = debugFlag;
        for (ObjectListener listener : objectListeners) {
            listener.onObjectDestroyed(object);

            if (debugValue) {
                break;
            }
        }
    }

    final void dispatchObjectView(Object object, View view) {
        boolean debugValue = debugFlag;
        for (ObjectListener listener : objectListeners) {
            listener.onObjectView(object, view);

            if (debugValue) {
                break;
            }
        }
    }

    // Logs the warning only the first time it is needed.
    private void reportOnce() {
        if (!warned) {
            Logger.forcedWarn(tag, T[0]);
            warned = true;
        }
    }
}
