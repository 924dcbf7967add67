/*
 * Holds the root of the experiment config tree along with its store key, version, device list,
 * metadata events and named triggers. fromJson builds all of this from one JSON object and parses
 * each listed variant with AbVariant.parse, while toJson writes back only the key, version and
 * devices. Lookups walk the tree down from this root through getChildren. getVariant stops at the
 * first node the VariantFinder accepts, getVariants collects every AbVariant at any depth, and
 * collectItems joins the changes of those variants in order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiment metadata: the root of the config tree whose variant nodes the experiments are run from,
 * with its named flags, the servers results go to and the conditions the server asks to have evaluated.
 */
public class LocalMetaData extends CallbackConfig implements ChildComponent {
    static final String KEY = "key";
    static final String VERSION = "version";
    static final String DEVICES = "devices";
    static final String VARIANTS = "variants";
    static final String EVENTS = "events";
    static final String ID = "id";
    static final String CONDITION = "condition";
    static final String TRIGGERS = "triggers";
    static final String NAME = "name";
    static final String CONDITIONS = "conditions";
    static final String STICKY = "sticky";

    private final String storeKey;
    private final int version;
    private final List<String> devices;
    private final List<ChildComponent> children;
    private final List<MetaDataEvent> events;
    private final List<Trigger> triggers;

    LocalMetaData(String storeKey, int version, List<String> devices, Options options, List<ChildComponent> children,
                  List<MetaDataEvent> events, List<Trigger> triggers) {
        super(options);
        this.storeKey = storeKey;
        this.version = version;
        // All four lists are wrapped as unmodifiable, and Collections.unmodifiableList rejects
        // null, so callers must pass lists, even empty ones.
        this.devices = Collections.unmodifiableList(devices);
        this.children = Collections.unmodifiableList(children);
        this.events = Collections.unmodifiableList(events);
        this.triggers = Collections.unmodifiableList(triggers);
    }

    /**
     * Reads metadata whose tree is a list of variants.
     */
    static LocalMetaData fromJson(JSONObject json, ExecutionContext context) throws JSONException {
        // Each missing array leaves its list empty. Inside a present array, getJSONObject and
        // getString make a malformed entry throw JSONException instead of being skipped.
        List<String> devices = new ArrayList<String>();
        JSONArray array = json.optJSONArray(DEVICES);
        for (int i = 0; array != null && i < array.length(); i++) {
            devices.add(array.getString(i));
        }
        List<ChildComponent> variants = new ArrayList<ChildComponent>();
        array = json.optJSONArray(VARIANTS);
        for (int i = 0; array != null && i < array.length(); i++) {
            variants.add(AbVariant.parse(array.getJSONObject(i), context));
        }
        List<MetaDataEvent> events = new ArrayList<MetaDataEvent>();
        array = json.optJSONArray(EVENTS);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // An event with no id key gets a null id rather than 0.
            Long id = item.has(ID) ? item.getLong(ID) : null;
            events.add(new MetaDataEvent(id, Event.parse(item.getJSONObject(CONDITION), context)));
        }
        List<Trigger> triggers = new ArrayList<Trigger>();
        array = json.optJSONArray(TRIGGERS);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            List<Event> conditions = new ArrayList<Event>();
            JSONArray list = item.optJSONArray(CONDITIONS);
            for (int j = 0; list != null && j < list.length(); j++) {
                conditions.add(Event.parse(list.getJSONObject(j), context));
            }
            // The name is required, and sticky defaults to false when it is absent.
            triggers.add(new Trigger(item.getString(NAME), conditions, item.optBoolean(STICKY)));
        }
        // A missing key gives a null store key, and the version is required. Options are always
        // null for metadata read here.
        return new LocalMetaData(json.optString(KEY, null), json.getInt(VERSION), devices, null, variants, events,
                triggers);
    }

    /**
     * @return the store key, version and servers of this metadata.
     */
    @Override
    public JSONObject toJson() {
        try {
            // Only key, version and devices are written, so passing this output back to fromJson
            // yields no variants, events or triggers.
            return new JSONObject().put(KEY, storeKey).put(VERSION, version).put(DEVICES, new JSONArray(devices));
        } catch (JSONException e) {
            throw new ConfigException(e.getMessage());
        }
    }

    @Override
    public String getStoreKey() {
        return storeKey;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public List<String> getDevices() {
        return devices;
    }

    public List<MetaDataEvent> getEvents() {
        return events;
    }

    /**
     * @return the named flags, evaluated in order.
     */
    List<Trigger> getTriggers() {
        return triggers;
    }

    @Override
    public List<VariableSet> getVariableSets() {
        // This is the same list collectItems gives, built anew on each call.
        return collectItems();
    }

    @Override
    public List<VariableSet> collectItems() {
        List<VariableSet> items = new ArrayList<VariableSet>();
        // Changes are appended variant by variant, in the tree order in which getVariants finds
        // the variants.
        for (AbVariant variant : getVariants()) {
            items.addAll(variant.getChanges());
        }
        return items;
    }

    /**
     * @return the variant with the given id, or null.
     */
    AbVariant getVariant(long variantId) {
        AtomicReference found = new AtomicReference();
        // The walk stops at the first node whose accept returns true. The result is null unless
        // found ends up holding an AbVariant.
        walk(this, new VariantFinder(this, variantId, found));
        return found.get() instanceof AbVariant ? (AbVariant) found.get() : null;
    }

    private static boolean walk(ChildComponent node, AttributeVisitor visitor) {
        // The walk is depth-first, with each parent before its children, and a true from any
        // subtree ends the whole walk.
        if (node.accept(visitor)) {
            return true;
        }
        for (ChildComponent child : node.getChildren()) {
            if (walk(child, visitor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return every variant in the tree.
     */
    List<AbVariant> getVariants() {
        List<AbVariant> variants = new ArrayList<AbVariant>();
        collectVariants(this, variants);
        return variants;
    }

    private static void collectVariants(ChildComponent node, List<AbVariant> variants) {
        // The root and every nested node are checked, and the children of an AbVariant are still
        // searched after it is added.
        if (node instanceof AbVariant) {
            variants.add((AbVariant) node);
        }
        for (ChildComponent child : node.getChildren()) {
            collectVariants(child, variants);
        }
    }

    @Override
    public boolean accept(AttributeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ChildComponent> getChildren() {
        return children;
    }
}
