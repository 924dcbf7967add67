package com.apptimize;

/**
 * Merges the options it is given into the dispatcher's options builder.
 */
class BuilderCallback {
    final TaskDispatcher dispatcher;
    final OptionsBuilder builder;

    BuilderCallback(TaskDispatcher dispatcher, OptionsBuilder builder) {
        this.dispatcher = dispatcher;
        this.builder = builder;
    }

    void onOptions(Options options) {
        builder.merge(options);
    }
}
