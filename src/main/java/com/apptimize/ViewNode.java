/*
 * Roots the tracked views of an activity, a window or another object. bind keeps the given tree,
 * narrows it to this root's component and gets or creates the root view's node, which then updates
 * its children. Owner and root view are held weakly, so bind stops early once the root view is
 * gone.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The root of the tracked views of an activity, of another window or of a fragment:
 * it narrows the changes to its own component and hands them to its root view's node.
 */
class ViewNode implements Callback {
    private final Component component;
    private final WeakReference<Object> owner;
    private final WeakReference<View> rootView;
    private final ViewHandlerManager manager;
    /**
     * The last tree passed to bind, which toJson reuses when no node exists yet.
     */
    private DecisionTree source;
    private DecisionTree tree = DecisionTree.create();
    private TrackedNode child;

    private ViewNode(Component component, Object owner, View rootView, DecisionTree source, ViewHandlerManager manager) {
        this.component = component;
        this.owner = new WeakReference<Object>(owner);
        this.rootView = new WeakReference<View>(rootView);
        this.source = source;
        this.manager = manager;
    }

    static ViewNode create(Activity activity, DecisionTree tree, ViewHandlerManager manager) {
        // An activity's root view is read from its window on each bind, so no view is stored.
        return new ViewNode(ComponentFactory.create(null, activity.getClass(), null), activity, null, tree, manager);
    }

    static ViewNode create(ViewKey viewKey, Activity activity, View view, DecisionTree tree, ViewHandlerManager manager) {
        return new ViewNode(ComponentFactory.create(null, viewKey.getTarget().getClass(), activity.getClass()), viewKey, view, tree, manager);
    }

    static ViewNode create(Object object, View view, Integer position, DecisionTree tree, ViewHandlerManager manager) {
        return new ViewNode(ComponentFactory.create(null, object.getClass(), null, position), object, view, tree, manager);
    }

    private View getRootView() {
        Object target = owner.get();
        if (target instanceof Activity) {
            // For an activity with no window, ViewUtils.getRootView throws CaptureException.
            return ViewUtils.getRootView(target);
        }
        return rootView.get();
    }

    /**
     * Applies the given changes to the views under this root.
     */
    void bind(DecisionTree changes) {
        // source is stored before the null check, so a later toJson retries with these changes.
        source = changes;
        View view = getRootView();
        if (view == null) {
            return;
        }
        tree = changes.narrowTo(component, null);
        child = manager.getOrCreateView(view, this, null);
        child.updateChildren();
    }

    @Override
    public DecisionTree getResult() {
        return tree;
    }

    @Override
    public List<Component> getPathEntries() {
        List<Component> path = new ArrayList<Component>();
        path.add(component);
        return path;
    }

    /**
     * @return the tracked nodes under this root, the root view's first
     */
    List<TrackedNode> getNodes() {
        List<TrackedNode> nodes = new ArrayList<TrackedNode>();
        if (child != null) {
            Set<Callback> descendants = new LinkedHashSet<Callback>();
            // The LinkedHashSet keeps collection order and drops duplicates; the root view's node
            // is placed first.
            child.collectDescendants(descendants);
            nodes.add(child);
            for (Callback node : descendants) {
                nodes.add((TrackedNode) node);
            }
        }
        return nodes;
    }

    JSONObject toJson() throws JSONException {
        if (child == null) {
            // Binding again may create the node; if the root view is still gone, an empty object
            // is returned.
            bind(source);
        }
        return child == null ? new JSONObject() : child.toJson();
    }
}
