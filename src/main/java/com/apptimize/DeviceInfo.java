package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's persistent key/value store, kept across runs, and the device properties
 * that metadata gives for targeting.
 */
public class DeviceInfo implements OptionsHandler {
    private static final DeviceInfo instance = new DeviceInfo();

    private boolean multiProcess = false;
    private Map<String, Object> properties = new HashMap<String, Object>();

    public static DeviceInfo getInstance() {
        return instance;
    }

    private synchronized SharedPreferences preferences(Context context) {
        int mode = multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
        return context.getApplicationContext().getSharedPreferences(DeviceInfo.class.getName(), mode);
    }

    public String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    public boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Loads the device id off the caller's thread and hands it to the updater.
     */
    public void loadAsync(final Context context, final ReferenceUpdater updater) {
        ExecutorHolder.executor.execute(new Runnable() {
            @Override
            public void run() {
                DeviceIdProvider.init(context);
                updater.update(DeviceIdProvider.getDeviceId());
            }
        });
    }

    /**
     * Starts over after a reset: drops the device properties of the last metadata; the store stays.
     */
    public synchronized void init(Context context) {
        properties = new HashMap<String, Object>();
    }

    /**
     * Multi-process mode: the store is shared by the app's processes.
     */
    public synchronized void prepare(Context context) {
        multiProcess = true;
    }

    /**
     * Takes the device properties from the options that metadata carries.
     */
    @Override
    public synchronized void handle(Options options) {
        properties = new HashMap<String, Object>(options.extras);
    }

    public synchronized Map<String, Object> getProperties() {
        return new HashMap<String, Object>(properties);
    }
}
