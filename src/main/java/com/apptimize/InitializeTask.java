/*
 * Runs SDK initialization under Apptimize.lock, doing nothing beyond a debug log once initialized
 * is set. On a first run it prepares device info in multiprocess mode, creates the shared
 * SdkInitializer if absent, decides whether this process may initialize, and then sets the flag
 * and runs property loading and setup inside the execution context. An ApptimizeException resets
 * the flag so a later run can try again.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

final class InitializeTask implements Runnable {
    final ApptimizeOptions options;
    final Context context;
    final String appKey;

    InitializeTask(ApptimizeOptions options, Context context, String appKey) {
       this.options = options;
       this.context = context;
       this.appKey = appKey;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            if (Apptimize.initialized) {
                Logger.debug(Apptimize.TAG, messages[0]);
            } else {
                if (options.isMultiprocessModeEnabled()) {
                    DeviceInfo.getInstance().prepare(context);
                }

                boolean primaryProcess = DeviceEnvironment.isMainProcess(context);

                if (Apptimize.initializer == null) {
                    Apptimize.initializer = new SdkInitializer(context, Apptimize.executionContext, options.isMultiprocessModeEnabled(), primaryProcess);
                }
                // Setup continues only when logWithLevel returns false; a true result skips
                // everything below and leaves initialized false.
                if (!Apptimize.initializer.logWithLevel(ApptimizeOptions.LogLevel.INFO, Apptimize.TAG, messages[2])) {
                    Logger.setLogLevel(options.getLogLevel());

                    // in multiprocess mode the main-process check only applies when requested
                    boolean mainInit;
                    if (options.isMultiprocessModeEnabled()) {
                        Apptimize.executionContext.getRuntime().attach(context);
                        // Example: with checkMainProcess false a secondary process still
                        // initializes, with it true only the main process does.
                        mainInit = !Apptimize.checkMainProcess || primaryProcess;
                    } else {
                        mainInit = primaryProcess;
                    }

                    if (!mainInit) {
                        Logger.forcedWarn(Apptimize.TAG, messages[1]);
                    } else {
                        Log.i(Apptimize.TAG, messages[4] + DeviceIdProvider.getDeviceId());
                        // Set before setup runs; the catch below clears it again if setup throws
                        // ApptimizeException.
                        Apptimize.initialized = true;

                        // enter throws IllegalStateException if the context is already active on
                        // this thread; exit in the finally block clears the active flag and the
                        // pending queue even when setup throws.
                        Apptimize.executionContext.enter();
                        try {
                            PayloadLoader.setTracking(options.isVisualChangesEnabled());
                            PayloadLoader.setSuspended(options.isThirdPartyEventImportingEnabled());

                            if (Apptimize.initializer != null) {
                                // Properties are read, validated and applied before being handed
                                // to initializeInternal, so validation happens before any of them
                                // take effect.
                                Properties props = Apptimize.readProperties(context);
                                ExperimentController.validateProperties(props);
                                Apptimize.applyProperties(context, props);
                                Apptimize.initializeInternal(
                                        context, appKey, DeviceEnvironment.createConfigHolder(context), options, props);

                                Apptimize.applyOptions(options, FailureReason.DEFAULT);
                            }
                        } catch (ApptimizeException e) {
                            Log.e(Apptimize.TAG, messages[3], e);
                            Apptimize.initialized = false;
                        } finally {
                            Apptimize.executionContext.exit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Index 0 is the already-initialized debug log, 1 the skipped-process warning, 2 the
     * initializer log check, 3 the failure log, and 4 is prefixed to the device ID.
     */
    private static final String[] messages = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // XORs each character with a rotating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, e.g. index 8 gives 8 % 5 = 3 and is XORed
            // with 60.
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
