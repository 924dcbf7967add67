package com.apptimize;

/**
 * Per-thread flag telling whether the thread is inside an {@link ExecutionContext}.
 */
class ThreadActiveFlag extends ThreadLocal<Boolean> {
    final ExecutionContext context;

    ThreadActiveFlag(ExecutionContext context) {
        this.context = context;
    }

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
