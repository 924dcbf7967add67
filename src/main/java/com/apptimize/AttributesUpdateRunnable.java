package com.apptimize;

class AttributesUpdateRunnable implements Runnable {
    final ExperimentManager this$0;
    final boolean val$needAttributesUpdateEntry;
    final AttributeResults val$resultsV3;
    final Runnable val$completionCallback;

    AttributesUpdateRunnable(ExperimentManager manager, boolean needAttributesUpdateEntry, AttributeResults resultsV3, Runnable runnable) {
        this.this$0 = manager;
        this.val$needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.val$resultsV3 = resultsV3;
        this.val$completionCallback = runnable;
    }

    @Override
    public void run() {
        this.this$0.finishUpdate(this.val$needAttributesUpdateEntry, this.val$resultsV3);
        this.val$completionCallback.run();
    }
}
