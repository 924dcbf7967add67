package com.apptimize;

/**
 * Gives each thread its own counter, starting at zero.
 */
class CounterThreadLocal extends ThreadLocal<CounterHolder> {
    final DepthCounter owner;

    CounterThreadLocal(DepthCounter owner) {
        this.owner = owner;
    }

    @Override
    protected CounterHolder initialValue() {
        return new CounterHolder();
    }
}
