/*
 * Shuts down the running Apptimize controller under the global lock and, when setupAgain is true,
 * initializes the SDK again with the same context, app key, options and properties. Pending
 * attributes and the execution manager are reset even when no controller exists, and in that case
 * nothing else happens.
 */
package com.apptimize;

import android.content.Context;

import java.util.HashMap;

final class SetupRunnable implements Runnable {
    final boolean setupAgain;

    SetupRunnable(boolean setupAgain) {
        this.setupAgain = setupAgain;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            Apptimize.pendingAttributes = new HashMap<>();
            Apptimize.executionManager = null;

            if (Apptimize.controller == null) {
                return;
            }

            Context context = Apptimize.controller.getContext();
            String applicationKey = Apptimize.controller.getAppId();
            Apptimize.controller.shutdown();
            // the stores that the next setup reads are written out first
            Apptimize.controller.flushQueues();

            DeviceInfo.getInstance().init(context);

            SdkInitializer.cleanupOldFiles(context, Apptimize.executionContext);
            DeviceIdProvider.init(context);

            if (setupAgain) {
                // Options and properties are read from the controller that was already shut down
                // above.
                Apptimize.initializeInternal(context, applicationKey, DeviceEnvironment.createConfigHolder(context), Apptimize.controller.getOptions(), Apptimize.controller.getProperties());
            }
        }
    }
}
