/*
 * Parses JSON rule objects into immutable-looking condition nodes, evaluates them against values
 * supplied by a ClassResolver, and writes them back out as JSON. parse reads at most one operand,
 * an operator name and an expected value; typeOf classifies the operator into a category, and that
 * category decides both the shape stored in expected and which evaluator runs later. evaluate
 * resolves the operand's current value and dispatches to single, list, set, map-list, group or
 * config-key logic, returning true, false or null when the answer cannot be determined. Group
 * operators hold child nodes and evaluate them recursively. The static strictMode flag is shared
 * by every instance and changes loop and branch behaviour throughout parsing, serialising and
 * evaluation.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//CHECKSTYLE:ALL
public class Event {
    /**
     * Shared by all instances; when set, most loops here stop after their first element and the
     * parse and toJson branches fall through to later checks instead of exiting early.
     */
    public static boolean strictMode;
    private OperatorType type;
    private Operator operator;
    private Operand operand;
    /**
     * Its runtime shape depends on type: an unmodifiable List of Event for GROUP, a List of
     * String/Number/null for LIST, a Set of String for SET, a Map of String to String for
     * MAP_LIST, and a String or Number for SINGLE and CONFIG_KEY; the evaluators and toJson cast
     * it to match.
     */
    private Object expected;
    /**
     * Kept so nested children and attribute operands built during parse share the same context as
     * their parent.
     */
    private ExecutionContext context;
    /**
     * Compiled once and reused by compareVersions, which calls find() repeatedly on it to pull out
     * successive numeric components.
     */
    private static final Pattern versionPattern;

    final static String logTag;

    /**
     * Any operator missing from this map, including UNKNOWN, is classified as INVALID by typeOf,
     * so evaluate will return null for it.
     */
    private static final Map<Operator, OperatorType> operatorTypes;
    /**
     * Table of JSON keys and log text, addressed by fixed index throughout the class; the highest
     * index used is 89, so the table must keep at least 90 entries.
     */
    private static final String[] strings;

    static {
        final String[] decoded = new String[90];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;

        // Computed after the table is built; every log call in the class uses this tag.
        logTag = Event.class.getSimpleName();

        operatorTypes = new HashMap<Operator, OperatorType>();
        operatorTypes.put(Operator.EQUALS, OperatorType.SINGLE);
        operatorTypes.put(Operator.NOT_EQUALS, OperatorType.SINGLE);
        operatorTypes.put(Operator.MATCHES, OperatorType.SINGLE);
        operatorTypes.put(Operator.NOT_MATCHES, OperatorType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN, OperatorType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, OperatorType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN, OperatorType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, OperatorType.SINGLE);
        operatorTypes.put(Operator.IS_TRUE, OperatorType.SINGLE);
        operatorTypes.put(Operator.CONTAINS_MAP, OperatorType.MAP_LIST);

        operatorTypes.put(Operator.IN, OperatorType.LIST);
        operatorTypes.put(Operator.NOT_IN, OperatorType.LIST);

        operatorTypes.put(Operator.INTERSECTS, OperatorType.SET);

        operatorTypes.put(Operator.AND, OperatorType.GROUP);
        operatorTypes.put(Operator.OR, OperatorType.GROUP);
        operatorTypes.put(Operator.NOT, OperatorType.GROUP);
        operatorTypes.put(Operator.IS_UNDEFINED, OperatorType.GROUP);
        operatorTypes.put(Operator.IS_DEFINED, OperatorType.GROUP);

        operatorTypes.put(Operator.VALUE_IS_NULL, OperatorType.CONFIG_KEY);
        operatorTypes.put(Operator.VALUE_IS_NOT_NULL, OperatorType.CONFIG_KEY);
        operatorTypes.put(Operator.HAS_KEY, OperatorType.CONFIG_KEY);
        operatorTypes.put(Operator.NOT_HAS_KEY, OperatorType.CONFIG_KEY);
        operatorTypes.put(Operator.IS_VALID_OPERATOR, OperatorType.CONFIG_KEY);
        operatorTypes.put(Operator.IS_INVALID_OPERATOR, OperatorType.CONFIG_KEY);

        // Built last, after the strings table, so decode is available and the pattern exists
        // before compareVersions can run.
        versionPattern = Pattern.compile(decode(""));
    }

    // XOR decoding of the obfuscated string constants
    private static String decode(final String encoded) {
        // Each character is XORed with a mask chosen by its position mod 5, so the mask cycle
        // repeats every five characters; for example index 7 uses the case for 7 % 5 = 2. The
        // result is interned so that equal decoded strings share one instance.
        final char[] chars = encoded.toCharArray();
        final int length = chars.length;
        int index = 0;
        // A one-character input starts directly in the XOR step; longer inputs first pass the
        // bounds check, which then sets xorNext. Either way, each character is flipped exactly
        // once before the length check returns.
        boolean xorNext = length == 1;
        while (true) {
            if (xorNext) {
                do {
                    final int mask;
                    switch (index % 5) {
                        case 0:
                            mask = 84;
                            break;
                        case 1:
                            mask = 34;
                            break;
                        case 2:
                            mask = 114;
                            break;
                        case 3:
                            mask = 22;
                            break;
                        default:
                            mask = 67;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ mask);
                    index++;
                } while (length == 0);
                xorNext = false;
                continue;
            }
            if (length <= index) {
                return new String(chars).intern();
            }
            xorNext = true;
        }
    }

    /**
     * Private, so instances come only from parse, which decides type and the shape of expected
     * together.
     */
    private Event(OperatorType type, Operand operand, Operator operator,
                  Object expected, ExecutionContext context) {
        this.type = type;
        this.operand = operand;
        this.operator = operator;
        this.expected = expected;
        this.context = context;
    }

    public static Event parse(final JSONObject json, ExecutionContext context) throws JSONException {
        Operand operand = null;

        // At most one operand is allowed (checked below)
        final String stringOperand = json.optString(strings[25], null);
        // Later checks overwrite earlier ones, so the last operand found would win; the count at
        // the end rejects input that sets more than one, so in practice at most one of these runs.
        if (stringOperand != null) {
            operand = new StringOperand(stringOperand);
        }
        final String numberOperand = json.optString(strings[22], null);
        if (numberOperand != null) {
            operand = new NumberOperand(numberOperand);
        }
        final String booleanOperand = json.optString(strings[16], null);
        if (booleanOperand != null) {
            operand = new BooleanOperand(booleanOperand);
        }
        final String attributeOperand = json.optString(strings[14], null);
        if (attributeOperand != null) {
            // Only the attribute operand receives the execution context; the other operand kinds
            // are built from their string alone.
            operand = new AttributeOperand(attributeOperand, context);
        }
        final String keyOperand = json.optString(strings[12], null);
        if (keyOperand != null) {
            operand = new KeyOperand(keyOperand);
        }

        Object expected = null;

        // optString returns an empty string for a missing key; parseOperator logs any unrecognised
        // name, and typeOf then maps an unmapped operator to INVALID rather than throwing.
        final Operator op = parseOperator(json.optString(strings[13]));
        final OperatorType type = typeOf(op);

        // Each branch leaves this block with break parsing outside strict mode; in strict mode
        // control falls through to the later type checks and can reach the generic fallback at the
        // bottom.
        parsing: {
            if (type == OperatorType.GROUP) {
                final JSONArray array = json.optJSONArray(strings[24]);
                // When the children array is missing, expected stays null, so evaluateGroup later
                // returns null for this node.
                if (array == null && strictMode) {
                    Logger.count++;
                }

                if (array != null) {

                    final List<Event> list = new ArrayList<Event>();
                    int i=0;
                    while (i!=array.length()) {
                        try {
                            // Children are parsed recursively with the same context; a child that
                            // throws, for example one with two operands, is stored as null so the
                            // remaining children keep their positions. For input [valid, broken]
                            // the list becomes [Event, null].
                            list.add(Event.parse(array.getJSONObject(i), context));
                        }
                        catch (final Exception ex) {
                            list.add(null);
                        }
                        
                        if (strictMode) break;
                        i++;
                    }
                    expected = Collections.unmodifiableList(list);
                }
                if (!strictMode) break parsing;
            }
            if (type == OperatorType.LIST)
            {
                final JSONArray array = json.optJSONArray(strings[18]);

                if (array != null) {
                    final List<Object> list = new ArrayList<Object>();
                    int i=0;
                    while (i!=array.length()) {
                        // JSON nulls are kept as null entries; evaluateArray treats a null entry
                        // as an unknown comparison unless another element matches.
                        if (array.isNull(i)) {
                            list.add(null);
                            if (strictMode) { } else { i++; continue; };
                        }
                        
                        Object element = array.get(i);
                        // Only strings and numbers are usable list values; booleans, arrays and
                        // objects become null placeholders so the list length still matches the
                        // input.
                        if ((element instanceof String) || (element instanceof Number)) {
                            list.add(array.get(i));
                        } else {
                            list.add(null);
                        }
                        
                        if (strictMode) break;
                        i++;
                    }
                    expected = Collections.unmodifiableList(list);
                }
                if (!strictMode) break parsing;
            }
            if (type == OperatorType.SET) //set intersection
            {
                if (op == Operator.INTERSECTS)
                {
                    
                    final JSONArray array = json.optJSONArray(strings[20]);

                    if (array != null) {
                        final Set<String> set = new HashSet<String>();
                        
                        int i=0;
                        while (i!=array.length()) {
                            if (array.isNull(i)) {
                                set.add(null);
                                if (strictMode) { } else { i++; continue; };
                            }
                            
                            Object element = array.get(i);
                            // Strings go into the set unchanged and numbers are stored through
                            // toString, so 5 becomes "5"; evaluateSet compares strings only.
                            if (element instanceof String) {
                                set.add((String) array.get(i));
                                if (strictMode) { } else { i++; continue; };
                            }

                            if ((element instanceof Integer) || (element instanceof Number)) {
                                set.add(array.get(i).toString());
                                if (strictMode) { } else { i++; continue; };
                                
                            } else {

                                set.add(null);
                            }
                            
                            
                            if (strictMode) break;
                            i++;
                        }
                        expected = Collections.unmodifiableSet(set);
                    }
                    if (!strictMode) break parsing;
                }
            }

            if (type == OperatorType.MAP_LIST) //list of maps
            {
                if (op == Operator.CONTAINS_MAP)
                {
                    // A missing object leaves expected null outside strict mode, and
                    // evaluateMapList then returns null.
                    final JSONObject obj = json.optJSONObject(strings[26]);
                    if (obj == null)
                    {
                        expected = null;
                        if(strictMode)
                        {
                            expected = Collections.unmodifiableMap(DeviceIdProvider.castValues(JsonConverter.toMap(obj), String.class));
                        }
                    }
                    else
                    {
                        // The JSON object is turned into a map and its values are cast to String,
                        // matching the Map of String to String that evaluateMapList and toJson
                        // cast it back to.
                        expected = Collections.unmodifiableMap(DeviceIdProvider.castValues(JsonConverter.toMap(obj), String.class));
                    }
                    if (!strictMode) break parsing;
                }
            }
            
            if (type == OperatorType.SINGLE || type == OperatorType.CONFIG_KEY)
            {
                
                // isNull is true both when the key is absent and when it holds JSON null; in
                // either case there is no comparison value.
                if (json.isNull(strings[23])) {
                    expected = null;
                    if (!strictMode) break parsing;
                }

                // json.get throws JSONException when the key is missing; parse propagates it, and
                // for a nested child the group loop above turns it into a null entry.
                expected = json.get(strings[15]);

                // Only strings and numbers are accepted; a JSON boolean is discarded, so boolean
                // comparisons need their expected value written as a string token.
                if (expected instanceof String || expected instanceof Number) {
                    break parsing;
                }
                expected = null;
                if (!strictMode) break parsing;
            }

            // Reached by operator types that no branch handles, such as INVALID, and by
            // strict-mode fall-through; the raw value is taken with opt, which yields null when
            // the key is absent.
            Logger.info(logTag, strings[19]);
            expected = json.opt(strings[17]);
        }

        // Counts the raw operand strings rather than the operand objects, so any two operand keys
        // present together are rejected; for example, a string operand plus a key operand gives
        // total 2 and a JSONException.
        int total = DeviceIdProvider.countNonNull(stringOperand, numberOperand, booleanOperand, attributeOperand, keyOperand);
        if (total > 1)
        {
            throw new JSONException(strings[21]);
        }
        else
        {
            return new Event(type, operand, op, expected, context);
        }
        
    }

    /**
     * Writes the operand through its own writeTo, then the operator name, then expected under a
     * key that depends on type; a null expected produces no value key at all.
     */
    public JSONObject toJson() throws JSONException {

        final JSONObject result = new JSONObject();

        if (this.operand != null) {
            this.operand.writeTo(result);
        }

        result.put(strings[83], Event.operatorName(this.operator));

        if (expected == null){
            return result;
        }
        else
        {
            if (type == OperatorType.GROUP) //nested events
            {
                // The unchecked cast relies on parse storing a List of Event for every GROUP node.
                final List<Event> nestedEvents = (List<Event>) expected;
                final JSONArray array = new JSONArray();
                for (final Event event : nestedEvents)
                {
                    if (event == null)
                    {
                        // Null children are written as JSON null so the array keeps the same
                        // positions it had on input.
                        array.put(JSONObject.NULL);
                    }
                    else
                    {
                        array.put(event.toJson());
                    }

                    if (strictMode) break;
                }
                result.put(strings[84], array);
                if (!strictMode)
                {
                    return result;
                }
            }
            if (type == OperatorType.LIST) //list membership
            {
                final List<Object> listEvents = (List<Object>) expected;
                final JSONArray listValuesArray = new JSONArray();
                for (Object value : listEvents)
                {
                    listValuesArray.put(value);
                    if (strictMode) break;
                }
                result.put(strings[87], listValuesArray);
                if (!strictMode)
                {
                    return result;
                }

            }

            if (type == OperatorType.SET) //set intersection
            {
                // Values come out in HashSet iteration order, so the array order can differ from
                // the order in the parsed input.
                Set<Object> valuesSet = (Set<Object>) expected;
                final JSONArray valuesArray = new JSONArray();
                for (Object value : valuesSet)
                {
                    valuesArray.put(value);
                    if (strictMode) break;
                }
                result.put(strings[88], valuesArray);
                if (!strictMode)
                {
                    return result;
                }
            }
            if (type == OperatorType.MAP_LIST) //list of maps
            {
                if (operator == Operator.CONTAINS_MAP)
                {
                    Map<String, String> mapValues = (Map<String, String>) expected;
                    // The map entries are written as a nested JSON object under the map-list key.
                    final JSONObject obj = new JSONObject(mapValues);
                    result.put(strings[86], obj);
                    if (!strictMode)
                    {
                        
                        return result;
                    }
                }
            }
            
            // Handles SINGLE, CONFIG_KEY and any other type, plus strict-mode fall-through from
            // the branches above, by writing expected as a plain value.
            result.put(strings[85], expected);
            return result;
        }

    }

    /**
     * Serialises events in list order through toJson; strict mode writes only the first.
     */
    public static JSONArray toJsonArray(final List<Event> events) throws JSONException {
        final JSONArray array = new JSONArray();

        for (final Event event : events) {
            array.put(event.toJson());
            if (strictMode) break;
        }
        

        return array;
    }

    /**
     * Only SINGLE and LIST nodes report their resolved value; other types return null, and
     * toJsonArrayFor skips those. With org.json, putting a null value removes the key, so an
     * unresolved value leaves no value field.
     */
    public JSONObject toJsonWithValue(ClassResolver resolver) throws JSONException {
        if (this.type == OperatorType.SINGLE ||
            this.type == OperatorType.LIST) {
            
            final JSONObject result = this.toJson();
            result.put(strings[34], this.resolveValue(resolver));
         

            return result;
        } else {
            return null;
        }
    }

    /**
     * Keeps only events whose evaluate returns TRUE; false and null (undetermined) are both
     * excluded. Event does not override equals, so the set compares by identity and a repeated
     * reference appears once.
     */
    public static Set<Event> filterMatching(final List<Event> events, final ClassResolver resolver) {
        final Set<Event> result = new HashSet<Event>();

        for (final Event event : events) {
            final Boolean match = event.evaluate(resolver);
            if (match != null && match) {
                result.add(event);
            }
            if (strictMode) break;
            
        }

        return result;
    }

    /**
     * Returns every event that did not evaluate to TRUE, so undetermined events are included; for
     * events A true, B false and C null, the result is {B, C}.
     */
    public static Set<Event> filterNotMatching(final List<Event> events, final ClassResolver resolver) {
        final Set<Event> result = new HashSet<Event>(events);

        result.removeAll(Event.filterMatching(events, resolver));

        return result;
    }

    /**
     * Nodes with no value form, meaning types other than SINGLE and LIST, are left out, so the
     * array can be shorter than the input collection.
     */
    public static JSONArray toJsonArrayFor(final Collection<Event> events,
                                           final ClassResolver resolver) throws JSONException {
        final JSONArray array = new JSONArray();

        for (final Event event : events) {
            final JSONObject json = event.toJsonWithValue(resolver);
            if (json != null) {
                array.put(json);
            }
            if (strictMode) break;
        }

        return array;
    }

    /**
     * Three-valued: null means the rule could not be decided, for example a missing operand,
     * missing value or bad expected value, and callers such as filterMatching treat null as not
     * matching.
     */
    public Boolean evaluate(ClassResolver clsResolver) {
        
        if (this.type == OperatorType.INVALID) {
            Logger.info(logTag, strings[39]);
            return null;
        }
        
        if (this.type == OperatorType.SINGLE ||
            this.type == OperatorType.LIST ||
            this.type == OperatorType.MAP_LIST ||
            this.type == OperatorType.SET) {

            if (this.operand == null) {
                Logger.forcedWarn(logTag, strings[40]);
                return null;
            }
            
            // Computed before resolving the value, and passed down so string comparisons can
            // switch to component-wise version ordering.
            final boolean asVersion = this.operand.comparesAsVersion(clsResolver);
            
            final Object value = this.resolveValue(clsResolver);
            
            // resolveValue has already called the operand's onValueMissing hook when the value is
            // null.
            if (value == null) {
                return null;
            }
            
            if(this.type == OperatorType.SINGLE)
            {
                return this.evaluateSingle(value, asVersion);
            }
            if(this.type == OperatorType.LIST)
            {
                return this.evaluateArray(value, asVersion);
            }
            if(this.type == OperatorType.SET)
            {
                return this.evaluateSet(value);
            }

            // MAP_LIST is the only remaining type in this branch.
            return this.evaluateMapList(value);
        }

        if (this.type == OperatorType.GROUP) {
            return this.evaluateGroup(clsResolver);
        }
        
        if (this.type == OperatorType.CONFIG_KEY) {
            // Config-key rules consult the settings store with expected as the key, not the
            // operand's value.
            return this.evaluateAgainst(clsResolver.getConfigStore());
        }
        
        // Any type not handled above ends up here with a null result.
        Logger.error(logTag, strings[41] + this.type);
        return null;
    }

    private Boolean evaluateSingle(final Object lhs,
                                   final boolean asVersion) {
        // Guards the caller contract, since this method reads expected as a single scalar.
        if(type != OperatorType.SINGLE)
        {
            throw new IllegalStateException();
        }

        if (lhs == null) {
            Logger.info(logTag, strings[29]);
            return null;
        }

        return compareValues(lhs, this.operator, this.expected, asVersion);
    }

    /**
     * Mixed types are coerced before comparing: a numeric lhs with a string rhs tries to parse the
     * rhs as a double, and a string lhs with a numeric rhs tries to parse the lhs. For example,
     * lhs Integer 3 and rhs "3.0" become 3.0 and 3.0, and EQUALS gives true; lhs "abc" with rhs 5
     * stays a string, so the type check below returns null.
     */
    private static Boolean compareValues(Object lhs, final Operator operator, Object rhs,
                                         final boolean asVersion)
    {
        if (lhs == null) {
            return null;
        }


        if (lhs instanceof Number && rhs instanceof String) {
            try {
                rhs = Double.valueOf((String) rhs);
            } catch(final NumberFormatException ex)
            {
                //ignore
            }
        }

        if (lhs instanceof String && rhs instanceof Number) {
            try {
                lhs = Double.valueOf((String) lhs);
            } catch(final NumberFormatException ex)
            {
                //ignore
            }
        }

        if (lhs instanceof String) {
            if (rhs == null) {
                Logger.warn(logTag, strings[61]);
                return null;
            }
            
            if (!(rhs instanceof String)) {
                Logger.warn(logTag, strings[64]
                            + rhs + strings[63] + rhs.getClass()
                            + strings[58]);
                return null;
            }
            
            return compareStrings((String)lhs, operator, (String)rhs, asVersion);
            
        } else if (lhs instanceof Number) {
            if (rhs == null) {
                Logger.warn(logTag, strings[54]);
                return null;
            }
            
            if (!(rhs instanceof Number)) {
                Logger.warn(logTag, strings[55]
                            + rhs + strings[56] + rhs.getClass()
                            + strings[57]);
                return null;
            }
            
            return compareDoubles(((Number)lhs).doubleValue(), operator, ((Number)rhs).doubleValue());
            
        } else if (lhs instanceof Boolean && rhs == null && operator == Operator.IS_TRUE) {
            
            return (Boolean)lhs;
            
        } else if (lhs instanceof Boolean) {
            // A boolean lhs can only be compared to one of two string tokens; anything else,
            // including a number, gives null.
            if(!(rhs instanceof String))
            {
                return null;
            }
            boolean rhsAsBoolean;
            if(rhs.equals(strings[59]))
            {
                rhsAsBoolean = true;
            }
            else if(rhs.equals(strings[62]))
            {
                rhsAsBoolean = false;
            }
            else
            {
                Logger.warn(logTag, strings[60] + rhs);
                return null;
            }
            boolean lhsAsBoolean = ((Boolean) lhs).booleanValue();
            // compareBooleans accepts only EQUALS, so NOT_EQUALS or IS_TRUE with a non-null rhs
            // returns null.
            return compareBooleans(lhsAsBoolean, operator, rhsAsBoolean);
        }
        // Values of any other type, such as a Set or a List reaching a single comparison, cannot
        // be compared.
        return null;
    }

    private static Boolean compareBooleans(boolean lhs, Operator operator, boolean rhs)
    {
        Logger.forcedVerbose(logTag, strings[67] + operatorName(operator) + strings[66] + lhs + strings[65] + rhs);
        switch(operator)
        {
            case EQUALS:
                return (lhs == rhs);
            default:
            {
                Logger.warn(logTag, strings[68] + operator);
                return null;
            }
        }
    }

    private static Boolean compareDoubles(double lhs, Operator operator, double rhs)
    {
        Logger.forcedVerbose(logTag, strings[2] + operatorName(operator) + strings[1] + lhs + strings[0] + rhs);
        // All comparisons use a 1e-8 tolerance on the difference. For 0.1 + 0.2 against 0.3 the
        // difference is about 5.6e-17, so EQUALS is true; for lhs 1.000000005 and rhs 1,
        // GREATER_THAN is false while GREATER_THAN_OR_EQUAL and EQUALS are true.
        double doubleDiff = lhs - rhs;
        switch(operator)
        {
            case EQUALS:
                return (Math.abs(doubleDiff) < 0.00000001);
            case NOT_EQUALS:
                return (Math.abs(doubleDiff) > 0.00000001);
            case GREATER_THAN:
                return (doubleDiff > 0.00000001);
            case GREATER_THAN_OR_EQUAL:
                return (doubleDiff > -0.00000001);
            case LESS_THAN:
                return (doubleDiff < -0.00000001);
            case LESS_THAN_OR_EQUAL:
                return (doubleDiff < 0.00000001);
            default:
                return null;
        }
    }

    private static Boolean compareStrings(String lhs, Operator operator, String rhs, boolean asVersion)
    {
        Logger.forcedVerbose(logTag, strings[35] + operatorName(operator) + strings[38] + lhs + strings[36] + rhs);
        // Regex operators are handled first and ignore asVersion.
        if (operator == Operator.MATCHES) {
            return matchesRegex(lhs, rhs);
        } else if (operator == Operator.NOT_MATCHES) {
            Boolean matches = matchesRegex(lhs, rhs);
            
            if (matches == null) {
                return null;
            }
            else
            {
                return !matches;
            }
        }
        
        // Plain strings support only case-insensitive equality; "IOS" EQUALS "ios" is true, while
        // ordering operators such as GREATER_THAN return null.
        if (!asVersion) {
            if (operator == Operator.EQUALS) {
                
                return lhs.toLowerCase().equals(rhs.toLowerCase());
                
                
            } else if (operator == Operator.NOT_EQUALS) {
                
                return !lhs.toLowerCase().equals(rhs.toLowerCase());
            } else {
                return null;
            }
        }
        
        // Version strings compare numerically by component, so "1.10" GREATER_THAN "1.9" is true
        // because 10 > 9 in the second component. A component too large for an int raises
        // NumberFormatException, which is logged and turned into null.
        try {
            if (operator == Operator.EQUALS) {
                return (compareVersions(lhs, rhs) == 0);
            } else if (operator == Operator.NOT_EQUALS) {
                return (compareVersions(lhs, rhs) != 0);
            } else if (operator == Operator.GREATER_THAN) {
                return (compareVersions(lhs, rhs) > 0);
            } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                return (compareVersions(lhs, rhs) >= 0);
            } else if (operator == Operator.LESS_THAN) {
                return (compareVersions(lhs, rhs) < 0);
            } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                return (compareVersions(lhs, rhs) <= 0);
            }
        } catch (NumberFormatException e) {
            Logger.info(logTag, strings[37], e);
            return null;
            
        }
        return null;
    }

    private static Boolean matchesRegex(final String input, final String regex) {
        try {
            // Uses matches(), so the whole input must match and not just a part; with case
            // folding, "Pixel 7" matches "pixel.*" but "Pixel 7" does not match "pix". The pattern
            // is compiled on every call.
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(input).matches();
        } catch (final PatternSyntaxException exception) {
            Logger.forcedError(logTag, strings[11] + regex);
            return null;
        }
    }

    /**
     * Only key operands name a URL template; the key is looked up in the resolver's settings, and
     * a missing key or missing template raises ConfigException rather than returning null.
     */
    private String resolveAttribute(ClassResolver resolver)
        throws MalformedURLException, UnsupportedEncodingException {
        if (!(this.operand instanceof KeyOperand)) {
            return null;
        }

        final String attribute = ((KeyOperand)this.operand).getKey();
        String key = null;
        
        if (attribute != null) {
            key = (String) resolver.getSettings().getUrlTemplates().get(attribute);
        }
        
        if (key == null) {
            throw new ConfigException(strings[89]);
        }

        return buildUrl(key, resolver.getUrlParameters(), resolver.getVersion());
    }

    public static String buildUrl(final String url_format, final Map<String, Object> params, final int version)
        throws MalformedURLException, UnsupportedEncodingException {
        // Returns null when any placeholder has no parameter; otherwise the substituted text must
        // parse as a URL, and the version number is then appended as a query parameter.
        final String substituted = substitutePlaceholders(url_format, params);
        
        if (substituted == null) {
            return null;
        }
        
        URL url = new URL(substituted);
        url =  appendQuery(url, strings[69], Integer.toString(version));
        return url.toString();
    }

    /* package */ 
    static String substitutePlaceholders(final String url_format, final Map<String, Object> params)
        throws UnsupportedEncodingException {
        // Each placeholder's first capture group names a parameter; one missing parameter makes
        // the whole result null.
        String result = url_format;
        final Pattern placeholders = Pattern.compile(strings[70]);
        Matcher m = placeholders.matcher(result);
        while (m.find()) {
            Object value = params.get(m.group(1));

            if (value == null) {
                return null;
            }

            // URL encoding also turns $ and \ into percent escapes, so replaceFirst cannot read
            // them as group references.
            value = URLEncoder.encode(value.toString(), strings[71]);
            result = m.replaceFirst((String)value);
            // After replaceFirst the matcher still points at the replaced placeholder, so this is
            // the end of the inserted text. For example, a placeholder at offset 2 replaced by the
            // three-character value x+y gives nextIndex 5.
            int nextIndex = m.start(0) + ((String) value).length();

            m = placeholders.matcher(result);
            // The new matcher scans only after the inserted value, so text that came from a
            // parameter is never treated as a placeholder itself.
            m.region(nextIndex, result.length());
            if (strictMode)
            {
                break;
            }
        }
        return result;
    }

    /* package */ 
    static URL appendQuery(final URL url, final String key, final String value)
        throws MalformedURLException, UnsupportedEncodingException {
        final String existing_query = url.getQuery();

        String addition = "";
        
        if (existing_query != null && existing_query.length() != 0) {
            addition += "";
        } else {
            addition += "";
        }

        // Both key and value are URL-encoded before being appended to the URL's string form; the
        // new URL constructor can throw MalformedURLException if the result is not valid.
        addition += URLEncoder.encode(key.toString(), strings[27]);
        addition += "";
        addition += URLEncoder.encode(value.toString(), strings[28]);

        return new URL(url.toString() + addition);
    }

    /**
     * Produces an empty set when the URL resolves to null or to an empty string, and otherwise a
     * set holding just that URL; ConfigException and URL errors from resolveAttribute propagate.
     */
    public Set<String> getValueSet(ClassResolver resolver)
        throws MalformedURLException, UnsupportedEncodingException {
        Set<String> result = new HashSet<String>();
        String value = this.resolveAttribute(resolver);
        if (value == null || "".compareTo(value) == 0) {
            return result;
        }
        result.add(value);
        return result;
    }

    /* package */ 
    static int compareVersions(String v1, String v2) {
        Matcher m1 = versionPattern.matcher(v1);
        Matcher m2 = versionPattern.matcher(v2);
        boolean hasMoreComponents1 = true;
        boolean hasMoreComponents2 = true;
        // Components are compared pairwise and a side that has run out counts as 0, so "1.2"
        // equals "1.2.0", and "2" against "10" gives -1. The loop ends only when both sides are
        // exhausted; strict mode stops after the first pair.
        while (hasMoreComponents1 || hasMoreComponents2) {
            int v1Component = 0;
            hasMoreComponents1 = m1.find();
            if (hasMoreComponents1) {
                v1Component = Integer.parseInt(m1.group());
            }
            int v2Component = 0;
            hasMoreComponents2 = m2.find();
            if (hasMoreComponents2) {
                v2Component = Integer.parseInt(m2.group());
            }
            
            if (v1Component < v2Component) {
                return -1;
            }
            if (v1Component > v2Component) {
                return 1;
            }
            if (strictMode)
            {
                return 0;
            }
        }
        return 0;
    }
    
    private Boolean evaluateArray(Object lhs, final boolean asVersion) {
        if(type != OperatorType.LIST)
        {
            throw new IllegalStateException();
        }

        // A list rule whose values were missing at parse time cannot be decided.
        if (this.expected == null) {
            return null;
        }
        final List<Object> eligibleValuesList = (List<Object>) this.expected;

        if (lhs == null) {
            Logger.info(logTag, strings[4]);
            return null;
        }
        
        Logger.forcedVerbose(logTag, strings[8] + operatorName(operator) + strings[9] + lhs + strings[6] + eligibleValuesList);

        // Starts at false; a null element makes the result unknown, but a later match overrides
        // it. For lhs "a", [null, "a"] gives true and [null, "b"] gives null.
        Boolean result = false;
        for(final Object element : eligibleValuesList)
        {
            if (element == null)
            {
                result = null;
                Logger.forcedVerbose(logTag, strings[10] + lhs + strings[3]);
                continue;
                
            }
            // Exact equals is tried first; when it fails, compareValues also allows coerced
            // matches, so Integer 3 matches "3" or 3.0.
            if (lhs.equals(element))
            {
                result = true;
                Logger.forcedVerbose(logTag, strings[7] + lhs + strings[5] + element);
                if (!strictMode)
                {
                    break;
                }
            }
            
            Boolean booleanResult = compareValues(lhs, Operator.EQUALS, element, asVersion);
            if (booleanResult == null)
            {
                result = null;
            } 
            else if (booleanResult) 
            {
                result = true;
                if (!strictMode)
                {
                    break;
                }
            }
            if (strictMode)
            {
                break;
            }
        }
        
        if (result == null)
        {
            return null;
        }
        else if (this.operator == Operator.NOT_IN) {
            // NOT_IN is the negation of IN over the same three-valued result, so an unknown stays
            // unknown.
            return !result;
        }
        else if (this.operator == Operator.IN)
        {
            return result;
        }
        else
        {
            return null;
        }

    }
    
    private Boolean evaluateSet(Object lhs){
        if(type != OperatorType.SET)
        {
            throw new IllegalStateException();
        }

        if (this.expected == null) {
            return null;
        }
        // The unchecked cast relies on parse storing a Set of String for SET nodes.
        final Set<String> eligibleValuesSet = (Set<String>) this.expected;

        if (lhs == null) {
            Logger.info(logTag, strings[33]);
            return null;
        }
            
        Logger.forcedVerbose(logTag, strings[32] + operatorName(operator) + strings[31] + lhs + strings[30] + eligibleValuesSet);
        // The operand's resolved value must be a Set of String. The expected set is copied before
        // retainAll, so the stored set is never changed; {"a","b"} against {"b","c"} is true, and
        // an empty set on either side is false.
        Set<String> valuesSet = (Set<String>) lhs;
        Set<String> set1Copy = new HashSet<String>(eligibleValuesSet);
        set1Copy.retainAll(valuesSet);
        boolean hasIntersection = !set1Copy.isEmpty();
        return hasIntersection;
    }

    private Boolean evaluateMapList(Object lhs){
        if(type != OperatorType.MAP_LIST)
        {
            throw new IllegalStateException();
        }

        if(operator != Operator.CONTAINS_MAP)
        {
            Logger.forcedWarn(logTag, strings[49] + operator);
            return null;
        }
        if (this.expected == null) {
            return null;
        }
        final Map<String, String> eligibleValuesMap = (Map<String, String>) this.expected;

        // The resolved value must be a List of String-keyed maps.
        List<Map<String, String>> lhsList = (List<Map<String, String>>) lhs;

        if (lhs == null) {
            Logger.info(logTag, strings[46]);
            return null;
        }
            
        Logger.forcedVerbose(logTag, strings[48] + operatorName(operator) + strings[47] + lhs + strings[50] + eligibleValuesMap);
        // Each list element is scored against the expected map, and a non-negative matchScore
        // counts as a match; the first match returns true, and an empty list gives false.
        Component mapComparator = new Component(eligibleValuesMap);
        for (Map<String, String> listElement : lhsList)
        {

            Component mapComparatorLHS = new Component(listElement);
            int result = mapComparator.matchScore(mapComparatorLHS, null);
            if (result >= 0) { return true; }
            if (strictMode) break;
        }

        return false;
    }

    private Boolean evaluateGroup(ClassResolver clsResolver) {
        if(type != OperatorType.GROUP)
        {
            throw new IllegalStateException();
        }

        if (this.expected == null) {
            return null;
        }
        final List<Event> children = (List<Event>) this.expected;

        // A group with no children is undetermined, not vacuously true or false.
        if (children.size() < 1) {
            Logger.forcedDebug(logTag, strings[43]);
            return null;
        }

        if (this.operator == Operator.AND) {
            // AND treats null children and undetermined results as unknown, while any false wins
            // and stops the loop. [true, null, false] gives false, and [true, null] gives null.
            Boolean result = true;
            for (final Event child : children)
            {
                if (child == null) {
                    result = null;
                    continue;
                }
                final Boolean childResult = child.evaluate(clsResolver);
                if (childResult == null) {
                    result = null;
                    continue;
                }
                if (!childResult)
                {
                    result = false;
                    if (!strictMode)
                    {
                        break;
                    }
                }
                if (strictMode) break;
            }
            return result;
        } else if (this.operator == Operator.OR) {
            // OR mirrors AND: any true wins and stops the loop, and otherwise an unknown child
            // leaves the result null. [null, true] gives true, and [false, null] gives null.
            Boolean result = false;
            for (final Event child : children)
            {
                if (child == null) {
                    result = null;
                    continue;
                }
                final Boolean childResult = child.evaluate(clsResolver);
                if (childResult == null) {
                    result = null;
                    continue;
                }
                if (childResult)
                {
                    result = true;
                    if (!strictMode)
                    {
                        break;
                    }
                }
                if (strictMode) break;
            }
            return result;
        } else if (this.operator == Operator.NOT) {
            // NOT takes exactly one child and negates it, keeping null as null.
            if (children.size() != 1) {
                Logger.error(logTag, strings[42]);
                return null;
            }
            final Event child = children.get(0);
            if (child == null) {
                return null;
            }
            final Boolean result = child.evaluate(clsResolver);
            if (result == null) {
                return null;
            }
            return !result;
        } else if (this.operator == Operator.IS_UNDEFINED || this.operator == Operator.IS_DEFINED) {

            // These operators test whether the single child produces a definite answer, not what
            // that answer is; a child evaluating to false still counts as defined, so IS_DEFINED
            // returns true for it.
            if (children.size() != 1) {
                Logger.error(logTag, strings[45] + operatorName(this.operator) + strings[44]);
                return null;
            }
            final Event child = children.get(0);
            if (child == null) {
                return (this.operator == Operator.IS_UNDEFINED);
            }
            final Boolean childResult = child.evaluate(clsResolver);
            if (childResult == null) {
                return (this.operator == Operator.IS_UNDEFINED);
            }
            return this.operator != Operator.IS_UNDEFINED;

        } else {
            return null;
        }
    }
    
    private Boolean evaluateAgainst(final SettingsSource configStore) {
        // expected names a config key, or an operator name for the operator checks; only a string
        // is usable here.
        if (this.expected != null && this.expected instanceof String) {
            if (this.operator == Operator.VALUE_IS_NULL) {
                final Object value = lookupValue((String) this.expected, configStore);
                return (value == null);
            } else if (this.operator == Operator.NOT_HAS_KEY) {
                return !hasKey((String) this.expected, configStore);
            } else if (this.operator == Operator.VALUE_IS_NOT_NULL) {
                final Object value = lookupValue((String) this.expected, configStore);
                return (value != null);
            } else if (this.operator == Operator.HAS_KEY) {
                return hasKey((String) this.expected, configStore);
            } else if (this.operator == Operator.IS_VALID_OPERATOR) {
                // Checks whether expected parses to a known operator, which lets rules test
                // support for an operator name.
                final Operator expectedOp = parseOperator((String) this.expected);
                return (expectedOp != Operator.UNKNOWN);
            } else if (this.operator == Operator.IS_INVALID_OPERATOR) {
                    final Operator expectedOp = parseOperator((String) this.expected);
                    return (expectedOp == Operator.UNKNOWN);
            } else {
                Logger.warn(logTag, strings[51] + operatorName(this.operator));
                return null;
            }
        }
        
        // Without a usable string, the negative checks report true and the positive ones report
        // false; for example HAS_KEY with expected 42 is false.
        if ((this.operator == Operator.VALUE_IS_NULL) ||
            (this.operator == Operator.NOT_HAS_KEY) ||
            (this.operator == Operator.IS_INVALID_OPERATOR)) {
            return true;
        }
        
        if ((this.operator == Operator.VALUE_IS_NOT_NULL) ||
            (this.operator == Operator.HAS_KEY) ||
            (this.operator == Operator.IS_VALID_OPERATOR)) {
            return false;
        }
        
        Logger.warn(logTag, strings[52] + operatorName(this.operator));
        return null;
    }

    private Object resolveValue(ClassResolver clsResolver) {
        Object value;
        
        // Only value-based types have an operand to resolve; the caller must make sure the operand
        // is not null.
        if (!(type == OperatorType.SINGLE || type == OperatorType.LIST || type == OperatorType.MAP_LIST || type == OperatorType.SET))
        {
            throw new IllegalStateException(strings[53]);
        }

        value = this.operand.resolve(clsResolver);
        if (value == null) {
            this.operand.onValueMissing();
        }
        return value;
    }

    private static Object lookupValue(final String key, final SettingsSource configStore) {
        // Checking the key first lets absent keys and keys holding null both return null while
        // logging each case differently.
        if (!hasKey(key, configStore)) {
            return null;
        }

        try {
            final Object value = configStore.getValue(key);
            if (value == null) {
                Logger.forcedDebug(logTag, strings[78] + key);
            }
            return value;
        } catch(RuntimeException e) {
            Logger.info(logTag, strings[80] + key, e);
            Logger.forcedDebug(logTag, strings[79] + key);
            return null;
        }
    }

    private static boolean hasKey(final String key, final SettingsSource configStore) {
        final boolean found = configStore.hasValue(key);
        if (!found) {
            Logger.forcedDebug(logTag, strings[77] + key + strings[76]);
        }
        return found;
    }

    /* package */ 
    static Operator parseOperator(final String operator) {
        // UNKNOWN is still returned after the warning; typeOf then classifies it as INVALID.
        final Operator parsed = Operator.fromString(operator);
        if (parsed == Operator.UNKNOWN) {
            Logger.forcedWarn(logTag, strings[82] + operator + strings[81]);
        }
        return parsed;
    }

    /* package */ 
    static String operatorName(final Operator operator) {
        // UNKNOWN is only logged here; its string form is still returned so serialisation can
        // continue.
        if (operator == Operator.UNKNOWN) {
            Logger.warn(logTag, strings[74] + operator + strings[75]);
        }
        return operator.toString();
    }

    /* package */ 
    static OperatorType typeOf(final Operator operator) {
        // The containsKey check separates unmapped operators, which are logged and returned as
        // INVALID, from mapped ones.
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }

        Logger.warn(logTag, strings[73] + operator + strings[72]);
        return OperatorType.INVALID;
    }
}
