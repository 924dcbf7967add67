/*
 * Targeting rules are built through Event's private constructor by reflection and evaluated
 * against a ClassResolver that holds fixed user, platform, flag, event and group data; the results
 * are three-valued, with null meaning unknown. An allocation node (StateSnapshot) is also built by
 * reflection to turn a user id into a bucket. That node is then wrapped in LocalMetaData and run
 * through a CompositeEvaluator of gate, flag and forced-id evaluators to see which variant ids
 * come out enabled. The last tests load VariableSet entries into a DecisionTree and look modifiers
 * up by component path. A digest provider is installed before the class runs and removed after it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Targeting rules, the allocation node, the config-tree evaluators and the decision tree of visual changes.
 * The parser's JSON keys are hidden (empty) strings, so rules are built through Event's own (private) constructor.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A 16-character hex id. The allocation tests lay their gates out around this id's bucket, so
     * it has to stay valid hex: a non-hex id gives no bucket at all.
     */
    private static final String USER = "0123456789abcdef";

    // The allocation node's digest algorithm name is a hidden "": the environment answers it with SHA-256
    // while this class runs.
    @BeforeClass
    public static void answerHiddenDigestName() {
        // addProvider appends the provider at the lowest priority. The name given here must match
        // the one removed in forgetHiddenDigestName.
        Security.addProvider(new Provider("RulesTestDigest", "1", "answers the hidden digest name with SHA-256") {
            {
                // The class name "none" is never loaded, because newInstance below is overridden
                // and builds the object itself.
                putService(new Service(this, "MessageDigest", "", "none", null, null) {
                    @Override
                    public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                        // Each lookup gets a fresh SHA-256 instance from whichever installed
                        // provider serves that name, so no digest state is shared between calls.
                        return MessageDigest.getInstance("SHA-256");
                    }
                });
            }
        });
    }

    @AfterClass
    public static void forgetHiddenDigestName() {
        // Removing the provider by name keeps it from outliving this class in the same JVM.
        Security.removeProvider("RulesTestDigest");
    }

    /**
     * Event.typeOf picks the OperatorType that goes with the operator. The execution context is
     * passed as null, and the expected value goes through unchanged, whether it is a scalar, a
     * list, a set or a map.
     */
    private static Event rule(Operator op, Operand operand, Object expected) throws Exception {
        Constructor<Event> constructor = Event.class.getDeclaredConstructor(OperatorType.class, Operand.class,
                Operator.class, Object.class, ExecutionContext.class);
        // The constructor is private, so it must be made accessible before newInstance is called.
        constructor.setAccessible(true);
        return constructor.newInstance(Event.typeOf(op), operand, op, expected, null);
    }

    private static Event group(Operator op, Event... children) throws Exception {
        // A group is a rule with no operand whose expected value is the ordered child list.
        // Arrays.asList also accepts null children, which one test relies on.
        return rule(op, null, Arrays.asList(children));
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            result.put((String) pairs[i], pairs[i + 1]);
        }
        return result;
    }

    private static ClassResolver resolver(Map<String, Object> user) {
        Map<String, Boolean> flags = Collections.singletonMap("beta", true);
        List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
        events.add(map("event", "purchase", "sku", "A1"));
        Map<String, Set<String>> groups = Collections.<String, Set<String>>singletonMap("segments",
                new HashSet<String>(Arrays.asList("a", "b")));
        // Only the user map varies between resolvers. The beta flag, the single purchase event,
        // the segments {a, b} and platform android are the same for every test.
        return new ClassResolver(null, map("platform", "android"), user, flags, events, groups, null, 0);
    }

    private static ClassResolver alice() {
        // Age is an Integer (30) and version a dotted string, so numeric and string comparisons
        // each have something to work on.
        return resolver(map("name", "Alice", "age", 30, "country", "DE", "version", "2.10.1"));
    }

    @Test
    public void ruleTreeEvaluatesToTrueFalseOrUnknown() throws Exception {
        // Traced for alice: DE is not in [FR], but 30 > 18, so the OR is true. Alice does not
        // match bob.*, so the NOT is true. Platform is defined, so IS_DEFINED is true whatever the
        // ios comparison gives, and the AND is true.
        Event tree = group(Operator.AND,
                group(Operator.OR,
                        rule(Operator.IN, new StringOperand("country"), Arrays.asList("FR")),
                        rule(Operator.GREATER_THAN, new NumberOperand("age"), 18)),
                group(Operator.NOT, rule(Operator.MATCHES, new StringOperand("name"), "bob.*")),
                group(Operator.IS_DEFINED, rule(Operator.EQUALS, new StringOperand("platform"), "ios")));

        assertEquals(Boolean.TRUE, tree.evaluate(alice()));
        // For Bobby the OR is true through age and IS_DEFINED is true. FALSE can therefore come
        // only from the NOT, which means "Bobby" must match "bob.*", so the match ignores case.
        assertEquals(Boolean.FALSE, tree.evaluate(resolver(map("name", "Bobby", "age", 30))));
        // No age and not in FR: the OR is unknown, and so is the AND.
        assertNull(tree.evaluate(resolver(map("name", "Alice", "country", "DE"))));
    }

    @Test
    public void comparisonsDecideByKind() throws Exception {
        Map<String, Object> mapExpected = Collections.<String, Object>singletonMap("event", "purchase");
        // Each row pairs a rule with its expected result on alice. The string "18" is read as a
        // number, so 30 <= 18 is false; "thirty" cannot be read as a number and gives unknown.
        // String equality ignores case, while an ordering comparison between strings is unknown.
        // An invalid regex "(" is unknown. IN with a null entry is unknown even though DE is not
        // FR. IS_DEFINED depends only on whether the child's attribute exists, not on how its
        // comparison comes out.
        Object[][] table = {
                {rule(Operator.GREATER_THAN, new NumberOperand("age"), 18), true},
                {rule(Operator.LESS_THAN_OR_EQUAL, new NumberOperand("age"), "18"), false},
                {rule(Operator.EQUALS, new NumberOperand("age"), "thirty"), null},
                {rule(Operator.EQUALS, new NumberOperand("name"), 1), null},
                {rule(Operator.EQUALS, new StringOperand("name"), "ALICE"), true},
                {rule(Operator.NOT_EQUALS, new StringOperand("name"), "alice"), false},
                {rule(Operator.GREATER_THAN, new StringOperand("name"), "a"), null},
                // A dotted version compares through the hidden (empty) component pattern: always unknown here.
                {rule(Operator.GREATER_THAN, new StringOperand("version"), "2.9"), null},
                {rule(Operator.EQUALS, new StringOperand("version"), "2.10.1"), null},
                {rule(Operator.MATCHES, new StringOperand("name"), "al.*"), true},
                {rule(Operator.NOT_MATCHES, new StringOperand("name"), "al.*"), false},
                {rule(Operator.MATCHES, new StringOperand("name"), "("), null},
                {rule(Operator.IN, new StringOperand("country"), Arrays.asList("FR", "de")), true},
                {rule(Operator.IN, new NumberOperand("age"), Arrays.asList("30")), true},
                {rule(Operator.NOT_IN, new StringOperand("country"), Arrays.asList("FR", "DE")), false},
                {rule(Operator.IN, new StringOperand("country"), Arrays.asList("FR", null)), null},
                {rule(Operator.INTERSECTS, new AttributeOperand("segments", null), set("b", "z")), true},
                {rule(Operator.INTERSECTS, new AttributeOperand("segments", null), set("z")), false},
                {rule(Operator.CONTAINS_MAP, new AttributeOperand("event", null), mapExpected), true},
                {rule(Operator.CONTAINS_MAP, new AttributeOperand("event", null),
                        Collections.singletonMap("event", "refund")), false},
                {rule(Operator.IS_TRUE, new BooleanOperand("beta"), null), true},
                {group(Operator.IS_DEFINED, rule(Operator.EQUALS, new StringOperand("name"), "x")), true},
                {group(Operator.IS_DEFINED, rule(Operator.EQUALS, new StringOperand("missing"), "x")), false},
                {group(Operator.IS_UNDEFINED, rule(Operator.EQUALS, new StringOperand("missing"), "x")), true},
        };
        // The rules hold no evaluation state, so one resolver serves every row.
        ClassResolver resolver = alice();
        for (int i = 0; i < table.length; i++) {
            // The row index in the message names the failing row; the expected values include null
            // for unknown.
            assertEquals("row " + i, table[i][1], ((Event) table[i][0]).evaluate(resolver));
        }
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    @Test
    public void groupsAndMalformedRulesGiveUnknownOrTheDecidingChild() throws Exception {
        Event yes = rule(Operator.EQUALS, new StringOperand("name"), "alice");
        Event no = rule(Operator.EQUALS, new StringOperand("name"), "bob");
        Event unknown = rule(Operator.EQUALS, new StringOperand("missing"), "x");
        ClassResolver resolver = alice();

        // A false child decides an AND even when an earlier child is unknown, while true together
        // with unknown stays unknown.
        assertEquals(Boolean.FALSE, group(Operator.AND, unknown, no).evaluate(resolver));
        assertNull(group(Operator.AND, yes, unknown).evaluate(resolver));
        // A null child counts as unknown rather than being skipped.
        assertNull(group(Operator.AND, yes, null).evaluate(resolver));
        // A true child decides an OR over unknown; false together with unknown stays unknown.
        assertEquals(Boolean.TRUE, group(Operator.OR, unknown, yes).evaluate(resolver));
        assertNull(group(Operator.OR, no, unknown).evaluate(resolver));
        assertNull(group(Operator.NOT, unknown).evaluate(resolver));
        // NOT needs exactly one child: with two it gives unknown rather than negating either one.
        assertNull(group(Operator.NOT, yes, no).evaluate(resolver));
        // An empty AND is unknown, not vacuously true.
        assertNull(group(Operator.AND).evaluate(resolver));
        // A group operator with no child list, and a comparison with no operand, both evaluate to
        // unknown.
        assertNull(rule(Operator.AND, null, null).evaluate(resolver));
        assertNull(rule(Operator.EQUALS, null, "x").evaluate(resolver));
        // The parser gives UNKNOWN (an INVALID rule) for an operator text it does not know.
        assertNull(Event.parse(new JSONObject(), null).evaluate(resolver));
    }

    @Test
    public void operatorTextRoundTripsAndUnknownTextIsUnknown() throws Exception {
        // Every operator, UNKNOWN included, must survive being written to text and parsed back.
        for (Operator op : Operator.values()) {
            assertEquals(op, Event.parseOperator(Event.operatorName(op)));
        }
        // Unrecognised text and null both map to UNKNOWN rather than throwing.
        assertEquals(Operator.UNKNOWN, Operator.fromString("SOMETIMES"));
        assertEquals(Operator.UNKNOWN, Operator.fromString(null));
        ClassResolver resolver = alice();
        // These two operators take no operand: they test whether the expected text names a known
        // operator.
        assertEquals(Boolean.TRUE, rule(Operator.IS_VALID_OPERATOR, null, Operator.INTERSECTS.toString())
                .evaluate(resolver));
        assertEquals(Boolean.TRUE, rule(Operator.IS_INVALID_OPERATOR, null, "SOMETIMES").evaluate(resolver));
    }

    private static StateSnapshot snapshot(List<? extends Attribute> entries, List<GateCondition> gates)
            throws Exception {
        // StateSnapshot's constructor is private: it takes the seed entries, a Header and a Footer
        // (here with empty rule lists) and the gates.
        Constructor<StateSnapshot> constructor = StateSnapshot.class.getDeclaredConstructor(List.class,
                Header.class, Footer.class, List.class);
        constructor.setAccessible(true);
        return constructor.newInstance(entries, new Header(new ArrayList<Event>()),
                new Footer(new ArrayList<Event>()), gates);
    }

    static StateSnapshot byUser(List<GateCondition> gates) throws Exception {
        // A single ConditionalAttribute seed entry is enough for computeHash to give a bucket;
        // with no entries it returns null.
        return snapshot(Arrays.asList(new ConditionalAttribute()), gates);
    }

    @Test
    public void allocationNodeGivesAStableBucketForAUserId() throws Exception {
        Integer bucket = byUser(new ArrayList<GateCondition>()).computeHash(USER);

        assertNotNull(bucket);
        // The bucket lies in [0, 2^30), the same range the gates below are built from.
        assertTrue(bucket >= 0 && bucket < (1 << 30));
        assertEquals(bucket, byUser(new ArrayList<GateCondition>()).computeHash(USER));
        assertNotEquals(bucket, byUser(new ArrayList<GateCondition>()).computeHash("fedcba9876543210"));
        // No seed entries, or an id that is not hex, gives no bucket.
        assertNull(snapshot(new ArrayList<Attribute>(), new ArrayList<GateCondition>()).computeHash(USER));
        // "abc" is made only of hex letters and still gives no bucket, just as "user-42x" does.
        assertNull(byUser(new ArrayList<GateCondition>()).computeHash("abc"));
        assertNull(byUser(new ArrayList<GateCondition>()).computeHash("user-42x"));
    }

    private static IdCondition variant(long id, Event target, Event own) {
        // A null target or own rule becomes an empty list. Targets go into the Header and own
        // rules into the Footer.
        List<Event> targets = target == null ? new ArrayList<Event>() : Arrays.asList(target);
        List<Event> owns = own == null ? new ArrayList<Event>() : Arrays.asList(own);
        return new IdCondition(id, new Header(targets), new Footer(owns));
    }

    /**
     * from and to bound a bucket range, and the variants list is kept in the order given.
     */
    static GateCondition gate(int from, int to, IdCondition... variants) {
        return new GateCondition(from, to, new Header(new ArrayList<Event>()), new Footer(new ArrayList<Event>()),
                Arrays.asList(variants));
    }

    /** Runs the evaluators over metadata holding one allocation node, as ExperimentProcessor does. */
    private static List<Long> enabled(String userId, Set<Long> forcedIds) throws Exception {
        // The bucket always comes from USER, whatever userId is passed, so the gates are placed
        // around USER's bucket. With bucket b, the first gate spans b+1 up to 2^30 and excludes b,
        // while the next two span 0 to b+1, which contains b.
        int bucket = byUser(new ArrayList<GateCondition>()).computeHash(USER);
        Event yes = rule(Operator.EQUALS, new StringOperand("name"), "alice");
        Event no = rule(Operator.EQUALS, new StringOperand("name"), "bob");
        StateSnapshot node = byUser(Arrays.asList(
                gate(bucket + 1, 1 << 30, variant(1, null, null), variant(4, null, yes)),
                gate(0, bucket + 1, variant(3, no, null)), gate(0, bucket + 1, variant(2, null, null))));
        // The allocation node is the metadata's only child component; the other lists are empty.
        LocalMetaData metaData = new LocalMetaData(null, 1, new ArrayList<String>(), null,
                Arrays.<ChildComponent>asList(node), new ArrayList<MetaDataEvent>(), new ArrayList<Trigger>());
        List<IdCondition> enabled = new ArrayList<IdCondition>();
        // The three evaluators are combined, and collectEnabled appends each enabled IdCondition
        // to the list in the order it is found.
        new CompositeEvaluator(new GateEvaluator(userId), new FlagEvaluator(alice()), new IdSetEvaluator(forcedIds))
                .collectEnabled(metaData, enabled);
        List<Long> ids = new ArrayList<Long>();
        // Ids keep the order in which the conditions were collected, and the tests compare them as
        // ordered lists.
        for (IdCondition condition : enabled) {
            ids.add(condition.getVariantId());
        }
        return ids;
    }

    @Test
    public void gateFlagAndIdEvaluatorsDecideWhichVariantsAreOn() throws Exception {
        // 1: outside the user's gate; 4: same gate but its own rule matches (pinned);
        // 3: inside a gate but its target rule fails; 2: inside the next gate (3's result does not carry over).
        assertEquals(Arrays.asList(4L, 2L), enabled(USER, new HashSet<Long>()));
    }

    @Test
    public void forcedIdsAloneDecideAndAUserWithoutBucketPassesNoGate() throws Exception {
        // Forcing id 1 replaces the gate-based answer of [4, 2] entirely, even though 1 sits
        // outside the user's gate.
        assertEquals(Arrays.asList(1L), enabled(USER, new HashSet<Long>(Arrays.asList(1L))));
        // With no bucket no gate matches, yet 4 still comes out, so a variant whose own rule
        // matches is enabled without a gate.
        assertEquals(Arrays.asList(4L), enabled("not hex", new HashSet<Long>()));
    }

    private static Component component(String... pairs) {
        // Properties come in name, value pairs; a later duplicate name overwrites an earlier one.
        Map<String, String> properties = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            properties.put(pairs[i], pairs[i + 1]);
        }
        return new Component(properties);
    }

    private static VariableSet change(Criterion criterion, Component... path) {
        // One criterion, placed at a path of components that runs from the root to the target
        // view.
        return new VariableSet(Arrays.asList(criterion), Arrays.asList(path));
    }

    @Test
    public void decisionTreeMatchesAViewPathBestFirst() throws Exception {
        Component root = component("class", "Main");
        Modifier title = new Modifier("title", "text", "Hello");
        Modifier exactTitle = new Modifier("title", "color", "red");
        Modifier go = new Modifier("go", "text", "Go");
        DecisionTree tree = DecisionTree.create();
        tree.addEntries(Arrays.asList(change(title, root, component("id", "title")),
                change(exactTitle, root, component("id", "title", "tag", "h1")),
                change(go, root, component("id", "button", "text", "Go"))));

        // The root component carries an extra property and still matches, so narrowTo accepts a
        // component holding more properties than the entry names.
        DecisionTree atRoot = tree.narrowTo(component("class", "Main", "extra", "x"), null);
        // Both title entries match the h1 view, and the one that names more properties
        // (exactTitle) comes first.
        assertEquals(Arrays.asList(exactTitle, title),
                atRoot.lookup(component("id", "title", "tag", "h1"), null).getAllItems());
        // The button view has no text property; the lookup function supplies it, so "Go" matches
        // and "Stop" matches nothing.
        assertEquals(Arrays.<Criterion>asList(go), atRoot.lookup(component("id", "button"), key -> "Go").getAllItems());
        assertTrue(atRoot.lookup(component("id", "button"), key -> "Stop").isEmpty());
        assertTrue(tree.narrowTo(component("class", "Other"), null).isEmpty());
    }

    @Test
    public void decisionTreePrunesAStaleGeneration() throws Exception {
        Component root = component("class", "Main");
        Modifier title = new Modifier("title", "text", "Hello");
        Modifier go = new Modifier("go", "text", "Go");
        DecisionTree tree = DecisionTree.create();
        tree.addEntries(Arrays.asList(change(title, root, component("id", "title")),
                change(go, root, component("id", "button"))));
        // Adding a new set of entries drops those from the earlier set, so title disappears while
        // go, which is in both sets, stays.
        tree.addEntries(Arrays.asList(change(go, root, component("id", "button"))));

        DecisionTree atRoot = tree.narrowTo(root, null);
        assertTrue(atRoot.lookup(component("id", "title"), null).isEmpty());
        assertEquals(Arrays.<Criterion>asList(go), atRoot.lookup(component("id", "button"), null).getAllItems());
        // An empty set of entries leaves the tree empty.
        tree.addEntries(new ArrayList<VariableSet>());
        assertTrue(tree.isEmpty());
    }
}
