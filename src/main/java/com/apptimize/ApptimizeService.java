package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The library's own bound service: the processes of the app keep their shared state through it
 * (see {@link VariableSyncManager}).
 */
public class ApptimizeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return Apptimize.executionContext.getRuntime().getSyncManager(this).getMessenger().getBinder();
    }
}
