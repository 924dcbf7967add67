package com.apptimize;

/**
 * Holds one thread's counter for {@link DepthCounter}.
 */
class CounterHolder {
    private int value;

    static int getValue(CounterHolder holder) {
        return holder.value;
    }

    static int setValue(CounterHolder holder, int value) {
        holder.value = value;
        return value;
    }
}
