package com.apptimize;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

/**
 * View helpers for the hierarchy dump and the screen capture.
 */
final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * @return the window position of the view's parent, which its left and top are relative to
     */
    static Point getOffset(View view) {
        ViewParent parent = view.getParent();
        if (!(parent instanceof View)) {
            return new Point(0, 0);
        }
        int[] location = new int[2];
        ((View) parent).getLocationInWindow(location);
        return new Point(location[0], location[1]);
    }

    static int getFlags(View view) {
        return view.getVisibility();
    }

    /**
     * @return the root view of an activity's window or of a view
     */
    static View getRootView(Object target) {
        if (target instanceof Activity && ((Activity) target).getWindow() != null) {
            return ((Activity) target).getWindow().getDecorView();
        }
        if (target instanceof View) {
            return ((View) target).getRootView();
        }
        throw new CaptureException(String.valueOf(target));
    }
}
