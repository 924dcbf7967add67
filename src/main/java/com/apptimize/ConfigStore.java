package com.apptimize;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime of one process: the stores kept the same in every process of the app, the sink that
 * carries their calls to the other processes, and the app's service when it runs in this process.
 */
class ConfigStore {
    static int controlFlag;

    private static final String TAG = ConfigStore.class.getSimpleName();

    private final EventDispatcher dispatcher;
    private final Map<String, RegisteredStore> entries = new HashMap<>();
    private EventSink sink = new LocalServiceClient(this);
    private SyncManager syncManager;

    ConfigStore(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Multi-process mode: binds the app's service, through which the processes share their state.
     */
    synchronized void attach(Context context) {
        if (!(sink instanceof ServiceClient)) {
            sink = new ServiceClient(this, context.getApplicationContext(), dispatcher);
            sink.flush();
        }
    }

    /**
     * @return The service side of the sharing, created when the app's service starts in this process
     */
    synchronized SyncManager getSyncManager(Context context) {
        if (syncManager == null) {
            syncManager = new VariableSyncManager(this, context, dispatcher);
        }
        return syncManager;
    }

    synchronized EventSink getSink() {
        return sink;
    }

    /**
     * @return False once this process was stopped or the app's service suspended the processes
     */
    synchronized boolean isRunning() {
        return !(sink instanceof ServiceClient) || !((ServiceClient) sink).shutdownRequested;
    }

    /**
     * @return True where the state is kept: in single-process mode, or in the process of the app's service
     */
    synchronized boolean isAvailable() {
        return sink instanceof LocalServiceClient || syncManager != null;
    }

    /**
     * Warns when store work is done on the main thread.
     */
    void checkThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger.forcedWarn(TAG, Thread.currentThread().getName());
        }
    }

    /**
     * Makes sure the app's service is bound.
     */
    void ensureReady() {
        getSink().flush();
    }

    void registerNetworkCallback(UpdateListener callback) {
        getSink().recordSession(callback);
    }

    /**
     * Asks for the network lock; the callback hears whether this process got it.
     */
    void startNetworking() {
        getSink().start();
    }

    /**
     * Gives the network lock back.
     */
    void stopNetworking() {
        getSink().pause();
    }

    synchronized RegisteredStore getEntry(String key) {
        return entries.get(key);
    }

    /**
     * Registers a store under its key; methods registered again for the same object are added to its entry.
     */
    synchronized RegisteredStore addEntry(String key, RegisteredStore item) {
        RegisteredStore entry = entries.get(key);
        if (entry != null && entry.target == item.target) {
            entry.methods.putAll(item.methods);
            return entry;
        }
        entries.put(key, item);
        return item;
    }

    synchronized boolean handlesLocally() {
        return syncManager != null;
    }

    void handleEvent(Message message) {
        syncManager.onVariableUpdate(message);
    }

    void handleBreadcrumb(Message message) {
        syncManager.onRelay(message);
    }

    /**
     * A store's state was saved: where the app's service runs, the other processes are told its new checksum.
     */
    void publish(String key, long checksum) {
        SyncManager manager;
        synchronized (this) {
            manager = syncManager;
        }
        if (manager != null) {
            manager.onChange(key, checksum);
        }
    }
}
