package com.apptimize;

import android.content.Context;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host of an {@link ExecutionContext}: makes delayers, timers and senders, and describes
 * the device.
 */
public class DelayerFactory {
    private static final String TAG = DelayerFactory.class.getSimpleName();

    private final Context context;

    public DelayerFactory(Context context) {
        this.context = context;
    }

    public Delayer create(Runnable task) {
        return new Delayer(ExecutorHolder.scheduler, task);
    }

    public Timer createTimer() {
        return new Timer(true);
    }

    public MessageSender createSender(OutgoingMessageHandler handler) {
        return create(handler);
    }

    /**
     * The device information, or null if it cannot be built.
     */
    public JSONObject getDevice() {
        try {
            return DeviceEnvironment.buildDeviceInfo(context, false);
        } catch (JSONException e) {
            Logger.error(TAG, String.valueOf(e), e);
            return null;
        }
    }
}
