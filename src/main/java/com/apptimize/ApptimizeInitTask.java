/*
 * Runs SDK setup under Apptimize.lock. It warns if setup already happened, checks the environment
 * and initialises the payload loader, then binds the environment to the shared execution context,
 * applies the properties, reports when no payload is loaded and finishes environment setup. Next
 * it picks an activity tracker: lifecycle hooks on the context's class loader when the payload is
 * running, otherwise ActivityTracker.create. A non-null tracker gets a fresh monitor and observer,
 * both sharing the execution context and environment.
 */
package com.apptimize;

import android.app.Activity;

class ApptimizeInitTask implements Runnable {

    /**
     * Three strings: slot 0 is the setup-failure warning, slot 1 is the name passed to
     * isAvailable, and slot 2 is the already-set-up warning.
     */
    private static final String[] messages;

    // decodes the log messages
    static {
        // The first pass, with step -1, fills slot 0, and steps 0 and 1 fill slots 1 and 2; each
        // character is XORed with a key picked by its position mod 5, for example pos 6 uses 6 % 5
        // = 1 and so key 76.
        String[] values = new String[3];
        String[] target = values;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] current = buffer;
                    int at = pos;
                    while (true) {
                        char ch = current[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 68;
                                break;
                            case 1:
                                key = 76;
                                break;
                            case 2:
                                key = 112;
                                break;
                            case 3:
                                key = 61;
                                break;
                            default:
                                key = 3;
                                break;
                        }
                        current[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        current = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = decoded;
                            target = values;
                            index = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            messages = values;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = values;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
    }

    /**
     * Provides the context and the configurable properties used throughout run.
     */
    final ApptimizeInitRunnable runnable;

    ApptimizeInitTask(ApptimizeInitRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // Read once before any work, so the branches below see the value as it was at entry.
        boolean wasEnabled = Apptimize.debugFlag;
        // Enabled when the config forces it or the controller enables the runnable's properties;
        // this is computed outside the lock.
        boolean enabled = Config.alwaysEnabled || ExperimentController.isEnabled(this.runnable.configurableProperties);
        // Every write to Apptimize's shared static fields below happens under this lock, so
        // concurrent init tasks run one at a time.
        synchronized (Apptimize.lock) {
            // When setup already happened and wasEnabled is false, the break skips only the
            // availability and initialize check; binding, property setup and tracker creation
            // after the block still run.
            checkSetup: {
                if (Apptimize.isAlreadySetUp()) {
                    Logger.forcedWarn(Apptimize.TAG, messages[2]);
                    if (!wasEnabled) {
                        break checkSetup;
                    }
                }
                // The || short-circuits, so initialize runs only when the environment is
                // available; either failure logs a warning but does not stop the steps below.
                if (!Apptimize.environment.isAvailable(messages[1]) || !PayloadLoader.initialize(this.runnable.context, Apptimize.executionContext, enabled)) {
                    Logger.forcedWarn(Apptimize.TAG, messages[0]);
                }
            }
            // Binding comes before setupFromProperty and finishSetup, which use the bound
            // execution context.
            Apptimize.environment.bind(Apptimize.executionContext);
            PayloadLoader.setupFromProperty(Apptimize.executionContext, this.runnable.context, Apptimize.environment.readProperties(this.runnable.context));
            if (!PayloadLoader.isLoaded()) {
                Apptimize.executionContext.getOwner().reportEvent(DiagnosticEvent.NOT_LOADED);
            }
            Apptimize.environment.finishSetup();
            if (PayloadLoader.isRunning()) {
                // The hooks are built on the context's class loader, and an Activity context is
                // hooked directly.
                Apptimize.activityTracker = new ActivityLifecycleHooks(this.runnable.context.getClassLoader());
                if ((this.runnable.context instanceof Activity)) {
                    Apptimize.activityTracker.hookActivity((Activity) this.runnable.context);
                    if (wasEnabled) {
                        Apptimize.activityTracker = ActivityTracker.create(this.runnable.context);
                    }
                }
            } else {
                Apptimize.activityTracker = ActivityTracker.create(this.runnable.context);
            }
            // The monitor and observer are replaced only when a tracker exists; otherwise they
            // keep their earlier values.
            if (Apptimize.activityTracker != null) {
                Apptimize.activityMonitor = new ActivityMonitor(Apptimize.activityTracker, Apptimize.executionContext, Apptimize.environment);
                Apptimize.activityObserver = new ActivityObserver(Apptimize.activityTracker, Apptimize.executionContext, Apptimize.environment);
            }
        }
        if (Logger.count != 0) {
            Apptimize.debugFlag = !wasEnabled;
        }
    }
}
