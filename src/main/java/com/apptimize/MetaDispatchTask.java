/*
 * Starts a chain of MetaDispatchers for one piece of meta data. The head dispatches
 * asynchronously, and the continuation from PreprocessorRunner carries the chain's tail and the
 * completion callback on to the next step.
 */
package com.apptimize;

final class MetaDispatchTask implements Runnable {
    final Chain preprocessors;
    final Runnable completionCallback;
    final MetaData metaData;

    MetaDispatchTask(final Chain preprocessors, final Runnable completionCallback, final MetaData metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // With no chain, the completion callback runs at once.
        if (preprocessors == null) {
            completionCallback.run();
            if (!BuildFlags.enabled) {
                return;
            }
        }
        ((MetaDispatcher) preprocessors.head()).dispatchAsync(this.metaData, PreprocessorRunner.continueWith(this.metaData, this.preprocessors.tail(), this.completionCallback));
    }
}
