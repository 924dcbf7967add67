/*
 * Holds a rule read from a JSON config: a name and a label, an audience Header, a rules Footer and
 * an unmodifiable list of components. The name and the label each fall back to a fixed default
 * when absent or empty. fromJson builds the rule and throws ConfigException if the component array
 * is missing. toJson writes the header and footer fields, then the name, label and components,
 * into one object. As a Condition it reports the footer's events as conditions and the header's
 * events as target conditions; as a ChildComponent it is a leaf.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named rule with conditions, target conditions and components.
 */
public class ConditionalRule implements Condition, ChildComponent {
    /**
     * Source of getConditions, and written back to JSON through writeTo.
     */
    private final Footer rules;
    private final String name;
    /**
     * Source of getTargetConditions.
     */
    private final Header audience;
    private final String label;
    private final List<Component> actions;
    /**
     * Key names and default values, filled by the static block and read by position in fromJson
     * and toJson.
     */
    private static final String[] keys;

    ConditionalRule(String name, String label, Header audience, Footer rules, List<Component> actions) {
        this.name = name;
        this.label = label;
        this.audience = audience;
        this.rules = rules;
        // Wrapped so that callers cannot change the components through this rule; the wrapper is a
        // view, so later changes to the passed list still show.
        this.actions = Collections.unmodifiableList(actions);
    }

    public static ConditionalRule fromJson(JSONObject object, ExecutionContext executionContext) throws ConfigException {
        // optString yields an empty string for an absent key, so the empty check is what picks the
        // default name.
        String name = object.optString(ConditionalRule.keys[7]);
        if (name == null || "".equals(name)) {
            name = ConditionalRule.keys[5];
        }
        String label = object.optString(ConditionalRule.keys[4]);
        if (label == null || "".equals(label)) {
            label = ConditionalRule.keys[8];
        }
        final Header audience = Header.fromJson(object, executionContext);
        final Footer rules = Footer.fromJson(object, executionContext);
        JSONArray jsonActions = object.optJSONArray(ConditionalRule.keys[6]);
        // A missing or non-array component entry is fatal, unlike a missing name or label.
        if (jsonActions == null) {
            throw new ConfigException(ConditionalRule.keys[3]);
        }
        List<Component> actions = Component.fromJsonArray(jsonActions);
        return new ConditionalRule(name, label, audience, rules, actions);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        audience.writeTo(result);
        rules.writeTo(result);
        result.put(ConditionalRule.keys[1], name);
        result.put(ConditionalRule.keys[2], label);
        if (actions != null) {
            result.put(ConditionalRule.keys[0], Component.toJsonArray(actions));
        }

        return result;
    }

    public VariableSet toQuery() {
        List<GateName> gateNames = new ArrayList<GateName>();
        // The gate name takes the label first, then the name, giving a one-gate VariableSet.
        gateNames.add(new GateName(label, name));
        return new VariableSet(gateNames, actions);
    }

    @Override
    public List<Event> getConditions() {
        return rules.getEvents();
    }

    @Override
    public List<Event> getTargetConditions() {
        return audience.getEvents();
    }

    @Override
    public boolean accept(AttributeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ChildComponent> getChildren() {
        // A leaf, so a tree walk stops here.
        return Collections.emptyList();
    }

    static {
        // XOR-decodes the stored strings.
        final String[] encoded = {"", "", "", "", "", "", "", "", ""};
        final String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            final char[] charArray = encoded[n].toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                final int mask;
                switch (i % 5) {
                    case 0: {
                        mask = 84;
                        break;
                    }
                    case 1: {
                        mask = 50;
                        break;
                    }
                    case 2: {
                        mask = 114;
                        break;
                    }
                    case 3: {
                        mask = 115;
                        break;
                    }
                    default: {
                        mask = 54;
                        break;
                    }
                }
                // Each char is XORed with a mask that cycles through five values by char index.
                charArray[i] = (char) (charArray[i] ^ mask);
            }
            decoded[n] = new String(charArray).intern();
        }
        keys = decoded;
    }
}
