package com.apptimize;

/**
 * Identifies a window that is not an activity's by the object it belongs to.
 */
class ViewKey {
    private final Object target;

    ViewKey(Object target) {
        this.target = target;
    }

    Object getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ViewKey && ((ViewKey) other).target == target;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(target);
    }
}
