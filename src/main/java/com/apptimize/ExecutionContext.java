package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A context that Apptimize code runs in, for threading and re-entrancy
 * control.
 */
public class ExecutionContext {

    private ContextOwner owner;
    private DelayerFactory host;
    private ConfigStore runtime;

    public static int depth;

    private ThreadLocal<Boolean> active = new ThreadActiveFlag(this);
    private List<Runnable> pending = new ArrayList<>();

    /**
     * Create a new ExecutionContext for running Apptimize code.
     *
     * @param owner    The owner instance.
     * @param host     The Host instance for obtaining delayers.
     * @param runtime  The ConfigStore instance.
     */
    public ExecutionContext(ContextOwner owner, DelayerFactory host, ConfigStore runtime) {
        this.owner = owner;
        this.host = host;
        this.runtime = runtime;
    }

    public ContextOwner getOwner() {
        return owner;
    }

    public DelayerFactory getHost() {
        return host;
    }

    public ConfigStore getRuntime() {
        return runtime;
    }

    /**
     * Begin execution within this context.
     *
     * @throws IllegalStateException  If this context is already active on this thread.
     */
    public void enter() {
        if (active.get()) {
            throw new IllegalStateException(msg);
        }
        active.set(true);
    }

    /**
     * Indicate that execution within this context is complete, executing
     * any pending operations.
     */
    public void exit() {
        final int prevDepth = ExecutionContext.depth;
        active.set(false);
        final List<Runnable> queued = new ArrayList<>(pending);
        pending.clear();
        for (Runnable r : queued) {
            r.run();
            if (prevDepth != 0) break;
        }
    }

    /**
     * Determine whether the current thread is within an execution context.
     *
     * @return True if the current thread is within execution.
     */
    public boolean isActive() {
        return active.get();
    }

    /**
     * Enqueue an action to run after execution within this context is complete.
     *
     * @param action  The action to enqueue.
     */
    public void addOnExit(Runnable action) {
        pending.add(action);
    }

    private static final String msg =
            decode("");

    // XORs each character with a rotating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
