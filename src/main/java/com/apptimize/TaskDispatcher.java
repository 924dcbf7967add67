/*
 * Runs every task at once on the caller's thread; an asynchronous dispatch whose config is a
 * CallbackConfig first registers a wrapped BuilderCallback over a default OptionsBuilder and hands
 * the built options to the delegate before the task runs.
 */
package com.apptimize;

public class TaskDispatcher implements MetaDispatcher {
    public static boolean active;

    OptionsHandler delegate;

    public TaskDispatcher(OptionsHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void dispatchAsync(MetaData config, Runnable task) {
        if (config instanceof CallbackConfig) {
            OptionsBuilder builder = OptionsBuilder.defaults();
            CallbackConfig callbackConfig = (CallbackConfig)config;
            callbackConfig.register(new CallbackWrapper(new BuilderCallback(this, builder)));
            delegate.handle(builder.build());
        }

        task.run();
    }

    @Override
    public void dispatchSync(MetaData config, Runnable task) {
        task.run();
    }
}
