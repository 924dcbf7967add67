package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the windows the app shows beside its activities' (dialogs, popups): once views
 * are tracked, it hooks the window manager's addView through the hook engine, and tells
 * its listeners when such a window's root view is added and when it is detached.
 */
class LoaderHandler implements PayloadLoader.Hook, View.OnAttachStateChangeListener {
    private static final String TAG = LoaderHandler.class.getSimpleName();
    private static final Set<View> windowRoots = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    private final List<TrackerListener> listeners = new CopyOnWriteArrayList<TrackerListener>();
    private boolean prepared = false;

    LoaderHandler(ViewHandlerManager manager, ClassLoader classLoader, ExecutionContext executionContext) {
    }

    /**
     * @return whether the view is the root of a window tracked here
     */
    static boolean isSupported(View view) {
        synchronized (windowRoots) {
            return windowRoots.contains(view);
        }
    }

    void addListener(TrackerListener listener) {
        listeners.add(listener);
    }

    /**
     * Hooks the window manager the first time a view is tracked.
     */
    void prepare(View view) {
        if (prepared) {
            return;
        }
        prepared = true;
        try {
            PayloadLoader.registerArgsIfAbsent(ViewManager.class.getMethod("addView", View.class, ViewGroup.LayoutParams.class), this);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, view.getClass().getName(), e);
        }
    }

    @Override
    public void onCall(Object target, Object[] args, Object result) {
        View root = (View) args[0];
        if (args[1] instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) args[1]).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
            return;
        }
        synchronized (windowRoots) {
            windowRoots.add(root);
        }
        root.addOnAttachStateChangeListener(this);
        for (TrackerListener listener : listeners) {
            listener.onViewAttached(new ViewKey(root), root);
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        synchronized (windowRoots) {
            windowRoots.remove(view);
        }
        view.removeOnAttachStateChangeListener(this);
        for (TrackerListener listener : listeners) {
            listener.onViewDetached(new ViewKey(view));
        }
    }
}
