package com.apptimize;

/**
 * Holds one thread's counter for {@link DepthCounter}.
 */
class CounterHolder {
    private int value;

    static int _access$100(CounterHolder holder) {
        return holder.value;
    }

    static int _access$102(CounterHolder holder, int value) {
        holder.value = value;
        return value;
    }
}
