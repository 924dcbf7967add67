package com.apptimize;

/**
 * Runs dispatches on a pre-processor: SYNC ones as sync, others as async.
 */
class OperationController {
    private final MetaDispatcher dispatcher;

    OperationController(MetaDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    void submit(Operation<?, ?> operation, DispatchMode mode) {
        if (mode == DispatchMode.SYNC) {
            dispatcher.dispatchSync(operation.metaData, operation.payload);
        } else {
            dispatcher.dispatchAsync(operation.metaData, operation.payload);
        }
    }
}
