package com.apptimize;

/**
 * Runs metadata through a chain of pre-processors.
 */
final class PreprocessorRunner {
    private PreprocessorRunner() {
    }

    /**
     * @return a task that runs the rest of the chain on the metadata, then the completion.
     */
    static Runnable continueWith(MetaData metaData, Chain rest, Runnable completion) {
        return new MetaDispatchTask(rest, completion, metaData);
    }
}
