package com.apptimize;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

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

        ProgressCallback http = new ProgressCallback();
        SyncController groups = new SyncController(ExecutorHolder.executor, http);
        OfflineController offlineController = new OfflineController(appContext, ExperimentController.isOfflineMode(properties), ec);
        metaDataState.set(offlineController);
        final EventScheduler scheduler = new EventScheduler(appContext);
        final ImageLoader imageLoader = new ImageLoader(appContext, scheduler, ExecutorHolder.executor, offlineController, ec);
        Boolean debug = ExperimentController.getDebugFlag(properties);
        // results go to the channel address; its interval properties share that address's hidden key, so uploads keep the floor interval
        SessionManager sessions = new SessionManager(ExperimentController.getApiKey(properties), appKey, 3000L, http, ec);
        final ExperimentManager manager = new ExperimentManager(new StateHolder(queue), new EventTracker(), new EventStore(queue, ec),
                new MetricsTracker(), new ConditionEvaluator(), new ImageLoadRequesterImpl(queue, ec), groups, new EnrollmentStore(queue),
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
            connection.setEnabled(false);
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
