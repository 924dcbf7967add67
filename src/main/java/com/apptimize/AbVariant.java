/*
 * Reads one variant from the server's metadata JSON and keeps it as an id-checked condition,
 * together with its test's id and name, its variant name, its participation time, its variables
 * and its visual changes. parse walks the variables array and turns each entry into a code-block
 * test definition, a collection value or a plain value, converting the raw JSON through toType.
 * Each variable is stored under a key built from its type, nested type and name. The variable map
 * and the change list are handed out only through unmodifiable wrappers.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of an experiment: the config node that decides whether the user gets it, with the
 * variables and visual changes it brings.
 */
class AbVariant extends IdCondition {
    static final String TEST_ID = "testId";
    static final String TEST_NAME = "testName";
    static final String VARIANT_ID = "variantId";
    static final String VARIANT_NAME = "variantName";
    static final String PARTICIPATION_TIME = "participationTime";
    static final String VARIABLES = "variables";
    static final String CHANGES = "changes";
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String NESTED_TYPE = "nestedType";
    static final String VALUE = "value";
    static final String BASELINE = "baseline";
    static final String METHOD = "method";

    private final Long testId;
    private final String testName;
    private final String variantName;
    private final Long participationTime;
    private final Map<String, VariableValue> variables;
    private final List<VariableSet> changes;

    AbVariant(Long testId, String testName, Long variantId, String variantName, Long participationTime,
              Map<String, VariableValue> variables, List<VariableSet> changes, Header header, Footer footer) {
        super(variantId, header, footer);
        this.testId = testId;
        this.testName = testName;
        this.variantName = variantName;
        this.participationTime = participationTime;
        // The wrappers block changes through the getters, but they are views, not copies, so later
        // changes to the maps passed in would still show through.
        this.variables = Collections.unmodifiableMap(variables);
        this.changes = Collections.unmodifiableList(changes);
    }

    /**
     * Reads a variant; a variable with a method is a code-block test, one with a nested type a collection.
     */
    static AbVariant parse(JSONObject json, ExecutionContext context) throws JSONException {
        // getLong throws JSONException when either id is missing; both ids are read before the
        // variables because a code-block test definition needs them.
        Long testId = json.getLong(TEST_ID);
        Long variantId = json.getLong(VARIANT_ID);
        Map<String, VariableValue> variables = new HashMap<String, VariableValue>();
        // optJSONArray gives null when the key is absent, and the loop test then ends at once,
        // leaving an empty variable map.
        JSONArray array = json.optJSONArray(VARIABLES);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String name = item.getString(NAME);
            String type = item.getString(TYPE);
            // With a null fallback, an entry without a nested type yields null here, which selects
            // the plain-value branch below.
            String nestedType = item.optString(NESTED_TYPE, null);
            boolean baseline = item.optBoolean(BASELINE);
            VariableValue value;
            // A method takes precedence, so an entry with both a method and a nested type becomes
            // a test definition, and its value is ignored.
            if (item.has(METHOD)) {
                value = new TestDefinition(name, item.getString(METHOD), baseline, testId, variantId);
            } else if (nestedType != null) {
                value = new StringVariableValue(type, nestedType, toType(type, nestedType, item.opt(VALUE)), baseline);
            } else {
                value = new VariableValue(type, toType(type, null, item.opt(VALUE)), baseline);
            }
            // Entries that build the same key overwrite one another, so the last one in the array
            // wins.
            variables.put(TestHelper.buildKey(type, nestedType, name), value);
        }
        // Test and variant names are required, while a missing participation time becomes null.
        return new AbVariant(testId, json.getString(TEST_NAME), variantId, json.getString(VARIANT_NAME),
                json.has(PARTICIPATION_TIME) ? json.getLong(PARTICIPATION_TIME) : null, variables,
                ChangeSet.fromJson(json.optJSONArray(CHANGES)).entries,
                Header.fromJson(json, context), Footer.fromJson(json, context));
    }

    /**
     * Converts a JSON value to the Java type of the variable type ({@link ApptimizeVar}), elements by the nested type.
     */
    static Object toType(String type, String nestedType, Object value) throws JSONException {
        // For example, a JSON 12 on a double-typed variable comes back as 12.0, and 12.7 on an
        // integer-typed one comes back as 12.
        return asType(type, nestedType, JsonConverter.toJava(value));
    }

    @SuppressWarnings("unchecked")
    private static Object asType(final String type, final String nestedType, Object value) {
        // intValue drops any fraction and wraps numbers outside the int range.
        if (value instanceof Number && ApptimizeVar.INTEGER.equals(type)) {
            return ((Number) value).intValue();
        }
        if (value instanceof Number && ApptimizeVar.DOUBLE.equals(type)) {
            return ((Number) value).doubleValue();
        }
        // replaceAll changes the converted list in place, so the list must be modifiable. Elements
        // take the nested type with no further nesting, so lists inside the elements are left
        // unconverted.
        if (value instanceof List && ApptimizeVar.LIST.equals(type)) {
            ((List<Object>) value).replaceAll(element -> asType(nestedType, null, element));
        }
        if (value instanceof Map && ApptimizeVar.DICTIONARY.equals(type)) {
            ((Map<String, Object>) value).replaceAll((key, element) -> asType(nestedType, null, element));
        }
        // A value that fits none of the cases is returned unchanged, for example a string on an
        // integer-typed variable.
        return value;
    }

    Long getTestId() {
        return testId;
    }

    String getTestName() {
        return testName;
    }

    String getVariantName() {
        return variantName;
    }

    /**
     * @return when the user first took part in this variant, as the server knows it; null if not known.
     */
    Long getParticipationTime() {
        return participationTime;
    }

    /**
     * @return the variables of this variant by key ({@link TestHelper#buildKey}).
     */
    Map<String, VariableValue> getVariables() {
        return variables;
    }

    List<VariableSet> getChanges() {
        return changes;
    }
}
