/*
 * Tracks a nesting depth separately for each thread: increment and decrement change only the
 * calling thread's counter, and depth reads it back. An unpaired increment leaves that thread's
 * depth raised.
 */
package com.apptimize;

/**
 * Keeps a counter per thread.
 */
public class DepthCounter {
    public void increment() {
        CounterHolder current = this.counters.get();
        CounterHolder.setValue(current, CounterHolder.getValue(current) + 1);
    }

    /**
     * Per-thread holders, so no thread ever sees or changes another thread's count.
     */
    private ThreadLocal<CounterHolder> counters = new CounterThreadLocal(this);

    public void decrement() {
        CounterHolder current = this.counters.get();
        CounterHolder.setValue(current, CounterHolder.getValue(current) - 1);
    }

    /**
     * Current value of this thread's counter.
     */
    public int depth() {
        return CounterHolder.getValue(this.counters.get());
    }
}
