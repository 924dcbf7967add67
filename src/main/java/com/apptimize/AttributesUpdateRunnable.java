/*
 * Defers the end of an attribute update. When run, it has the experiment manager finish the update
 * with the stored flag and results, then runs the completion callback.
 */
package com.apptimize;

class AttributesUpdateRunnable implements Runnable {
    final ExperimentManager manager;
    final boolean needAttributesUpdateEntry;
    final AttributeResults resultsV3;
    final Runnable completionCallback;

    AttributesUpdateRunnable(ExperimentManager manager, boolean needAttributesUpdateEntry, AttributeResults resultsV3, Runnable completionCallback) {
        this.manager = manager;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        this.manager.finishUpdate(this.needAttributesUpdateEntry, this.resultsV3);
        // Runs only after finishUpdate returns, so the callback sees the finished update; if
        // finishUpdate throws, the callback is skipped.
        this.completionCallback.run();
    }
}
