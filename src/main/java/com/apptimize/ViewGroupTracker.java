package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.lang.reflect.Method;

/**
 * Recognises the view groups other than adapter views that reuse their child views for
 * the items of an adapter: those telling a child's adapter position.
 */
class ViewGroupTracker {
    private static final String POSITION_METHOD = "getChildAdapterPosition";

    ViewGroupTracker(ExecutionContext executionContext) {
    }

    private static Method positionMethod(View view) {
        if (!(view instanceof ViewGroup) || view instanceof AdapterView) {
            return null;
        }
        try {
            return view.getClass().getMethod(POSITION_METHOD, View.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    static boolean isSupported(View view) {
        return positionMethod(view) != null;
    }

    /**
     * @return the adapter position the child shows, or null if it cannot be told
     */
    static Integer positionOf(ViewGroup group, View child) {
        try {
            Object position = positionMethod(group).invoke(group, child);
            return position instanceof Integer ? (Integer) position : null;
        } catch (Exception e) {
            return null;
        }
    }
}
