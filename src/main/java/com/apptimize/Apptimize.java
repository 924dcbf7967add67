package com.apptimize;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: {@link #setup} starts it, and its static state connects the parts.
 */
public class Apptimize {

    /**
     * Told when the app runs a test's variant.
     */
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean isNewEnrollment);
    }

    /**
     * Told each time the library has processed new metadata.
     */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    static final Object lock = new Object();
    static final String TAG = Apptimize.class.getSimpleName();

    // guard flags
    static boolean debugFlag;
    static boolean earlyExitFlag;
    static boolean loopGuard;

    static boolean initialized;
    static boolean checkMainProcess;
    static boolean modeEnabled;

    // the kill-switch gate every facade task asks first
    static SdkInitializer initializer;
    static ExecutionContext executionContext;
    static final DeviceEnvironment environment = new DeviceEnvironment();
    static FlushQueue executionManager;
    static ExperimentController controller;

    static ActivityHook activityTracker;
    static ActivityMonitor activityMonitor;
    static ActivityObserver activityObserver;

    // test name -> variant method to run while the override mode is on
    static Map testOverrides = new HashMap();
    static Map cachedEntries = new HashMap();
    // user attributes set before the controller started
    static Map<String, Object> pendingAttributes = new HashMap<>();

    static final AtomicReference<OfflineController> metaDataState = new AtomicReference<>();
    static CountDownLatch metaDataLatch = new CountDownLatch(1);

    /**
     * Sets the library up for the app; call once, from the app's main process.
     *
     * @param context The app's context, or the first activity
     * @param appKey  The app's key
     * @param options Settings, or null for the defaults
     */
    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        Context appContext = context.getApplicationContext();
        synchronized (lock) {
            if (executionContext == null) {
                ContextOwner owner = new ContextOwner();
                executionContext = new ExecutionContext(owner, new DelayerFactory(appContext),
                        new ConfigStore(new EventDispatcher(owner)));
            }
            DeviceIdProvider.init(appContext);
        }
        new InitializeTask(options != null ? options : new ApptimizeOptions(), context, appKey).run();
    }

    /**
     * Sets the id of the app's user; set before setup, it is kept until the library runs.
     */
    public static void setUserId(String userId) {
        new IdSetterTask(userId).run();
    }

    /**
     * Runs the method of the variant of the named code-block test this device is in, or the test's baseline.
     *
     * @throws RuntimeException What the variant's method threw
     */
    public static void runTest(String testName, ApptimizeTest test) {
        ExperimentController running = running();
        RuntimeException error = new TestResultSupplier(test, testName, running != null ? running.getOptions() : null).get();
        if (error != null) {
            throw error;
        }
    }

    /**
     * Marks that the app showed the variant with the given id.
     */
    public static void activateVariant(Long variantId) {
        new ActivateVariantRunnable(variantId).run();
    }

    /**
     * Turns the test override mode on or off; turning it off drops the overrides.
     */
    public static void setOverrideMode(boolean enabled) {
        new ModeSwitchTask(enabled).run();
    }

    /**
     * Stops the library and clears its state, then sets it up again with the same key and options if asked.
     */
    public static void reset(boolean setupAgain) {
        new SetupRunnable(setupAgain).run();
    }

    // the app's other calls hand on to the running controller; before setup they do nothing or give the defaults
    private static ExperimentController running() {
        synchronized (lock) {
            return controller;
        }
    }

    public static <T> T getVariable(ApptimizeVar<T> variable) {
        ExperimentController running = running();
        return running != null ? running.getVariable(variable) : variable.defaultValue;
    }

    public static void setAttribute(String key, Object value) {
        ExperimentController running = running();
        if (running != null) {
            running.setAttribute(key, value);
        }
    }

    public static void setEventAttribute(EventType eventType, String key, Object value) {
        ExperimentController running = running();
        if (running != null) {
            running.setEventAttribute(eventType, key, value);
        }
    }

    public static void setEventAttributes(EventType eventType, Map<String, Object> attributes) {
        ExperimentController running = running();
        if (running != null) {
            running.setEventAttributes(eventType, attributes);
        }
    }

    public static Map<String, Object> getEventAttributes(EventType eventType) {
        ExperimentController running = running();
        return running != null ? running.getEventAttributes(eventType) : Collections.<String, Object>emptyMap();
    }

    /**
     * Tracks an event.
     */
    public static void track(String eventName) {
        ExperimentController running = running();
        if (running != null) {
            running.getExperimentManager().recordEvent(eventName);
        }
    }

    /**
     * Tracks an event with a value, which adds to the event's sum.
     */
    public static void track(String eventName, double value) {
        ExperimentController running = running();
        if (running != null) {
            running.getExperimentManager().recordValue(eventName, value);
        }
    }

    /**
     * Forces this device into the variant with the given id, whatever its targeting and allocation say.
     */
    public static void enrollId(Long variantId) {
        ExperimentController running = running();
        if (running != null) {
            running.getExperimentManager().enrollId(variantId);
        }
    }

    /**
     * Drops a variant forced by {@link #enrollId}.
     */
    public static void unenrollId(Long variantId) {
        ExperimentController running = running();
        if (running != null) {
            running.getExperimentManager().unenrollId(variantId);
        }
    }

    /**
     * Drops every forced variant.
     */
    public static void clearEnrolled() {
        ExperimentController running = running();
        if (running != null) {
            running.getExperimentManager().clearEnrolled();
        }
    }

    /**
     * @return What this device saw of each test it is enrolled in, by test name
     */
    public static Map<String, ApptimizeTestInfo> getTestInfos() {
        ExperimentController running = running();
        return running != null ? running.getTestInfos() : Collections.<String, ApptimizeTestInfo>emptyMap();
    }

    public static void addRunListener(OnExperimentRunListener listener) {
        ExperimentController running = running();
        if (running != null) {
            running.addRunListener(listener);
        }
    }

    public static void addProcessedListener(OnExperimentsProcessedListener listener) {
        ExperimentController running = running();
        if (running != null) {
            running.addProcessedListener(listener);
        }
    }

    public static void removeProcessedListener(OnExperimentsProcessedListener listener) {
        ExperimentController running = running();
        if (running != null) {
            running.removeProcessedListener(listener);
        }
    }

    static boolean isAlreadySetUp() {
        return environment.isSetUp();
    }

    static Properties readProperties(Context context) {
        return environment.readProperties(context);
    }

    /**
     * Applies the process-wide settings of the properties.
     */
    static void applyProperties(Context context, Properties properties) {
        Boolean debug = ExperimentController.getDebugFlag(properties);
        if (debug != null) {
            DebugMode.enabled = debug;
        }
    }

    /**
     * Waits, as the options say, for the first metadata.
     */
    static void applyOptions(ApptimizeOptions options, FailureReason reason) {
        new UpdateMetaDataTask(options, reason).run();
    }

    /**
     * The server turned the kill-switch on for this device: stop.
     */
    static void onEnabled() {
        synchronized (lock) {
            if (controller != null) {
                controller.shutdown();
            }
        }
    }

    /**
     * The results server's reply to an upload: it carries the kill-switch's device sets.
     */
    static void onResultsReply(String reply) {
        SdkInitializer gate = initializer;
        if (gate != null) {
            try {
                gate.updateFromResponse(new JSONObject(reply));
            } catch (JSONException e) {
                Logger.consoleDebug(TAG, reply, e);
            }
        }
    }

    /**
     * Creates the library's parts and connects them.
     */
    static void initializeInternal(Context context, final String appKey, ConfigHolder configHolder,
                                   ApptimizeOptions options, Properties properties) {
        final Context appContext = context.getApplicationContext();
        final ExecutionContext ec = executionContext;
        FlushQueue queue = new FlushQueue(appContext);
        executionManager = queue;
        // hooks the activities, on the queue once the setup lock is released
        new ApptimizeInitRunnable(properties, context).run();

        metaDataLatch = new CountDownLatch(1);
        final CountDownLatch latch = metaDataLatch;
        OnExperimentsProcessedListener metaDataListener = new OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                latch.countDown();
            }
        };

        HttpClient http = new HttpClient();
        SyncController groups = new SyncController(ExecutorHolder.executor, http);
        OfflineController offlineController = new OfflineController(appContext, ExperimentController.isOfflineMode(properties), ec);
        metaDataState.set(offlineController);
        final EventScheduler scheduler = new EventScheduler(appContext);
        final ImageLoader imageLoader = new ImageLoader(appContext, scheduler, ExecutorHolder.executor, offlineController, ec);
        Boolean debug = ExperimentController.getDebugFlag(properties);
        // results go to the channel address; its interval properties share that address's hidden key, so uploads keep the floor interval
        SessionManager sessions = new SessionManager(ExperimentController.getApiKey(properties), appKey, 3000L, http, ec);
        final ExperimentManager manager = new ExperimentManager(new StateHolder(queue), new EventTracker(), new EventStore(queue, ec),
                new MetricsTracker(), new AttributeStore(), new ImageLoadRequesterImpl(queue, ec), groups, new EnrollmentStore(queue),
                null, Collections.singletonList(metaDataListener),
                new SettingsStore(new HashMap<String, Object>(), new HashMap<String, Object>(), new HashMap<String, Object>()),
                null, appKey, new HashMap<String, Object>(), new HashMap<String, Object>(), queue, queue, imageLoader, sessions,
                appContext, ec, DeviceInfo.getInstance(), debug != null && debug, true);
        ec.getOwner().setTracker(manager);
        if (initializer != null) {
            initializer.flushToTracker(ec);
        }

        ServerConnection connection = null;
        String serverUrl = ExperimentController.getEnvironment(properties);
        if (serverUrl != null) {
            WebSocketClient client = new WebSocketClient(serverUrl, new RawWebSocketFactory(), ec);
            connection = new ServerConnection(appKey, null, DeviceIdProvider.getDeviceId(),
                    client, manager, groups, ec, false);
            connection.scheduleSync();
            // the live channel opens on a device paired with the dashboard through the clipboard, now or before
            if (DeviceEnvironment.verifyAndLoadConfig(appContext, appKey, configHolder, connection, ec)) {
                connection.setEnabled(false);
            }
        }

        controller = new ExperimentController(manager, connection, ec, appContext, appKey, queue, queue, options, properties);
        for (Map.Entry<String, Object> attribute : pendingAttributes.entrySet()) {
            controller.setEventAttribute(EventType.USER, attribute.getKey(), attribute.getValue());
        }
        pendingAttributes.clear();

        // the view side needs the activity hook that the queued init task sets
        final ServerConnection viewConnection = connection;
        queue.getQueue().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (activityTracker != null) {
                        activityMonitor.addListener(new ExperimentLifecycleListener(manager));
                        new ViewTracker(appContext.getClassLoader(), activityTracker, viewConnection, ec, manager, scheduler, imageLoader, false);
                    }
                }
            }
        });
    }
}
