/*
 * Maps Android views to TrackedNode objects and creates the right kind of node the first time a
 * view is seen. getOrCreateView checks the view's kind in order (adapter view, supported view
 * group, loader-supported view, then plain view), stores the new node and has it rebuild its
 * children. A view that is already known only has its descriptor updated. getOrCreateLiveView does
 * the same for recycled item views, using ViewIndexedTarget nodes. The helpers and shared
 * registries are passed to the nodes through this manager's getters.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewHandlerManager {

    private static final String TAG = ViewHandlerManager.class.getSimpleName();

    /**
     * Weak keys let an entry be dropped once nothing else holds the view.
     */
    private final Map<View, TrackedNode> viewStates = new WeakHashMap<>();

    private final ViewBindingRegistry bindingRegistry;
    private final EventScheduler scheduler;
    private final VariableStore variableStore;
    private final ExecutionContext executionContext;

    private final AdapterHandler adapterHandler;
    private final ViewGroupTracker groupTracker;
    private final ViewSelector viewSelector;
    private final LoaderHandler loaderHandler;
    private final ListHandler listHandler;

    public static int debug;
    private static final String[] strings;

    public ViewHandlerManager(ClassLoader classLoader,
                              ViewBindingRegistry bindingRegistry,
                              EventScheduler scheduler,
                              VariableStore variableStore,
                              ExecutionContext executionContext) {
        int count = ViewHandlerManager.debug;
        this.bindingRegistry = bindingRegistry;
        this.scheduler = scheduler;
        this.variableStore = variableStore;
        // executionContext is assigned last, so a helper constructor that read it back through
        // this manager instead of from its own argument would see null.
        this.adapterHandler = new AdapterHandler(this, executionContext);
        this.groupTracker = new ViewGroupTracker(executionContext);
        this.viewSelector = new ViewSelector(this);
        this.listHandler = new ListHandler(this);
        this.loaderHandler = new LoaderHandler(this, classLoader, executionContext);
        this.executionContext = executionContext;
        if (Logger.count != 0) {
            count++;
            ViewHandlerManager.debug = count;
        }
    }

    /**
     * Checks if view is not instance of class.
     *
     * @param v     View that is handled
     * @return True if the view is not an instance of the class or the class cannot be found.
     */
    public boolean isNotInstance(View v)
    {
        try {
            // The class is looked up by name on every call.
            Class klass = Class.forName(strings[0]);
            return !klass.isInstance(v);
        } catch (ClassNotFoundException e) {
            Logger.warn(TAG, strings[1], e);
            // A class that cannot be found cannot match, so after the warning the view is treated
            // as not an instance.
            return true;
        }
    }

    /**
     * Returns the node tracking the view, creating one if needed.
     */
    public TrackedNode getOrCreateView(View v, Callback callback, Integer position) {
        int count = ViewHandlerManager.debug;
        // The loader handler sees the view on every call, before the lookup and whether or not a
        // node already exists.
        loaderHandler.prepare(v);

        TrackedNode state = getView(v);
        if (state == null) {

            TrackedNode result;

            // The checks go from most to least specific; AdapterView is a ViewGroup, so an adapter
            // view that is also a supported group becomes an AdapterViewNode.
            if (v instanceof AdapterView) {

                result = new AdapterViewNode((AdapterView) v,
                                            callback,
                                            position,
                                            this);
                // The adapter handler is attached before the node is stored and its children are
                // built.
                adapterHandler.attach((AdapterView) v, (AdapterViewNode) result);
                if (count == 0) {
                    putView(v, result);
                    // The node is stored before rebuildChildren, so getView can already find it
                    // while its children are being created.
                    result.rebuildChildren();
                    return result;
                }
            }

            if (ViewGroupTracker.isSupported(v)) {
                result = new ViewGroupNode((ViewGroup) v,
                                        callback,
                                        position,
                                        this);
                if (count == 0) {
                    putView(v, result);
                    result.rebuildChildren();
                    return result;
                }
            }

            if (LoaderHandler.isSupported(v)) {
                result = new LoaderViewNode(v,
                                        callback,
                                        position,
                                        this);
                if (count == 0) {
                    putView(v, result);
                    result.rebuildChildren();
                    return result;
                }
            }

            // Fallback for views that none of the specialized checks accept.
            result = new TrackedViewNode(v, callback, position, this);

            putView(v, result);

            result.rebuildChildren();

            return result;
        }
        // An existing node is kept with the new callback and position, and its children are not
        // rebuilt on this path.
        state.updateDescriptor(callback, position);
        return state;
    }

    public TrackedNode getOrCreateLiveView(View v, Callback callback, Integer position) {

        TrackedNode state = getView(v);
        // Only a node that is already a ViewIndexedTarget is reused; any other node under this
        // view is replaced below by a new ViewIndexedTarget.
        if (state != null && state instanceof ViewIndexedTarget) {
            //views can be recycled
            state.updateDescriptor(callback, null);
            ((ViewIndexedTarget)state).setPosition(position);
            return state;
        } else {
            if (v instanceof AdapterView || ViewGroupTracker.isSupported(v)){
                // A container used as a live view is reported as a diagnostic but still gets a
                // ViewIndexedTarget.
                executionContext.getOwner().reportEvent(DiagnosticEvent.LIVE_VIEW_CONTAINER);
            }

        }

        TrackedNode node = new ViewIndexedTarget(v, callback, position, this);

        putView(v, node);

        node.rebuildChildren();

        return node;
    }

    /**
     * put and get share the instance lock because WeakHashMap is not thread-safe.
     */
    public synchronized void putView(View view, TrackedNode state) {
        viewStates.put(view, state);
    }

    public synchronized TrackedNode getView(View view) {
        return viewStates.get(view);
    }

    public ViewBindingRegistry getBindingRegistry() {
        return bindingRegistry;
    }

    public EventScheduler getScheduler() {
        return scheduler;
    }

    public VariableStore getVariableStore() {
        return variableStore;
    }

    public LoaderHandler getLoaderHandler() {
        return loaderHandler;
    }

    // Decodes the string table.
    static {
        String[] encoded = {"", ""};
        int[] key = {93, 82, 111, 4, 125};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ key[pos % 5]);
            }
            strings[n] = new String(chars).intern();
        }
    }
}
