package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;

/**
 * A drawable as a property value.
 */
public class DrawableValue implements ImageReference {
    private final Drawable drawable;

    DrawableValue(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * @return the value of the drawable, a {@link StateListValue} for a state list
     */
    public static DrawableValue from(Drawable drawable) {
        if (drawable instanceof StateListDrawable) {
            return new StateListValue(null, (StateListDrawable) drawable, new ArrayList<int[]>());
        }
        return new DrawableValue(drawable);
    }

    public Drawable toDrawable(DrawableContext context) {
        return drawable;
    }
}
