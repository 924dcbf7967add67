package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * A state list drawable as a property value, with the state sets that match any state.
 */
public class StateListValue extends DrawableValue {
    private final StateListDrawable drawable;
    final List<int[]> matchAllStates;

    StateListValue(DrawableContext context, StateListDrawable drawable, List<int[]> matchAllStates) {
        super(drawable);
        this.drawable = drawable;
        this.matchAllStates = matchAllStates;
    }

    public int getStateCount() {
        return drawable.getStateCount();
    }

    public int[] getStateSet(int index) {
        return drawable.getStateSet(index);
    }

    public Drawable getStateDrawable(int index) {
        return drawable.getStateDrawable(index);
    }
}
