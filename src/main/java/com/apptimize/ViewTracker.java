package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker {

    private final WeakStore<Activity> activityCache = new WeakStore<Activity>(true);
    final WeakStore<Object> objectCache = new WeakStore<Object>(true);
    WeakStore<ViewKey> viewCache = new WeakStore<ViewKey>(false);
    final Map<Object, Boolean> visibilityMap = new WeakHashMap<Object, Boolean>();
    private final VariableStore sessionTracker;
    private ViewBindingRegistry hookRegistry;
    EventBus eventDispatcher;
    DecisionTree batchIds = DecisionTree.create();

    final SnapshotReporter experimentState;
    final ViewHandlerManager componentLoader;
    final EventScheduler settings;
    final ExperimentManager taskQueue;
    ImageLoader experimentManager;
    final boolean enabled;

    private static void registerModules(final ViewBindingRegistry registry, final ImageLoader imageLoader) {
        final Resources resources = imageLoader.getResources();
        WidgetModule.register(registry, resources);
        ListModule.register(registry, resources, imageLoader);
        GestureModule.register(registry);
        ScrollModule.register(registry);
        MenuModule.register(registry);
        DialogModule.register(registry);
        ToolbarModule.register(registry);
        PagerModule.register(registry);
        TabModule.register(registry);
        SwitchModule.register(registry);
        SpinnerModule.register(registry);
        FragmentModule.register(registry, imageLoader);
    }

    public ViewTracker(final ClassLoader loader, final ActivityHook activityHook, final ServerConnection serverConnection, final ExecutionContext executionContext, final ExperimentManager taskQueue, final EventScheduler settings, final ImageLoader imageLoader, final boolean enabled) {
        int count = EventScheduler.count;
        this.settings = settings;
        this.experimentManager = imageLoader;
        this.taskQueue = taskQueue;
        eventDispatcher = new EventBus(settings, executionContext);
        eventDispatcher.addListener(new ActivityWatcher(this));

        hookRegistry = new ViewBindingRegistry();
        sessionTracker = new VariableStore(this);
        componentLoader = new ViewHandlerManager(loader, hookRegistry, settings, sessionTracker, executionContext);
        this.enabled = enabled;
        hookRegistry.setListener(componentLoader);
        ViewTracker.registerModules(hookRegistry, imageLoader);

        experimentState = new SnapshotReporter(this, serverConnection, executionContext.getHost(), settings);

        if (activityHook != null) {
            activityHook.addListener(new HookListener(this));
        }
        if (serverConnection != null) {
            serverConnection.addListener(new ServerListener(this));
        }

        imageLoader.setListener(experimentState);

        if (taskQueue.getCurrentState() != null) {
            scheduleRefresh(false);
        }
        taskQueue.addListener(new ExperimentListener(this));

        if (PayloadLoader.isInitialized()) {
            if (activityHook != null) {
                ((ActivityLifecycleHooks) activityHook).addObjectListener(new ObjectListener(this));
            }
            componentLoader.getTracker().addListener(new TrackerListener(this));
        }
        if (count != 0) {
            Logger.count++;
        }
    }

    private void scheduleRefresh(final boolean restart) {
        settings.schedule(new ApplyChangesTask(this, restart));
    }

    public JSONArray describeActivity(final Activity activity) throws JSONException {
        int count = EventScheduler.count;
        settings.assertActivity(activity);
        settings.assertThread();
        final JSONArray snapshot = new JSONArray();
        if (isActivityAllowed(activity)) {
            final ViewNode activityNode = getOrCreateActivityNode(activity);
            snapshot.put(activityNode.toJson());
            for (final ViewNode viewNode : viewCache.values()) {
                snapshot.put(viewNode.toJson());
                if (count != 0) break;
            }
        }
        return snapshot;
    }

    final ViewNode getOrCreateActivityNode(final Activity activity) {
        settings.assertActivity(activity);
        settings.assertThread();
        final ViewNode cachedValue = activityCache.get(activity);
        if (cachedValue != null) {
            return cachedValue;
        }
        final ViewNode activityNode = ViewNode.create(activity, batchIds, componentLoader);
        activityCache.put(activity, activityNode);
        return activityNode;
    }

    final ViewNode getOrCreateViewNode(final Activity activity, final ViewKey viewKey, final View view) {
        settings.assertThread();
        final ViewNode cachedValue = viewCache.get(viewKey);
        if (cachedValue != null) {
            return cachedValue;
        }
        final ViewNode viewNode = ViewNode.create(viewKey, activity, view, batchIds, componentLoader);
        viewCache.put(viewKey, viewNode);
        return viewNode;
    }

    final ViewNode getOrCreateObjectNode(final Object object, final View view, final Integer position) {
        settings.assertThread();
        final ViewNode cachedValue = objectCache.get(object);
        if (cachedValue != null) {
            return cachedValue;
        }
        final ViewNode objectNode = ViewNode.create(object, view, position, batchIds, componentLoader);
        objectCache.put(object, objectNode);
        return objectNode;
    }

    final List<Component> getActivityBindings(final Activity activity) {
        settings.assertActivity(activity);
        settings.assertThread();
        final List<Component> cachedValue = activityCache.getBindings(activity);
        if (cachedValue != null) {
            return cachedValue;
        }
        final Component root = ComponentFactory.create(strings[2], activity.getClass(), null);
        final ComponentList bindings = new ComponentList(this, root);
        activityCache.put(activity, bindings);
        return bindings;
    }

    final List<Component> getViewBindings(final Activity activity, final ViewKey viewKey) {
        settings.assertThread();
        final List<Component> cachedValue = viewCache.getBindings(viewKey);
        if (cachedValue != null) {
            return cachedValue;
        }
        final Component root = ComponentFactory.create(strings[1], viewKey.getTarget().getClass(), activity.getClass());
        final ComponentList bindings = new ComponentList(this, root);
        viewCache.put(viewKey, bindings);
        return bindings;
    }

    final List<Component> getObjectBindings(final Object object, final Integer position) {
        settings.assertThread();
        final List<Component> cachedValue = objectCache.getBindings(object);
        if (cachedValue != null) {
            return cachedValue;
        }
        final Component root = ComponentFactory.create(strings[0], object.getClass(), null, position);
        final ComponentList bindings = new ComponentList(this, root);
        objectCache.put(object, bindings);
        return bindings;
    }

    public List<Object> getViewObjects() {
        int count = EventScheduler.count;
        List<Object> objects = new ArrayList<Object>();
        for (final ViewKey k : viewCache.keys()) {
            objects.add(k.getTarget());
            if (count != 0) break;
        }
        return objects;
    }

    final List<ViewNode> getAllNodes() {
        final List<ViewNode> result = new ArrayList<ViewNode>();
        result.addAll(activityCache.values());
        result.addAll(viewCache.values());
        result.addAll(objectCache.values());
        return result;
    }

    final void refreshAll() {
        settings.flush();
        scheduleRefresh(true);
    }

    final void scheduleReload() {
        settings.post(new ReloadTask(this));
    }

    final void applyServerUpdate(final Activity activity, final JSONObject changes) {
        settings.assertActivity(activity);
        settings.assertThread();
        experimentState.setSessionId(changes.optString(strings[3]));
        try {
            JSONArray experiments = changes.getJSONArray(strings[4]);
            List<VariableSet> list = VariableSet.parseList(experiments);
            Integer batchId = batchIds.getFirstKey();
            experimentManager.fetch(list, new PreviewLoadedTask(this, batchId, list));
        } catch (JSONException e) {
            Logger.forcedInfo(tag, strings[5], e);
        }
        experimentState.onActive();
    }

    final void applyExperiments(final JSONObject changes) {
        experimentState.applyTargetCount(changes);
    }

    final void attachListeners(final ViewNode root, final View view) {
        settings.assertThread();
        final ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutListener(this));
            observer.addOnScrollChangedListener(new ScrollListener(this));
        }
        if (root != null) {
            root.bind(batchIds);
        }
        experimentState.onActive();
    }

    final void onActivityStarted(final Activity activity) {
        settings.registerActivity(activity);
        settings.addActivityCallback(new ActivityCallback(this));
    }

    final void onActivityStopped(final Activity activity) {
        final List<Component> bindings = activityCache.getBindings(activity);
        if (bindings != null) {
            taskQueue.queueRecords(bindings);
        }
    }

    final void onActivityPaused(final Activity activity) {
        settings.flushActivity(activity);
    }

    final void trackVisibility(final Object object, final Activity activity) {
        visibilityMap.put(object, isActivityAllowed(activity));
    }

    final void onObjectShown(final Object object) {
        final List<Component> bindings = objectCache.getBindings(object);
        if (bindings != null) {
            taskQueue.trackRecords(bindings);
        }
    }

    final void scheduleObjectUpdate(final Object object, final View view, final Integer position) {
        settings.post(new FragmentViewRunnable(this, object, view, position));
    }

    final void onObjectHidden(final Object object) {
        final List<Component> bindings = objectCache.getBindings(object);
        if (bindings != null) {
            taskQueue.queueRecords(bindings);
        }
    }

    final void attachView(final ViewKey viewKey, final View view) {
        settings.schedule(new ViewAttachTask(this, viewKey, view));
    }

    final void onViewDetached(final ViewKey viewKey) {
        final List<Component> bindings = viewCache.getBindings(viewKey);
        if (bindings != null) {
            taskQueue.queueRecords(bindings);
        }
        settings.schedule(new ViewDetachTask(this, viewKey));
    }

    final boolean isActivityAllowed(final Activity activity) {
        return !enabled || DeviceEnvironment.isExplicitlyEnabled(activity);
    }

    final static String tag = ViewTracker.class.getSimpleName();

    private static final String[] strings = decode(new String[]{"Nvih]m", "Y_xjWex", "TfnwTwx", "]_~tT^", "R@hr\\", "\\PwLIXro\\\\gum^_|]u]B|\\@Twix@Cm]CnZL]kX_wQ\\VmIRp_]Ewix@|m]]xAwwWn"});

    // Each string is stored with its characters XOR-masked by a repeating five-value key.
    private static String[] decode(final String[] masked) {
        final String[] result = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            final char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ maskAt(i));
            }
            result[n] = new String(chars).intern();
        }
        return result;
    }

    private static int maskAt(final int position) {
        switch (position % 5) {
            case 0:
                return 23;
            case 1:
                return 49;
            case 2:
                return 2;
            case 3:
                return 32;
            default:
                return 102;
        }
    }
}
