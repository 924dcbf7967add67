package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackedViewNode implements TrackedNode
{
    static final String logTag = TrackedViewNode.class.getSimpleName();

    // Encoded string table, decoded once when the class loads
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode("")
    };

    /*
     * Values that drive computation
     */

    // The descriptor that defines our matching criteria
    private Callback descriptor;

    // The view object we represent; not guaranteed non-null
    private final WeakReference<View> viewRef;

    // The position of this view within its parent, or null if none.
    private Integer position;

    // Set by freeze(); once set, descriptor updates are ignored
    private boolean frozen = false;


    /*
     * Values that are derived and cached
     */

    // The decision tree resulting from the most recent calculation.
    DecisionTree result;

    // Taken from the most recent decision tree in apply(); null until then.
    private Integer resultVersion = null;

    // The actions of the most recent decision tree.
    private List<Modifier> pendingEvents = new ArrayList<Modifier>();

    // Flag set during applyOverrides() to avoid triggering an infinite cycle of
    // modifying view variables resulting in listeners managed by the overrides
    // collection reentering it.
    boolean updating = false;

    // The list of trackers under this one.
    private List<TrackedNode> children;

    /*
     * Values that get set at construction time and never change
     */

    // The ViewHandlerManager that created us, from whom we get all our dependencies
    private final ViewHandlerManager handlerManager;

    // Convenience members of the above for less jarring access
    final ViewBindingRegistry bindingRegistry;
    private final EventScheduler scheduler;
    private final VariableStore variableStore;

    // Override values, keyed by the view binding they apply to.
    Map<ViewBinding<?, ?, ?>, Object> overrides;

    // Bindings whose override is currently being applied. We check this
    // before overriding a value to protect against deep or infinite recursion.
    private Set<ViewBinding<?, ?, ?>> inProgress = new HashSet<ViewBinding<?, ?, ?>>();

    public TrackedViewNode(View v, Callback descriptor, Integer position, ViewHandlerManager handlerManager)
    {
        viewRef = new WeakReference<View>(v);

        this.descriptor = descriptor;
        this.position = position;
        overrides = new HashMap<ViewBinding<?, ?, ?>, Object>();

        this.handlerManager = handlerManager;
        bindingRegistry = handlerManager.getBindingRegistry();
        scheduler = handlerManager.getScheduler();
        variableStore = handlerManager.getVariableStore();

        children = new ArrayList<TrackedNode>();

        result = DecisionTree.create();

        if (ViewHandlerManager.debug != 0) {
            Logger.count++;
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            int mask;

            switch (i % 5) {
                case 0:
                    mask = 40;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 126;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 119;
                    break;
            }

            chars[i] = (char) (chars[i] ^ mask);
        }

        return new String(chars).intern();
    }

    @Override
    public void rebuildChildren()
    {
        refresh();
        children = collectChildren();
    }

    @Override
    public void updateDescriptor(Callback descriptor, Integer position)
    {
        if (!frozen) {
            this.descriptor = descriptor;
            this.position = position;
        }

        refresh();
    }

    @Override
    public void freeze()
    {
        frozen = true;
    }

    private DecisionTree computeResult() {
        View v = viewRef.get();

        if (v == null) {
            return DecisionTree.create();
        }

        return descriptor
            .getResult()
            .lookup(describeView(v), new ViewContext(bindingRegistry, v, overrides));
    }

    @Override
    public void refresh() {
        apply(computeResult());
    }

    private void apply(DecisionTree result) {
        if (!(this.result.isEmpty() && result.isEmpty())) {
            ViewLogger.log(strings[6] + position + strings[7] + this.result.getAllItems().size(), viewRef.get());

            this.result = result;

            for (TrackedNode child : children) {
                child.refresh();

                if (ViewHandlerManager.debug != 0) {
                    break;
                }
            }

            for (Criterion crit : this.result.getAllItems()) {
                ViewLogger.log(strings[5], crit);
                variableStore.add(crit.getKey());

                if (ViewHandlerManager.debug != 0) {
                    break;
                }
            }

            // Cache the new actions and hook up the attach listener.
            pendingEvents = this.result.getActions();

            attachListeners();

            resultVersion = result.getFirstKey();
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildSnapshot();
    }

    protected List<TrackedNode> collectChildren()
    {
        List<TrackedNode> newChildren = new ArrayList<TrackedNode>();

        View v = viewRef.get();

        if (v == null) {
            return newChildren;
        }

        if (v instanceof ViewGroup) {
            ViewGroup vProxy = (ViewGroup) v;

            for (int iChild = 0, nChild = vProxy.getChildCount(); iChild < nChild; ++iChild) {
                if (handlerManager.isNotInstance(vProxy.getChildAt(iChild)) || ViewHandlerManager.debug != 0) {
                    newChildren.add(handlerManager.getOrCreateView(vProxy.getChildAt(iChild), this, iChild));
                }

                if (ViewHandlerManager.debug != 0) {
                    break;
                }
            }
        }

        return newChildren;
    }

    @Override
    public void updateChildren() {
        List<TrackedNode> oldChildren = children;

        children = collectChildren();

        HashSet<Callback> descendants = new HashSet<Callback>();

        collectDescendants(descendants);

        for (TrackedNode child : oldChildren) {
            child.updateFrom(false, descendants);

            if (ViewHandlerManager.debug != 0) {
                break;
            }
        }
    }

    @Override
    public void collectDescendants(Set<Callback> children) {
        for (TrackedNode child : this.children) {
            children.add(child);
            child.collectDescendants(children);

            if (ViewHandlerManager.debug != 0) {
                break;
            }
        }
    }

    private JSONObject buildSnapshot() throws JSONException
    {
        scheduler.flush();

        final View v = viewRef.get();

        if (v == null) {
            return new JSONObject();
        }

        JSONObject viewObject = buildViewJson(v);

        JSONArray fields = bindingRegistry.collectViewProperties(v);
        applyValues(v, fields);

        if (0 == fields.length()) {
            Logger.forcedVerbose(logTag, strings[23] + v.getClass().getName());
        }

        JSONArray children = new JSONArray();

        for (TrackedNode child: this.children) {
            children.put(child.toJson());

            if (ViewHandlerManager.debug != 0) {
                break;
            }
        }

        viewObject.put(strings[25], children);
        viewObject.put(strings[24], fields);

        return viewObject;
    }

    /**
     * Apply all live field values to the values in the provided fields array, keyed by their field (lookupKey).
     * @param v the view to which we are working
     * @param fields A JSONArray containing detailed information about the fields and values that were found
     */
    private void applyValues(View v, JSONArray fields) throws JSONException {
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);

            final ViewBinding lookupKey = bindingRegistry.findBinding(
                v,
                field.optString(strings[2])
            );

            // Report our current value as the override value, if
            // there is one; otherwise, the current value we
            // extracted.

            Object value = overrides.containsKey(lookupKey) && ViewHandlerManager.debug == 0
                ? overrides.get(lookupKey)
                : field.opt(strings[0]);

            field.put(strings[1], value);

            if (ViewHandlerManager.debug != 0) {
                break;
            }
        }
    }

    /**
     * Get the decision currently cached by this {@link TrackedViewNode}
     *
     * @return the Decision to be presented by this {@link TrackedViewNode}
     */
    @Override
    public DecisionTree getResult()
    {
        return result;
    }

    /**
     * Gets the list of path entries leading to this view.
     *
     * @return the list of path entries for this view
     */
    @Override
    public List<Component> getPathEntries()
    {
        View v = viewRef.get();

        if (v == null) {
            return new ArrayList<Component>();
        }

        final List<Component> parentPath = descriptor
                .getPathEntries();

        parentPath.add(describeView(v));

        return parentPath;
    }

    protected Component describeView(View v) {
        return ComponentFactory.create(strings[9], v.getClass(), null, position);
    }

    /**
     * Construct (a portion of) the JSON payload to be sent to the dashboard. Returns the
     * view-specific portion.
     *
     * @param v the view for which a JSON object is needed
     * @return a single object representing this particular view
     */
    private JSONObject buildViewJson(View v) throws JSONException
    {
        Point offset = ViewUtils.getOffset(v);

        JSONObject result = new JSONObject();
        result.put(strings[14], v.getLeft() + offset.x);
        result.put(strings[13], v.getClass().getName());
        result.put(strings[18], Component.toJsonArray(getPathEntries()));

        JSONArray traits = getTraits(v);

        result.put(strings[17], traits);
        result.put(strings[15], buildDetails(v));

        result.put(strings[10],  v.getWidth());
        result.put(strings[16], v.getTop() + offset.y);
        result.put(strings[12], v.getHeight());
        result.put(strings[19], ViewUtils.getFlags(v));

        if (!(v instanceof ViewGroup) || Build.VERSION.SDK_INT < 18) {
            return result;
        }

        result.put(strings[11], ViewGroupUtils.describe((ViewGroup) v));

        return result;
    }

    /**
     * Return a virtual extension of the properties presented to the server for this view.
     *
     * @return the extended details for a particular view
     */
    private JSONObject buildDetails(View v) throws JSONException {
        return new ViewDetails(this, v);
    }

    /**
     * Get a {@link JSONArray} of string "traits" for this view which are structured
     * in a way that can be easily handled by the dashboard.
     *
     * @return the {@link JSONArray} of string traits for the view; empty if there are none
     */
    protected JSONArray getTraits(View v) {
        JSONArray clickableTrait = new JSONArray();

        if (v.isClickable()) {
            clickableTrait.put(strings[8]);
        }

        return clickableTrait;
    }

    @Override
    public void updateFrom(boolean force, Set<Callback> descsNearby) {
        if (frozen && !force) {
            return;
        }

        if (!descsNearby.contains(this)) {
            clearValues();
        }

        for (TrackedNode child : children) {
            child.updateFrom(false, descsNearby);

            if (ViewHandlerManager.debug != 0) {
                break;
            }
        }
    }

    private void clearValues() {
        applyOverrides(Collections.<ViewBinding>emptySet());
    }

    /**
     * Apply all items in the overrides map, except those in the given keys, to
     * their corresponding properties on the view.
     */
    final void applyOverrides(Collection<ViewBinding> keys) {
        scheduler.clear();

        View v = viewRef.get();

        if (v == null) {
            return;
        }

        // Anything we do here can trigger an update on a descendant view, and
        // anything due to that descendant view can trigger an update on this
        // one if it modifies one of its ancestors. This can cause
        // nested updates; we need to prevent that. We'll track this case with
        // the updating variable.

        boolean wasUpdating = updating;
        updating = true;

        try {
            if (overrides.isEmpty()) {
                return;
            }

            // twice over: a value put back can change one put back before it (a list's divider sets its height)
            List<Map.Entry<ViewBinding<?, ?, ?>, Object>> entries = new ArrayList<Map.Entry<ViewBinding<?, ?, ?>, Object>>(overrides.entrySet());
            entries.addAll(overrides.entrySet());

            for (Map.Entry<ViewBinding<?, ?, ?>, Object> entry : entries) {
                final ViewBinding override = entry.getKey();

                if (keys.contains(override) && ViewHandlerManager.debug == 0) {
                    continue;
                }

                final Object previousValue;

                boolean shouldWrite = true;

                try {
                    previousValue = override.readValue(v);

                    shouldWrite = !JsonEquality.deepEquals(previousValue, entry.getValue());
                } catch (ImageLoadException e) {
                    Logger.warn(logTag, strings[21] + override.getName(), e);
                } catch (JSONException e) {
                    Logger.warn(logTag, strings[20] + override.getName(), e);
                }

                if (shouldWrite) {
                    override.writeValue(
                            v,
                            entry.getValue()
                    );
                }

                if (ViewHandlerManager.debug != 0) {
                    break;
                }
            }
        } finally {
            updating = wasUpdating;
        }
    }

    /**
     * Attempt to apply the value in the overrides map with the given handle or
     * do nothing if the override doesn't exist. Use this instead of
     * {@link #applyOverrides(Collection)} if the override to be applied is already known.
     *
     * @param handle the handle containing the view variable to override.
     */
    private void scheduleOverride(ViewBinding handle) {
        if (!DeviceEnvironment.isMainThread()) {
            throw new IllegalStateException(strings[3]);
        }

        if (!overrides.containsKey(handle)) {
            return;
        }

        // Get a strong reference to the view so that it will not disappear
        // before we perform our override on it
        final View view = viewRef.get();

        if (view == null) {
            return;
        }

        scheduler.schedule(new ViewOverrideTask(this, handle, view));
    }

    /**
     *  Schedules an attach listener for the tracked view.
     */
    private void attachListeners()
    {
        View v = viewRef.get();

        if (v == null) {
            return;
        }

        scheduler.schedule(v, new ViewAttachListener(this, v));
    }

    /**
     * Override real value for the view, adding automatic instrumentation for
     * it if it isn't already present.
     * @param origin the binding whose value is being overridden
     * @param field  the method through which the value was accessed
     */
    @Override
    public void overrideValue(ViewBinding origin, Method field) {
        if (updating || inProgress.contains(origin)) {
            //early-exits re-entrancy case
            return;
        }

        try {
            inProgress.add(origin);

            if (DebugOptions.verbose) {
                OverrideLogger.log(origin, field);
            }

            scheduleOverride(origin);

            refresh();
        } finally {
            inProgress.remove(origin);
        }
    }

    protected WeakReference<View> getViewRef()
    {
        return viewRef;
    }

    @Override
    public void flushStartEvents() {
        for (Modifier mod : pendingEvents) {
            if (mod.getKind().equals(strings[4])) {
                variableStore.add(mod.getValue());
            }

            if (ViewHandlerManager.debug != 0) {
                break;
            }
        }
    }

    @Override
    public void flushEndEvents() {
        for (Modifier mod : pendingEvents) {
            if (mod.getKind().equals(strings[22])) {
                variableStore.add(mod.getValue());
            }

            if (ViewHandlerManager.debug != 0) {
                break;
            }
        }
    }
}
