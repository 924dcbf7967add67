/*
 * Runs A/B tests and resolves experiment variables against an experiment manager, and reads a
 * Properties configuration through static helpers. For a test, it looks up the test's entry, picks
 * a public no-argument method on the test object by reflection, invokes it and hands back any
 * RuntimeException instead of throwing it, calling baseline() whenever no method can be used.
 * Variable reads fall back to the caller's default on any missing entry or type mismatch.
 * Attribute and event calls go to the manager and then ask the server connection, when there is
 * one, to send keys. Message texts and configuration keys come from a static string table that is
 * filled at class load before the static block that sets TAG and the lookup tables.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ExperimentController {
    private static final String TAG;
    public static String defaultName;
    /**
     * Every key passed to validateProperties must be in this unmodifiable set, or a
     * ConfigurationException is thrown.
     */
    static final Set<String> allowedPropertyKeys;
    /**
     * Translates a configured value for getEnvironment; a value not in the table makes
     * getMappedValue throw instead of returning null.
     */
    static final Map<String, String> environmentMap;
    /**
     * Same role as environmentMap, but used by getApiKey.
     */
    static final Map<String, String> channelMap;
    /**
     * May be null: every method that uses it checks for null first.
     */
    private final ServerConnection serverConnection;
    private final ExperimentManager experimentManager;
    private final ExecutionContext executionContext;
    private final Context context;
    private final String appId;
    /**
     * flushQueues flushes this queue before secondaryFlusher.
     */
    private final FlushQueue primaryFlusher;
    private final FlushQueue secondaryFlusher;
    private final ApptimizeOptions options;
    private final Properties properties;

    /**
     * Stores the collaborators as given, with no null checks; serverConnection may be null.
     */
    public ExperimentController(ExperimentManager experimentManager, ServerConnection serverConnection, ExecutionContext executionContext, Context context, String appId, FlushQueue primaryFlusher, FlushQueue secondaryFlusher, ApptimizeOptions options, Properties properties) {
        if(ExecutionContext.depth != 0) {
            Logger.count++;
        }

        this.experimentManager = experimentManager;
        this.serverConnection = serverConnection;
        this.executionContext = executionContext;
        this.context = context;
        this.appId = appId;
        this.primaryFlusher = primaryFlusher;
        this.secondaryFlusher = secondaryFlusher;
        this.options = options;
        this.properties = properties;
    }

    /**
     * Returns null when the test ran normally or was sent to baseline(), and returns a
     * RuntimeException when one was thrown, so callers decide whether to rethrow. Class.getMethod
     * only finds public methods, inherited ones included, and the lookup here asks for one with no
     * parameters.
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest testCase, TestDefinition testDefinition, String qualifiedTestName, ExperimentManager experimentManager) {
        int depth = ExecutionContext.depth;
        // Default method name, kept only when testDefinition is null, as it is when runTest found
        // no definition.
        String methodName = strings[64];

        try {
            if (testDefinition != null) {
                methodName = testDefinition.getMethodName();
            }
            Method method = null;

            try {
                method = testCase.getClass().getMethod(methodName);
            } catch (NoSuchMethodException ex) {
                // Fallback lookup: a substring replacement is chosen by which of two markers the
                // name contains. In the first branch displayName keeps the name that was asked
                // for, and in the second it shows the rewritten name.
                String alternativeMethodName = null;
                String displayName = methodName;
                if (methodName.contains(strings[57])) {
                    alternativeMethodName = methodName.replace(strings[42], strings[54]);
                } else if (methodName.contains(strings[55])) {
                    alternativeMethodName = methodName.replace(strings[62], strings[61]);
                    displayName = alternativeMethodName;
                }

                if (alternativeMethodName != null) {
                    try {
                        method = testCase.getClass().getMethod(alternativeMethodName);
                        methodName = alternativeMethodName;
                    } catch (NoSuchMethodException e) {
                        method = null;
                    }
                }
                // Neither name resolved: the test runs baseline() and the caller gets null. If
                // baseline() throws, the outer catch returns that exception instead.
                if (method == null) {
                    Logger.forcedError(TAG, strings[60] + displayName + strings[41] + qualifiedTestName + strings[45]);
                    methodName = strings[39];
                    testCase.baseline();
                    return null;
                }
            }

            if (testDefinition != null) {
                Logger.forcedInfo(TAG, strings[43] + qualifiedTestName + strings[52] + methodName + strings[40]);
            }

            // A method that declares any checked exception is rejected before it is invoked,
            // because Method.invoke would wrap such an exception and this method can only return
            // runtime ones.
            for (Class<?> exceptionType : method.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Logger.forcedError(TAG, strings[46] + methodName + strings[44] + qualifiedTestName + strings[51]);
                    methodName = strings[48];
                    testCase.baseline();
                    return null;
                }
                if (depth != 0) {
                    break;
                }
            }

            // Participation is recorded before the invocation, so it counts even if the test
            // method then throws.
            if (testDefinition != null && experimentManager != null) {
                experimentManager.participate(TestHelper.buildKey(strings[47], null, qualifiedTestName));
            }

            try {
                method.invoke(testCase);
            } catch (IllegalAccessException ex) {
                Logger.error(TAG, strings[37] + methodName + strings[56] + qualifiedTestName + strings[65], ex);
                methodName = strings[50];
                testCase.baseline();
                return null;
            } catch (InvocationTargetException ex) {
                // InvocationTargetException wraps whatever the test method threw. A runtime cause
                // is unwrapped and returned, while a checked exception or an Error is only logged
                // and the caller gets null.
                if (ex.getCause() instanceof RuntimeException) {
                    Logger.error(TAG, strings[66] + methodName + strings[53] + qualifiedTestName + strings[49], ex);
                    return (RuntimeException) ex.getCause();
                } else {
                    Logger.error(TAG, strings[58] + methodName + strings[38] + qualifiedTestName + strings[36], ex);
                    return null;
                }
            }

            return null;
        } catch (RuntimeException ex) {
            Logger.error(TAG, strings[35] + methodName + strings[59] + qualifiedTestName + strings[63], ex);
            return ex;
        }
    }

    /**
     * Only an entry of type TestDefinition picks the method to run. A missing entry or one of
     * another type leaves definition null, so invokeTestMethod uses its default method name and
     * records no participation.
     */
    public RuntimeException runTest(String testName, ApptimizeTest testInstance) {
        TestDefinition definition = null;
        try {
            String qualifiedName = TestHelper.buildKey(strings[24], null, testName);
            VariableValue value = this.experimentManager.getExperiment(qualifiedName);

            if (value == null) {
                Logger.forcedDebug(TAG, strings[22] + testName + strings[26]);
            }
            if (value instanceof TestDefinition) {
                definition = (TestDefinition) value;
            } else if (value != null || ExecutionContext.depth != 0) {
                Logger.forcedInfo(TAG, strings[25] + testName + strings[23]);
            }
        } catch (Exception ex) {
            Logger.warn(TAG, strings[21], ex);

            try {
                testInstance.baseline();
            } catch (RuntimeException ex1) {
                return ex1;
            }
            return null;
        }

        // Passes the raw testName, not the built key, as the qualified name used in logs and
        // participation keys.
        return invokeTestMethod(testInstance, definition, testName, this.experimentManager);
    }

    public void activateVariant(Long variantId) {
        this.experimentManager.activate(variantId);
    }

    /**
     * Stops the experiment manager, the server connection and the setup's activity callbacks.
     */
    public void shutdown() {
        this.experimentManager.stop();
        if (this.serverConnection != null) {
            this.serverConnection.stop();
        }
        // The tracker is stopped only when it is an ActivityTracker instance; any other value,
        // null included, is left alone.
        if (Apptimize.activityTracker instanceof ActivityTracker) {
            ((ActivityTracker) Apptimize.activityTracker).stop();
        }
    }

    public ExperimentManager getExperimentManager() {
        return this.experimentManager;
    }

    public ServerConnection getServerConnection() {
        return this.serverConnection;
    }

    public ConfigStore getConfig() {
        return this.executionContext.getRuntime();
    }

    public void setUserId(String userId) {
        this.experimentManager.recordEvent(userId);
    }

    /**
     * addNumber goes through recordValueDirect while setNumber goes through recordValue.
     */
    public void addNumber(String key, double value) {
        this.experimentManager.recordValueDirect(key, value);
    }

    public void setNumber(String key, double value) {
        this.experimentManager.recordValue(key, value);
    }

    public void setAttributes(String key, AttributeType type, Map<String, Object> value) {
        // The HashMap constructor makes a shallow copy, so later changes to the caller's map do
        // not reach the manager, though the value objects are still shared.
        HashMap<String, Object> copy = new HashMap<>(value);
        this.experimentManager.trackEventWithAttrs(key, type, copy);
    }

    /**
     * Returns the caller's default in three mismatch cases (no entry, a different type, or a
     * different nested type), and each mismatch also reports TYPE_MISMATCH to the owner.
     * Participation is recorded only once all checks pass.
     */
    public <T> T getVariable(ApptimizeVar<T> value) {
        int depth = ExecutionContext.depth;
        Object defaultValue = VarAccessor.getDefaultValue(value);
        String key = VarAccessor.getKey(value);
        VariableValue variableValue = this.experimentManager.getExperiment(key);

        if (variableValue == null) {
            Logger.forcedDebug(TAG, strings[3] + TestHelper.formatKey(key) + strings[14]);
            return (T) defaultValue;
        } else if (!variableValue.getType().equals(VarAccessor.getType(value))) {
            Logger.forcedError(TAG, strings[11] + TestHelper.formatKey(key) + strings[6] + variableValue.getType() + strings[5]);
            this.executionContext.getOwner().reportEvent(DiagnosticEvent.TYPE_MISMATCH);
            return (T) defaultValue;
        } else {
            String nestedType = VarAccessor.getNestedType(value);

            // A nested type requires the entry to be a StringVariableValue with an equal nested
            // type. If the entry's nested type is null, equals returns false and the default is
            // used.
            if (nestedType != null) {
                if (!(variableValue instanceof StringVariableValue)) {
                    Logger.forcedError(TAG, strings[4] + TestHelper.formatKey(key) + strings[10]);
                    this.executionContext.getOwner().reportEvent(DiagnosticEvent.TYPE_MISMATCH);
                    return (T) defaultValue;
                }

                StringVariableValue varValue = (StringVariableValue) variableValue;
                String actualType = varValue.getNestedType();
                if (!nestedType.equals(actualType)) {
                    Logger.forcedError(TAG, strings[8] + TestHelper.formatKey(key) + strings[13] + actualType + strings[12]);
                    this.executionContext.getOwner().reportEvent(DiagnosticEvent.TYPE_MISMATCH);
                    return (T) defaultValue;
                }
            }

            this.experimentManager.participate(key);

            Object result;
            // A baseline entry normally gives back the caller's default instead of the stored
            // value.
            if (variableValue.isBaseline()) {
                result = defaultValue;
                if (depth != 0) {
                    result = variableValue.getValue();
                }
            } else {
                result = variableValue.getValue();
            }

            Logger.forcedInfo(TAG, strings[9] + TestHelper.formatKey(key) + strings[7] + result + "");
            if(Logger.count != 0) {
                ExecutionContext.depth = depth + 1;
            }
            return (T) result;
        }
    }

    /**
     * Each attribute or event mutation below is followed by sendKeys() when a server connection
     * exists, so a null connection only skips the send.
     */
    public void setAttribute(String key, Object value) {
        experimentManager.setAttribute(key, value);
        ServerConnection serverConnection = getServerConnection();
        if (serverConnection != null) serverConnection.sendKeys();
    }

    public void setEventAttribute(EventType eventType, String key, Object value) {
        experimentManager.setAttributeWithType(eventType, key, value);
        ServerConnection serverConnection = getServerConnection();
        if (serverConnection != null) serverConnection.sendKeys();
    }

    public void setEventAttributes(EventType eventType, Map<String, Object> attrs) {
        experimentManager.processAttributes(eventType, attrs);
        ServerConnection serverConnection = getServerConnection();
        if (serverConnection != null) serverConnection.sendKeys();
    }

    /**
     * For the given type, clears the manager's attributes through removeAttributes before asking
     * for a send.
     */
    public void trackEvent(EventType eventType) {
        experimentManager.removeAttributes(eventType);
        ServerConnection serverConnection = getServerConnection();
        if (serverConnection != null) serverConnection.sendKeys();
    }

    public Map<String, Object> getEventAttributes(EventType eventType) {
        return experimentManager.getAttributesFor(eventType);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return experimentManager.getTestInfo();
    }

    public Map<Long, Map<String, Object>> getTimestampedValues() {
        return experimentManager.getExperimentsMap();
    }

    public String getUserId() {
        return experimentManager.getApiKey();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentManager.setExperimentRunListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.removeProcessedListener(listener);
    }

    public void addProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.addProcessedListener(listener);
    }

    /**
     * Each key must be allowed and have a String value, or a ConfigurationException naming the key
     * is thrown. Values are trimmed in place, so keys handled before a bad one stay trimmed.
     * Properties.getProperty returns null for a non-String value, and propertyNames throws
     * ClassCastException if any key is not a String.
     */
    public static void validateProperties(Properties props) {
        int depth = ExecutionContext.depth;
        Enumeration<?> names = props.propertyNames();
        while(names.hasMoreElements()) {
            final String key = (String)names.nextElement();
            final String value = props.getProperty(key);

            if (value == null || !allowedPropertyKeys.contains(key)) {
                throw new ConfigurationException(strings[67] + key);
            }

            props.setProperty(key, value.trim());
            if (depth != 0) {
                break;
            }
        }
    }

    // Strings shorter than two characters get their first character pre-masked.
    private static char[] toCharBuffer(String st) {
        char[] c = st.toCharArray();
        do {
            // An empty array or one of two or more characters is returned unchanged; only a
            // one-character array is masked here. The loop body runs once, because an empty array
            // has already returned.
            if (c.length >= 2 || c.length == 0) {
                return c;
            }
        } while (c.length == 0);
        c[0] ^= 0x54;
        return c;
    }

    // Unmasks each character with a repeating five-value key.
    private static String decodeString(char[] st) {
        int c = st.length, i = 0;
        // The flag alternates between checking the end and masking one character, so every
        // character is masked in turn. For a three-character array, indexes 0, 1 and 2 take the
        // first three key values, and the string is returned and interned when i reaches 3. A
        // one-character array starts on the masking step.
        boolean flag = c != 1;
        for (;;) {
            if (flag) {
                if (c <= i) return new String(st).intern();
                flag = false;
                continue;
            }
            st[i] ^= switch(i % 5) {
                case 0 -> 42;
                case 1 -> 103;
                case 2 -> 50;
                case 3 -> 35;
                default -> 84;
            };
            i++;
            flag = true;
        }
    }

    /**
     * Holds 71 entries, indexed 0 to 70, and every log message and property key in this class is
     * read from it by index.
     */
    private static final String[] strings;
    static {
        // Starting d at -1 sends the first pass to the default case, which writes slot 0. Each
        // later pass writes slot d+1 and moves d forward, until case 69 writes slot 70 and leaves
        // the loop after 71 passes.
        int d = -1;
        String[] strs = new String[71]; String[] p = strs; String x = "";
        decode:
        while (true) {
            String y = decodeString(toCharBuffer(x)); switch(d) {
                case 0 -> { p[1] = y; p = strs; x = ""; d = 1; }
                case 1 -> { p[2] = y; p = strs; x = ""; d = 2; }
                case 2 -> { p[3] = y; p = strs; x = ""; d = 3; }
                case 3 -> { p[4] = y; p = strs; x = ""; d = 4; }
                case 4 -> { p[5] = y; p = strs; x = ""; d = 5; }
                case 5 -> { p[6] = y; p = strs; x = ""; d = 6; }
                case 6 -> { p[7] = y; p = strs; x = ""; d = 7; }
                case 7 -> { p[8] = y; p = strs; x = ""; d = 8; }
                case 8 -> { p[9] = y; p = strs; x = ""; d = 9; }
                case 9 -> { p[10] = y; p = strs; x = ""; d = 10; }
                case 10 -> { p[11] = y; p = strs; x = ""; d = 11; }
                case 11 -> { p[12] = y; p = strs; x = ""; d = 12; }
                case 12 -> { p[13] = y; p = strs; x = ""; d = 13; }
                case 13 -> { p[14] = y; p = strs; x = ""; d = 14; }
                case 14 -> { p[15] = y; p = strs; x = ""; d = 15; }
                case 15 -> { p[16] = y; p = strs; x = ""; d = 16; }
                case 16 -> { p[17] = y; p = strs; x = ""; d = 17; }
                case 17 -> { p[18] = y; p = strs; x = ""; d = 18; }
                case 18 -> { p[19] = y; p = strs; x = ""; d = 19; }
                case 19 -> { p[20] = y; p = strs; x = ""; d = 20; }
                case 20 -> { p[21] = y; p = strs; x = ""; d = 21; }
                case 21 -> { p[22] = y; p = strs; x = ""; d = 22; }
                case 22 -> { p[23] = y; p = strs; x = ""; d = 23; }
                case 23 -> { p[24] = y; p = strs; x = ""; d = 24; }
                case 24 -> { p[25] = y; p = strs; x = ""; d = 25; }
                case 25 -> { p[26] = y; p = strs; x = ""; d = 26; }
                case 26 -> { p[27] = y; p = strs; x = ""; d = 27; }
                case 27 -> { p[28] = y; p = strs; x = ""; d = 28; }
                case 28 -> { p[29] = y; p = strs; x = ""; d = 29; }
                case 29 -> { p[30] = y; p = strs; x = ""; d = 30; }
                case 30 -> { p[31] = y; p = strs; x = ""; d = 31; }
                case 31 -> { p[32] = y; p = strs; x = ""; d = 32; }
                case 32 -> { p[33] = y; p = strs; x = ""; d = 33; }
                case 33 -> { p[34] = y; p = strs; x = ""; d = 34; }
                case 34 -> { p[35] = y; p = strs; x = ""; d = 35; }
                case 35 -> { p[36] = y; p = strs; x = ""; d = 36; }
                case 36 -> { p[37] = y; p = strs; x = ""; d = 37; }
                case 37 -> { p[38] = y; p = strs; x = ""; d = 38; }
                case 38 -> { p[39] = y; p = strs; x = ""; d = 39; }
                case 39 -> { p[40] = y; p = strs; x = ""; d = 40; }
                case 40 -> { p[41] = y; p = strs; x = ""; d = 41; }
                case 41 -> { p[42] = y; p = strs; x = ""; d = 42; }
                case 42 -> { p[43] = y; p = strs; x = ""; d = 43; }
                case 43 -> { p[44] = y; p = strs; x = ""; d = 44; }
                case 44 -> { p[45] = y; p = strs; x = ""; d = 45; }
                case 45 -> { p[46] = y; p = strs; x = ""; d = 46; }
                case 46 -> { p[47] = y; p = strs; x = ""; d = 47; }
                case 47 -> { p[48] = y; p = strs; x = ""; d = 48; }
                case 48 -> { p[49] = y; p = strs; x = ""; d = 49; }
                case 49 -> { p[50] = y; p = strs; x = ""; d = 50; }
                case 50 -> { p[51] = y; p = strs; x = ""; d = 51; }
                case 51 -> { p[52] = y; p = strs; x = ""; d = 52; }
                case 52 -> { p[53] = y; p = strs; x = ""; d = 53; }
                case 53 -> { p[54] = y; p = strs; x = ""; d = 54; }
                case 54 -> { p[55] = y; p = strs; x = ""; d = 55; }
                case 55 -> { p[56] = y; p = strs; x = ""; d = 56; }
                case 56 -> { p[57] = y; p = strs; x = ""; d = 57; }
                case 57 -> { p[58] = y; p = strs; x = ""; d = 58; }
                case 58 -> { p[59] = y; p = strs; x = ""; d = 59; }
                case 59 -> { p[60] = y; p = strs; x = ""; d = 60; }
                case 60 -> { p[61] = y; p = strs; x = ""; d = 61; }
                case 61 -> { p[62] = y; p = strs; x = ""; d = 62; }
                case 62 -> { p[63] = y; p = strs; x = ""; d = 63; }
                case 63 -> { p[64] = y; p = strs; x = ""; d = 64; }
                case 64 -> { p[65] = y; p = strs; x = ""; d = 65; }
                case 65 -> { p[66] = y; p = strs; x = ""; d = 66; }
                case 66 -> { p[67] = y; p = strs; x = ""; d = 67; }
                case 67 -> { p[68] = y; p = strs; x = ""; d = 68; }
                case 68 -> { p[69] = y; p = strs; x = ""; d = 69; }
                case 69 -> { p[70] = y; break decode; }
                default -> { p[0] = y; p = strs; x = ""; d = 0; }
            }
        }
        // Published only after every slot has been written, so methods that read strings never see
        // a partly filled table.
        strings = strs;
    }

    static {
        // Runs after the string-table block because static initializers run in source order.
        TAG = ExperimentController.class.getSimpleName();
        defaultName = decodeString(toCharBuffer(""));

        // Keys accepted in the configuration properties.
        Set<String> allowed = new HashSet<>();
        // A HashSet drops duplicates, so the allowed set may end up with fewer than ten members.
        allowed.add(decodeString(toCharBuffer("")));
        allowed.add(decodeString(toCharBuffer("")));
        allowed.add(decodeString(toCharBuffer("")));
        allowed.add(decodeString(toCharBuffer("")));
        allowed.add(decodeString(toCharBuffer("")));
        allowed.add(decodeString(toCharBuffer("")));
        allowed.add(decodeString(toCharBuffer("")));
        allowed.add(decodeString(toCharBuffer("")));
        allowed.add(decodeString(toCharBuffer("")));
        allowed.add(decodeString(toCharBuffer("")));
        allowedPropertyKeys = Collections.unmodifiableSet(allowed);

        Map<String, String> env = new HashMap<>();
        // HashMap.put replaces on a repeated key, so for a duplicate key the later entry wins.
        env.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        env.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        env.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        env.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        environmentMap = Collections.unmodifiableMap(env);

        Map<String, String> ch = new HashMap<>();
        ch.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        ch.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        ch.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        ch.put(decodeString(toCharBuffer("")), decodeString(toCharBuffer("")));
        channelMap = Collections.unmodifiableMap(ch);
    }


    public Context getContext() {
        return this.context;
    }

    public String getAppId() {
        return this.appId;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Builds a TestDefinition directly instead of looking one up, so the given method name is
     * tried first and participation is recorded under qualifiedTestName.
     */
    public RuntimeException runTestNamed(ApptimizeTest testCase, String qualifiedTestName, String methodName) {
        TestDefinition definition = new TestDefinition(qualifiedTestName, methodName, false, null, null);
        return invokeTestMethod(testCase, definition, qualifiedTestName, this.experimentManager);
    }

    /**
     * When the first key is present, a raw property is returned unmapped. Otherwise the value is
     * mapped through environmentMap, which gives null when absent and throws when the value is
     * unknown.
     */
    public static String getEnvironment(Properties properties) {
        if (properties.containsKey(strings[16])) {
            return properties.getProperty(strings[18]);
        } else {
            return getMappedValue(properties, strings[17], environmentMap);
        }
    }

    /**
     * Same pattern as getEnvironment, using channelMap; the interval getters below return null
     * whenever this returns null.
     */
    public static String getApiKey(Properties properties) {
        if (properties.containsKey(strings[2])) {
            return properties.getProperty(strings[0]);
        } else {
            return getMappedValue(properties, strings[1], channelMap);
        }
    }

    /**
     * Gives null when the key is absent, including when it exists only in the Properties defaults.
     */
    public static String getCustomId(Properties properties) {
        return properties.containsKey(strings[19]) ? properties.getProperty(strings[20]) : null;
    }

    /**
     * Properties.containsKey checks only the main table and ignores any defaults, so a key set
     * only as a default reads as absent. A value missing from the table throws a
     * ConfigurationException naming both the key and the value.
     */
    private static String getMappedValue(Properties properties, String key, Map<String, String> table) {
        if (properties.containsKey(key)) {
            final String v = properties.getProperty(key);
            if (!table.containsKey(v)) {
                throw new ConfigurationException(strings[69] + key + strings[68] + v);
            } else {
                return table.get(v);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null when no API key resolves, and getApiKey may itself throw. Parsed values below
     * 3000 are raised to 3000 with a warning: "500" and "-1" give 3000, while "5000" stays 5000.
     * Non-numeric text, including text with surrounding spaces that validateProperties did not
     * trim, throws a ConfigurationException.
     */
    public static Long getMinIntervalMs(Properties properties) {
        if (getApiKey(properties) == null) return null;

        String value = properties.getProperty(strings[34]);
        if (value != null) {
            try {
                Long parsed = Long.parseLong(value);

                if (parsed != null) {
                    if (parsed < 3000) {
                        parsed = 3000L;
                        Logger.forcedWarn(TAG, strings[33]);
                    }
                }
                return parsed;
            } catch (NumberFormatException e) {
                throw new ConfigurationException(strings[32]);
            }
        }
        return null;
    }

    /**
     * Same parsing and 3000 ms floor as getMinIntervalMs, reading a different key and using its
     * own messages.
     */
    public static Long getSyncIntervalMs(Properties properties) {
        if (getApiKey(properties) == null) return null;

        String value = properties.getProperty(strings[30]);
        if (value != null) {
            try {
                Long parsed = Long.parseLong(value);

                if (parsed != null) {
                    if (parsed < 3000) {
                        parsed = 3000L;
                        Logger.forcedWarn(TAG, strings[28]);
                    }
                }
                return parsed;
            } catch (NumberFormatException e) {
                throw new ConfigurationException(strings[29]);
            }
        }
        return null;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case and false for any other text;
     * an absent key gives null.
     */
    public static Boolean getDebugFlag(Properties properties) {
        String value = properties.getProperty(strings[31]);

        if (value != null) {
            return Boolean.valueOf(value);
        }

        return null;
    }

    public static String getStringOption(Properties properties) {
        return properties.getProperty(strings[15]);
    }

    /**
     * Gives a tri-state result: null when the key is absent, otherwise the value parsed as in
     * getDebugFlag.
     */
    public static Boolean isOfflineMode(Properties properties) {
        String value = properties.getProperty(strings[70]);

        if (value != null) {
            return Boolean.valueOf(value);
        }

        return null;
    }

    /**
     * Unlike the two Boolean getters above, an absent key gives false instead of null.
     */
    public static boolean isEnabled(Properties properties) {
        String value = properties.getProperty(strings[27]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    /**
     * Flushes in a fixed order; if the first flush throws, the second queue is not flushed.
     */
    public void flushQueues() {
        this.primaryFlusher.getQueue().flush();
        this.secondaryFlusher.getQueue().flush();
    }
}
