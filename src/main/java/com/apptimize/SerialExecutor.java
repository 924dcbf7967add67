package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs tasks one after another, in the order they were given, on an underlying executor.
 */
class SerialExecutor implements Executor, Runnable {
    private static final String TAG = SerialExecutor.class.getSimpleName();

    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private boolean running = false;

    SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(task);
        if (!running) {
            running = true;
            executor.execute(this);
        }
    }

    @Override
    public void run() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
                if (task == null) {
                    running = false;
                    return;
                }
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.forcedError(TAG, task.toString(), e);
            }
        }
    }

    /**
     * Waits until every task given so far has run. A caller that holds the setup lock lets go of it while it waits,
     * as queued tasks take it.
     */
    void flush() {
        final Object monitor = Thread.holdsLock(Apptimize.lock) ? Apptimize.lock : new Object();
        final boolean[] done = new boolean[1];
        synchronized (monitor) {
            execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (monitor) {
                        done[0] = true;
                        monitor.notifyAll();
                    }
                }
            });
            while (!done[0]) {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
