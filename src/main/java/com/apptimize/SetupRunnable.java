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
        synchronized (Apptimize.q) {
            Apptimize.w = new HashMap<>();
            Apptimize.f = null;

            if (Apptimize.r == null) {
                return;
            }

            Context context = Apptimize.r.getContext();
            String applicationKey = Apptimize.r.getApplicationKey();
            Apptimize.r.shutdown();

            DeviceInfo.getInstance().init(context);

            SdkInitializer.cleanupOldFiles(context, Apptimize.o);
            DeviceIdProvider.init(Downloader.forContext(context));

            if (setupAgain) {
                Apptimize.a(context, applicationKey, DeviceEnvironment.createConfigHolder(context), Apptimize.r.getOptions(), Apptimize.r.getListener());
            }
        }
    }
}
