/*
 * Builds an action set from one JSON object and writes it back. Header and Footer parse their own
 * parts of the same object, a name falls back to a default, and a version is optional. Actions are
 * gathered from two arrays in order. The constructor stamps the set's version onto the content
 * items of nested actions. The target conditions come from the header; ListRequest-style callers
 * get them as resolved and unresolved rule JSON, and visitors reach the actions as children. Every
 * JSON key is read from a static string table that is filled when the class loads.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionSet implements Condition, ListRequest, ChildComponent {

    /**
     * Nine key strings indexed by slot: fromJson reads slots 4 to 8 and toJson reads slots 0 to 3,
     * so a change to a key must keep the slot numbers in step with the table's fill order.
     */
    private static final String[] jsonKeys;

    // decodes the string table
    static {
        // Each pass of the outer loop turns the current string into a char array, decodes it in
        // place, interns it and stores it in values[index]; the switch then moves index and step
        // on. The first pass runs with step -1 and takes the default branch to fill slot 0, steps
        // 0 to 6 fill slots 1 to 7, and step 7 fills slot 8 and only then publishes the array.
        String[] values = new String[9];
        String[] target = values;
        int index = 0;
        String encoded = "";
        int nextStep = -1;
        decode: while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            // Both start modes decode every character: mode 1 checks whether pos has reached limit
            // and, if not, switches to mode 0, which decodes exactly the character at pos and
            // switches back.
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] current = buffer;
                    int at = pos;
                    while (true) {
                        char ch = current[at];
                        int key;
                        // The XOR key cycles through five constants by position, for example pos 7
                        // gives 7 % 5 = 2 and so key 45, and pos 10 wraps back to key 33.
                        switch (pos % 5) {
                            case 0:
                                key = 33;
                                break;
                            case 1:
                                key = 9;
                                break;
                            case 2:
                                key = 45;
                                break;
                            case 3:
                                key = 35;
                                break;
                            default:
                                key = 94;
                                break;
                        }
                        current[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        current = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= pos) {
                    // Interning makes equal key strings share one instance.
                    String decoded = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = decoded;
                            target = values;
                            index = 2;
                            encoded = "";
                            nextStep = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = values;
                            index = 3;
                            encoded = "";
                            nextStep = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = values;
                            index = 4;
                            encoded = "";
                            nextStep = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = values;
                            index = 5;
                            encoded = "";
                            nextStep = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = values;
                            index = 6;
                            encoded = "";
                            nextStep = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            target = values;
                            index = 7;
                            encoded = "";
                            nextStep = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            target = values;
                            index = 8;
                            encoded = "";
                            nextStep = 7;
                            continue decode;
                        case 7:
                            target[index] = decoded;
                            // The final static field is assigned only here, after all nine slots
                            // are set.
                            jsonKeys = values;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = values;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
    }

    /**
     * Supplies the target conditions through getEvents and writes its own fields in toJson.
     */
    private Header config;
    /**
     * Supplies the plain conditions and writes its own fields in toJson.
     */
    private Footer conditions;
    private String name;
    private Long version;
    private List<? extends Action> actions;

    /**
     * Stores the list as given, without copying. For each NestedAction it pushes this set's
     * version, which may be null, into every content item, so items share the set's version.
     */
    public ActionSet(Header config, Footer conditions, String name, Long version, List<? extends Action> actions) {
        int flag = Action.debugFlag;
        this.config = config;
        this.conditions = conditions;
        this.name = name;
        this.version = version;
        this.actions = actions;
        for (Action action : actions) {
            if (action instanceof NestedAction) {
                Iterator iterator = ((NestedAction) action).getContent().items.iterator();
                while (true) {
                    if (!iterator.hasNext()) break;
                    ((ContentItem) iterator.next()).setVersion(version);
                    if (flag != 0) break;
                }
            }
            if (flag != 0) break;
        }
    }

    /**
     * optString returns an empty string for a missing key, so a missing or empty name both fall
     * back to the slot 6 default. The version is read with a -1 default, so a stored -1 is also
     * treated as absent and becomes null. Actions from the slot 4 array come before those from the
     * slot 7 array.
     */
    public static ActionSet fromJson(JSONObject json, ExecutionContext dataContext) throws JSONException {
        Header config = Header.fromJson(json, dataContext);
        Footer conditions = Footer.fromJson(json, dataContext);
        String name = json.optString(jsonKeys[8]);
        if (name == null || "".equals(name)) {
            name = jsonKeys[6];
        }
        Long version = json.optLong(jsonKeys[5], -1L);
        if (version == -1L) {
            version = null;
        }

        List<Action> list = new ArrayList<Action>();
        addActions(list, json, jsonKeys[4], dataContext);
        addActions(list, json, jsonKeys[7], dataContext);
        return new ActionSet(config, conditions, name, version, list);
    }

    /**
     * A missing or non-array entry adds nothing. An element that is not an object makes
     * getJSONObject throw JSONException. Parse errors from Action.fromJson propagate and leave the
     * list partly filled.
     */
    private static void addActions(List<Action> list, JSONObject parent, String target, ExecutionContext dataContext) throws JSONException {
        int flag = Action.debugFlag;
        JSONArray array = parent.optJSONArray(target);
        if (array != null) {
            int i = 0;
            while (i != array.length()) {
                list.add(Action.fromJson(array.getJSONObject(i), dataContext));
                if (flag != 0) break;
                i++;
            }
        }
    }

    /**
     * Header and footer write into the same object first. The name is written only when it differs
     * from the slot 1 string, the version only when it is non-null, and the actions array only
     * when the list is non-empty.
     */
    public JSONObject toJson() throws JSONException {
        int flag = Action.debugFlag;
        JSONObject ret = new JSONObject();
        config.writeTo(ret);
        conditions.writeTo(ret);
        if (!name.equals(jsonKeys[1])) {
            ret.put(jsonKeys[2], name);
        }
        if (version != null) {
            ret.put(jsonKeys[0], version.longValue());
        }
        if (!actions.isEmpty()) {
            // This local shadows the field, which is why the loop reads this.actions.
            JSONArray actions = new JSONArray();
            for (Action action : this.actions) {
                actions.put(action.toJson());
                if (flag != 0) break;
            }
            ret.put(jsonKeys[3], actions);
        }

        return ret;
    }

    /**
     * Target conditions come from the header, not from the footer.
     */
    @Override
    public List<Event> getTargetConditions() {
        return config.getEvents();
    }

    @Override
    public List<Event> getConditions() {
        return conditions.getEvents();
    }

    public List<? extends Action> getActions() {
        return actions;
    }

    public String getName() {
        return name;
    }

    public Long getVersion() {
        return version;
    }

    /**
     * Keeps only the target conditions that the resolver matches and serialises them with that
     * same resolver.
     */
    public JSONArray resolvedRulesJson(ClassResolver cr) throws JSONException {
        return Event.toJsonArrayFor(Event.filterMatching(getTargetConditions(), cr), cr);
    }

    /**
     * The complement of resolvedRulesJson: it keeps the target conditions the resolver does not
     * match.
     */
    public JSONArray unresolvedRulesJson(ClassResolver cr) throws JSONException {
        return Event.toJsonArrayFor(Event.filterNotMatching(getTargetConditions(), cr), cr);
    }

    @Override
    public boolean accept(AttributeVisitor visitor) {
        return visitor.visit(this);
    }

    /**
     * Copies the actions into a new list before wrapping it, so callers get an unmodifiable
     * snapshot that does not follow later changes to the backing list.
     */
    @Override
    public List<ChildComponent> getChildren() {
        return Collections.unmodifiableList(new ArrayList<>(getActions()));
    }
}
