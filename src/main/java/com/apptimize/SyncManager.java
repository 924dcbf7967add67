package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * The service side of the state shared by the app's processes.
 */
abstract class SyncManager {

    public abstract Messenger getMessenger();

    /**
     * A process changed a store: check it against this process's copy and save it.
     */
    public abstract void onVariableUpdate(Message message);

    /**
     * A call to pass on to every process.
     */
    public abstract void onRelay(Message message);

    /**
     * A store was saved: tell the other processes its new checksum.
     */
    public abstract void onChange(String key, long value);
}
