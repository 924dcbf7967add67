/*
 * Keeps tracking state for activities, views and other objects: for each key it lazily creates and
 * caches a ViewNode and a list of Components, and it turns lifecycle events into experiment record
 * tracking. The constructor wires an event bus, a binding registry with its handler manager and
 * modules, a snapshot reporter, and listeners on the activity hook, server connection, image
 * loader and experiment manager. The methods that create cache entries or describe an activity
 * first assert that they run on the scheduler's thread. Refreshing changes and attaching or
 * detaching views are handed to the scheduler as tasks.
 */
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

    /**
     * Each store maps a key both to a ViewNode and to a component list, stored by separate put
     * overloads and read back with get and getBindings.
     */
    private final WeakStore<Activity> activityCache = new WeakStore<Activity>(true);
    final WeakStore<Object> objectCache = new WeakStore<Object>(true);
    WeakStore<ViewKey> viewCache = new WeakStore<ViewKey>(false);
    /**
     * Because this is a WeakHashMap, an entry goes away once its object is no longer strongly
     * referenced elsewhere; the value is whether the object's activity was allowed when
     * trackVisibility ran.
     */
    final Map<Object, Boolean> visibilityMap = new WeakHashMap<Object, Boolean>();
    private final VariableStore variableStore;
    private ViewBindingRegistry bindingRegistry;
    EventBus eventDispatcher;
    /**
     * Shared by every node created here and bound in attachListeners; its first key serves as the
     * batch id for previews in applyServerUpdate.
     */
    DecisionTree changeTree = DecisionTree.create();

    final SnapshotReporter reporter;
    final ViewHandlerManager handlerManager;
    final EventScheduler scheduler;
    final ExperimentManager experimentManager;
    ImageLoader imageLoader;
    /**
     * When false, isActivityAllowed admits every activity; when true, only those that
     * DeviceEnvironment reports as explicitly enabled.
     */
    final boolean enabled;

    /**
     * Registers the built-in modules in a fixed order; the widget and list modules get the image
     * loader's resources, and the list and fragment modules get the loader itself.
     */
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

    public ViewTracker(final ClassLoader loader, final ActivityHook activityHook, final ServerConnection serverConnection, final ExecutionContext executionContext, final ExperimentManager experimentManager, final EventScheduler scheduler, final ImageLoader imageLoader, final boolean enabled) {
        int count = EventScheduler.count;
        this.scheduler = scheduler;
        this.imageLoader = imageLoader;
        this.experimentManager = experimentManager;
        eventDispatcher = new EventBus(scheduler, executionContext);
        eventDispatcher.addListener(new ActivityWatcher(this));

        bindingRegistry = new ViewBindingRegistry();
        variableStore = new VariableStore(this);
        handlerManager = new ViewHandlerManager(loader, bindingRegistry, scheduler, variableStore, executionContext);
        this.enabled = enabled;
        // The handler manager is set as the registry's listener before registerModules runs.
        bindingRegistry.setListener(handlerManager);
        ViewTracker.registerModules(bindingRegistry, imageLoader);

        // The reporter needs the execution context's host and is also installed as the image
        // loader's listener below.
        reporter = new SnapshotReporter(this, serverConnection, executionContext.getHost(), scheduler);

        if (activityHook != null) {
            activityHook.addListener(new HookListener(this));
        }
        if (serverConnection != null) {
            serverConnection.addListener(new ServerListener(this));
        }

        imageLoader.setListener(reporter);

        // State that already exists gets a non-restart refresh now; the listener added next covers
        // later changes.
        if (experimentManager.getCurrentState() != null) {
            scheduleRefresh(false);
        }
        experimentManager.addListener(new ExperimentListener(this));

        // These listeners are only added when PayloadLoader is initialized; the cast requires the
        // hook to be an ActivityLifecycleHooks, or it throws ClassCastException.
        if (PayloadLoader.isInitialized()) {
            if (activityHook != null) {
                ((ActivityLifecycleHooks) activityHook).addObjectListener(new ObjectListener(this));
            }
            handlerManager.getLoaderHandler().addListener(new TrackerListener(this));
        }
        if (count != 0) {
            Logger.count++;
        }
    }

    /**
     * Queues an ApplyChangesTask; restart is false from the constructor and true from refreshAll.
     */
    private void scheduleRefresh(final boolean restart) {
        scheduler.schedule(new ApplyChangesTask(this, restart));
    }

    /**
     * Must run on the scheduler thread for the activity the scheduler holds. A disallowed activity
     * gives an empty array; otherwise the activity's node comes first, followed by the cached view
     * nodes, which are not filtered by this activity.
     */
    public JSONArray describeActivity(final Activity activity) throws JSONException {
        int count = EventScheduler.count;
        scheduler.assertActivity(activity);
        scheduler.assertThread();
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

    /**
     * Memoized per activity: the first call creates and caches a node, and later calls with the
     * same activity return that same instance.
     */
    final ViewNode getOrCreateActivityNode(final Activity activity) {
        scheduler.assertActivity(activity);
        scheduler.assertThread();
        final ViewNode cachedValue = activityCache.get(activity);
        if (cachedValue != null) {
            return cachedValue;
        }
        final ViewNode activityNode = ViewNode.create(activity, changeTree, handlerManager);
        activityCache.put(activity, activityNode);
        return activityNode;
    }

    /**
     * Same memoization keyed by ViewKey; the activity and view are only used when the node is
     * first created.
     */
    final ViewNode getOrCreateViewNode(final Activity activity, final ViewKey viewKey, final View view) {
        scheduler.assertThread();
        final ViewNode cachedValue = viewCache.get(viewKey);
        if (cachedValue != null) {
            return cachedValue;
        }
        final ViewNode viewNode = ViewNode.create(viewKey, activity, view, changeTree, handlerManager);
        viewCache.put(viewKey, viewNode);
        return viewNode;
    }

    /**
     * Keyed by the object itself; position only matters on the first call, since a cached node is
     * returned as is even for a different position.
     */
    final ViewNode getOrCreateObjectNode(final Object object, final View view, final Integer position) {
        scheduler.assertThread();
        final ViewNode cachedValue = objectCache.get(object);
        if (cachedValue != null) {
            return cachedValue;
        }
        final ViewNode objectNode = ViewNode.create(object, view, position, changeTree, handlerManager);
        objectCache.put(object, objectNode);
        return objectNode;
    }

    /**
     * Built lazily like the nodes: a root Component made from strings[2] and the activity's class,
     * wrapped in a ComponentList that refers back to this tracker.
     */
    final List<Component> getActivityBindings(final Activity activity) {
        scheduler.assertActivity(activity);
        scheduler.assertThread();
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
        scheduler.assertThread();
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
        scheduler.assertThread();
        final List<Component> cachedValue = objectCache.getBindings(object);
        if (cachedValue != null) {
            return cachedValue;
        }
        // Objects have no activity class, but the position is passed into the root component.
        final Component root = ComponentFactory.create(strings[0], object.getClass(), null, position);
        final ComponentList bindings = new ComponentList(this, root);
        objectCache.put(object, bindings);
        return bindings;
    }

    /**
     * Collects the target of each cached ViewKey rather than the nodes.
     */
    public List<Object> getViewObjects() {
        int count = EventScheduler.count;
        List<Object> objects = new ArrayList<Object>();
        for (final ViewKey k : viewCache.keys()) {
            objects.add(k.getTarget());
            if (count != 0) break;
        }
        return objects;
    }

    /**
     * Returns a new list, ordered activities, then views, then objects, so callers may change it
     * freely.
     */
    final List<ViewNode> getAllNodes() {
        final List<ViewNode> result = new ArrayList<ViewNode>();
        result.addAll(activityCache.values());
        result.addAll(viewCache.values());
        result.addAll(objectCache.values());
        return result;
    }

    /**
     * Pending scheduler work is flushed first, and then a restart refresh is queued.
     */
    final void refreshAll() {
        scheduler.flush();
        scheduleRefresh(true);
    }

    final void scheduleReload() {
        scheduler.post(new ReloadTask(this));
    }

    final void applyServerUpdate(final Activity activity, final JSONObject changes) {
        scheduler.assertActivity(activity);
        scheduler.assertThread();
        // A missing session key does not throw here, while a missing or malformed experiments
        // array is caught, logged and skipped; reporter.onActive runs in either case.
        reporter.setSessionId(changes.optString(strings[3]));
        try {
            JSONArray experiments = changes.getJSONArray(strings[4]);
            List<VariableSet> list = VariableSet.parseList(experiments);
            // The changeTree's first key becomes the batch id that PreviewLoadedTask carries,
            // together with the parsed list, to the image loader's fetch.
            Integer batchId = changeTree.getFirstKey();
            imageLoader.fetch(list, new PreviewLoadedTask(this, batchId, list));
        } catch (JSONException e) {
            Logger.forcedInfo(tag, strings[5], e);
        }
        reporter.onActive();
    }

    final void applyExperiments(final JSONObject changes) {
        reporter.applyTargetCount(changes);
    }

    /**
     * Each call adds a new layout listener and a new scroll listener to the view's tree observer
     * when it has one, and binds root to changeTree only when root is non-null.
     */
    final void attachListeners(final ViewNode root, final View view) {
        scheduler.assertThread();
        final ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutListener(this));
            observer.addOnScrollChangedListener(new ScrollListener(this));
        }
        if (root != null) {
            root.bind(changeTree);
        }
        reporter.onActive();
    }

    final void onActivityStarted(final Activity activity) {
        scheduler.registerActivity(activity);
        scheduler.addActivityCallback(new ActivityCallback(this));
    }

    /**
     * Records are queued only if bindings were already created; bindings are never created here.
     */
    final void onActivityStopped(final Activity activity) {
        final List<Component> bindings = activityCache.getBindings(activity);
        if (bindings != null) {
            experimentManager.queueRecords(bindings);
        }
    }

    final void onActivityPaused(final Activity activity) {
        scheduler.flushActivity(activity);
    }

    /**
     * Stores the allowed flag as it is at this call; this class does not recompute it later.
     */
    final void trackVisibility(final Object object, final Activity activity) {
        visibilityMap.put(object, isActivityAllowed(activity));
    }

    /**
     * Shown objects have their records tracked and hidden ones have them queued; neither path
     * creates bindings.
     */
    final void onObjectShown(final Object object) {
        final List<Component> bindings = objectCache.getBindings(object);
        if (bindings != null) {
            experimentManager.trackRecords(bindings);
        }
    }

    final void scheduleObjectUpdate(final Object object, final View view, final Integer position) {
        scheduler.post(new FragmentViewRunnable(this, object, view, position));
    }

    final void onObjectHidden(final Object object) {
        final List<Component> bindings = objectCache.getBindings(object);
        if (bindings != null) {
            experimentManager.queueRecords(bindings);
        }
    }

    final void attachView(final ViewKey viewKey, final View view) {
        scheduler.schedule(new ViewAttachTask(this, viewKey, view));
    }

    /**
     * Records are queued right away from the current bindings, while the detach itself runs later
     * as a scheduled task.
     */
    final void onViewDetached(final ViewKey viewKey) {
        final List<Component> bindings = viewCache.getBindings(viewKey);
        if (bindings != null) {
            experimentManager.queueRecords(bindings);
        }
        scheduler.schedule(new ViewDetachTask(this, viewKey));
    }

    final boolean isActivityAllowed(final Activity activity) {
        return !enabled || DeviceEnvironment.isExplicitlyEnabled(activity);
    }

    /**
     * Log tag used when an update's experiments cannot be parsed.
     */
    final static String tag = ViewTracker.class.getSimpleName();

    /**
     * Indices 0 to 2 name the root components for objects, views and activities; 3 and 4 are keys
     * in a server update, and 5 is the log message for its parse failure.
     */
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
