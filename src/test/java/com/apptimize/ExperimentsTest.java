package com.apptimize;

import static com.apptimize.SetupTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.example.app.ExampleActivity;

import dashboard.DashboardServer;

@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    static final String APP_KEY = SetupTest.KEY;

    // test "checkout": variants 11 and 12, a variable and a code block each; test "pricing": a baseline variant;
    // flag "beta", without conditions
    static final String META = "{key:'" + APP_KEY + "',version:3,devices:['device-1'],variants:["
            + "{testId:1,testName:'checkout',variantId:11,variantName:'one click',variables:["
            + "{name:'buttonColor',type:'string',value:'green'},{name:'checkout',type:'',method:'oneClickCheckout'},"
            + "{name:'discount',type:'double',value:2},{name:'sizes',type:'list',nestedType:'double',value:[1,2.5]},"
            + "{name:'stock',type:'dictionary',nestedType:'int',value:{s:3}}]},"
            + "{testId:1,testName:'checkout',variantId:12,variantName:'two clicks',variables:["
            + "{name:'buttonColor',type:'string',value:'blue'},{name:'checkout',type:'',method:'twoClicks'}]},"
            + "{testId:2,testName:'pricing',variantId:21,variantName:'original',variables:["
            + "{name:'price',type:'int',value:5,baseline:true}]}],triggers:[{name:'beta',sticky:true,conditions:[]}]}";

    final ApptimizeVar<String> buttonColor = ApptimizeVar.createString("buttonColor", "gray");
    final DashboardServer server = new DashboardServer();
    final List<String> runs = Collections.synchronizedList(new ArrayList<String>());

    // the example's code-block test, with variant methods that cannot run
    public static class CheckoutTest extends ExampleActivity.CheckoutTest {
        public void twoClicks() throws Exception {
            ran = "twoClicks";
        }

        public void failing() {
            throw new IllegalStateException("failing");
        }
    }

    // Sets the library up through Apptimize.setup against the stand-in server, as the example does, and hands it
    // the metadata the way its server connection does (the server's action names are hidden strings)
    ExperimentController start(String meta) throws Exception {
        shutDown();
        // the server and results address properties' keys are hidden strings, which read as ""
        SetupTest.setUp(null, "", server.httpUrl());
        ExperimentController controller = Apptimize.controller;
        Apptimize.addRunListener((test, variant, isNew) -> runs.add(test + "/" + variant + "/" + isNew));
        if (meta != null) {
            handIn(LocalMetaData.fromJson(new JSONObject(meta), Apptimize.executionContext));
        }
        return controller;
    }

    // hands the metadata in as the server connection does and waits until its pre-processors are done and it is
    // applied (a stopped library takes none)
    static void handIn(final LocalMetaData meta) throws Exception {
        final ExperimentManager manager = Apptimize.controller.getExperimentManager();
        manager.trackEventSimple(meta);
        await(() -> manager.shutdown || manager.getState() != null && manager.getState().getConfig() == meta);
    }

    @Before
    public void startServer() throws Exception {
        server.start(0);
    }

    // a test before may have set the library up in this sandbox: each setup starts it anew
    static void shutDown() {
        synchronized (Apptimize.lock) {
            if (Apptimize.controller != null) {
                Apptimize.controller.shutdown();
            }
            Apptimize.initialized = false;
            Apptimize.controller = null;
        }
    }

    @After
    public void stop() {
        shutDown();
        server.stop();
    }

    @Test
    public void readsVariableOfEnrolledVariantAndBaselineGivesDefault() throws Exception {
        ExperimentController controller = start(META);
        // the metadata's named flags are decided for the rules to read
        assertEquals(Collections.singletonMap("beta", true), controller.getExperimentManager().getFlags());
        // one variant per test: the first of "checkout" is enrolled
        assertEquals("green", Apptimize.getVariable(buttonColor));
        // values come as the declared type, whatever type the JSON gave them
        Double discount = Apptimize.getVariable(ApptimizeVar.createDouble("discount", 0.0));
        assertEquals(Double.valueOf(2), discount);
        assertEquals(Arrays.asList(1.0, 2.5), Apptimize.getVariable(ApptimizeVar.createList("sizes", Double.class, null)));
        assertEquals(Collections.singletonMap("s", 3), Apptimize.getVariable(ApptimizeVar.createDictionary("stock", Integer.class, null)));
        // a baseline variant's value is the app's default
        assertEquals(Integer.valueOf(3), Apptimize.getVariable(ApptimizeVar.createInteger("price", 3)));
        assertEquals("none", Apptimize.getVariable(ApptimizeVar.createString("unknown", "none")));
    }

    @Test
    public void typeMismatchFallsBackToDefaultAndIsReported() throws Exception {
        ExperimentController controller = start(null);
        // metadata that keys a variable by another type than its value has; read metadata keys each value by
        // its own type, so it is built through the constructors
        Map<String, VariableValue> variables = new HashMap<String, VariableValue>();
        variables.put(TestHelper.buildKey("string", null, "buttonColor"), new VariableValue("int", 7, false));
        AbVariant variant = new AbVariant(1L, "checkout", 11L, "one click", null, variables,
                new ArrayList<VariableSet>(), new Header(new ArrayList<Event>()), new Footer(new ArrayList<Event>()));
        handIn(new LocalMetaData(APP_KEY, 1, new ArrayList<String>(), null,
                Collections.<ChildComponent>singletonList(variant), new ArrayList<MetaDataEvent>(), new ArrayList<Trigger>()));

        assertEquals("gray", Apptimize.getVariable(buttonColor));
        boolean reported = false;
        for (Map<String, Object> record : controller.getExperimentManager().eventTracker.getRecords()) {
            reported |= DiagnosticEvent.TYPE_MISMATCH.name().equals(record.get(EventTracker.NAME));
        }
        assertTrue(reported);
    }

    @Test
    public void runsCodeBlockTestVariant() throws Exception {
        start(META);
        CheckoutTest test = new CheckoutTest();
        Apptimize.runTest("checkout", test);
        assertEquals("oneClickCheckout", test.ran);
        await(() -> runs.contains("checkout/one click/true"));
    }

    @Test
    public void codeBlockMethodsThatCannotRunFallBackOrReport() throws Exception {
        ExperimentController controller = start(META);
        CheckoutTest test = new CheckoutTest();
        // a method declaring checked exceptions is refused: the baseline runs
        assertNull(controller.runTestNamed(test, "checkout", "twoClicks"));
        assertEquals("baseline", test.ran);
        test.ran = null;
        assertNull(controller.runTestNamed(test, "checkout", "missing"));
        assertEquals("baseline", test.ran);
        // a variant's own runtime exception reaches the app
        Apptimize.setOverrideMode(true);
        Apptimize.testOverrides.put("checkout", "failing");
        try {
            Apptimize.runTest("checkout", test);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("failing", e.getMessage());
        } finally {
            Apptimize.setOverrideMode(false);
        }
    }

    @Test
    public void killSwitchInTheResultsReplyStopsTheLibrary() throws Exception {
        ExperimentController controller = start(META);
        // the reply's device set keys are hidden strings, which read as ""
        server.serve("/", "application/json", new JSONObject().put("", new JSONArray().put(DeviceIdProvider.getDeviceId()))
                .toString().getBytes(StandardCharsets.UTF_8));
        Apptimize.track("purchase");
        try {
            await(() -> controller.getExperimentManager().shutdown);
            assertEquals("gray", Apptimize.getVariable(buttonColor));
        } finally {
            // the switch holds for the rest of the run: the next test's setup starts with a new one
            Apptimize.initializer = null;
        }
    }

    @Test
    public void activatesVariantAndNotifiesListeners() throws Exception {
        final List<String> processed = new ArrayList<String>();
        ExperimentController controller = start(null);
        Apptimize.addProcessedListener(() -> processed.add("processed"));
        controller.getExperimentManager().trackEventSimple(LocalMetaData.fromJson(new JSONObject(META), Apptimize.executionContext));
        await(() -> processed.size() == 1);

        assertFalse(Apptimize.getTestInfos().get("checkout").userHasParticipated());
        Apptimize.activateVariant(11L);
        await(() -> runs.contains("checkout/one click/true"));
        assertTrue(Apptimize.getTestInfos().get("checkout").userHasParticipated());
        // a variant the user is not enrolled in is counted, but does not run
        Apptimize.activateVariant(12L);
        // running it again is no new enrollment
        Apptimize.getVariable(buttonColor);
        await(() -> runs.size() == 2);
        assertEquals("checkout/one click/false", runs.get(1));
    }

    @Test
    public void tracksEventsValuesAndAttributesAndUploadsThem() throws Exception {
        Apptimize.setUserId("user-42");
        start(META);
        Apptimize.track("purchase");
        Apptimize.track("purchase");
        Apptimize.track("revenue", 4.5);
        Apptimize.track("revenue", 5.5);
        Apptimize.getVariable(buttonColor);
        // set after the events: the experiments run again with them counted
        Apptimize.setAttribute("plan", "gold");
        assertEquals("user-42", Apptimize.getEventAttributes(EventType.USER).get(ExperimentController.defaultName));
        assertEquals("gold", Apptimize.getEventAttributes(EventType.APP).get("plan"));
        // a refresh whose app attributes change takes its user attributes as well
        Apptimize.controller.getExperimentManager().refresh(Collections.<String, Object>singletonMap("region", "eu"),
                Collections.<String, Object>singletonMap("age", 30));
        assertEquals(30, Apptimize.getEventAttributes(EventType.USER).get("age"));

        // uploads may split the results: summed over the posts each counts once
        await(() -> total(SessionManager.COUNTS, "purchase") == 2 && total(SessionManager.PARTICIPATIONS, "11") == 1);
        assertEquals(10.0, total(SessionManager.VALUES, "revenue"), 0);
        // what was sent is not sent again, also when new metadata came in since
        final int sent = server.posts().size();
        handIn(LocalMetaData.fromJson(new JSONObject(META), Apptimize.executionContext));
        await(() -> server.posts().size() > sent);
        assertEquals(2, total(SessionManager.COUNTS, "purchase"), 0);
        String last = server.posts().get(server.posts().size() - 1);
        JSONObject body = new JSONObject(last.substring(last.indexOf(' ') + 1));
        assertEquals(APP_KEY, body.getString(SessionManager.API_KEY));
        assertEquals("[\"device-1\"]", body.getJSONArray(SessionManager.DEVICES).toString());
        assertEquals("user-42", body.getJSONObject(SessionManager.ATTRIBUTES).getString(ExperimentController.defaultName));
        assertEquals("gold", body.getJSONObject(SessionManager.USER_ATTRIBUTES).getString("plan"));
    }

    // the sum of a result over all uploads so far
    double total(String section, String name) throws Exception {
        double sum = 0;
        for (String post : new ArrayList<String>(server.posts())) {
            sum += new JSONObject(post.substring(post.indexOf(' ') + 1)).getJSONObject(section).optDouble(name, 0);
        }
        return sum;
    }

    @Test
    public void variantIsAllocatedByTheDeviceIdsBucket() throws Exception {
        // the bucket hashes the device id as hex once a hidden separator (it reads as "") is dropped, so an id
        // without one is stored; allocation nodes have hidden keys and are built through their constructors, and
        // their digest name is hidden too (see RulesTest)
        String deviceId = "0123456789abcdef";
        DeviceInfo.getInstance().putString(RuntimeEnvironment.getApplication(), DeviceIdProvider.class.getSimpleName(), deviceId);
        RulesTest.answerHiddenDigestName();
        try {
            int bucket = RulesTest.byUser(new ArrayList<GateCondition>()).computeHash(deviceId);
            start(null);
            AbVariant variant = AbVariant.parse(new JSONObject(META).getJSONArray("variants").getJSONObject(0), Apptimize.executionContext);
            handIn(new LocalMetaData(APP_KEY, 1, new ArrayList<String>(), null, Collections.<ChildComponent>singletonList(
                    RulesTest.byUser(Arrays.asList(RulesTest.gate(bucket, bucket + 1, variant)))),
                    new ArrayList<MetaDataEvent>(), new ArrayList<Trigger>()));
            assertEquals("green", Apptimize.getVariable(buttonColor));
        } finally {
            RulesTest.forgetHiddenDigestName();
        }
    }

    @Test
    public void forcedEnrollmentWinsAndPersistsAcrossSetups() throws Exception {
        start(META);
        Apptimize.enrollId(12L);
        assertEquals("blue", Apptimize.getVariable(buttonColor));
        Apptimize.unenrollId(12L);
        assertEquals("green", Apptimize.getVariable(buttonColor));
        Apptimize.enrollId(12L);

        // set up again at once, as an app does (off the main thread, as setup): the new setup reads what the
        // stopped one saved
        SetupTest.offMain(() -> Apptimize.reset(true));
        handIn(LocalMetaData.fromJson(new JSONObject(META), Apptimize.executionContext));
        assertEquals("blue", Apptimize.getVariable(buttonColor));
        assertEquals("two clicks", Apptimize.getTestInfos().get("checkout").getVariantName());
        Apptimize.clearEnrolled();
        assertEquals("green", Apptimize.getVariable(buttonColor));
    }

    @Test
    public void experimentInfoDescribesEnrolledTestsAndAllVariants() throws Exception {
        ExperimentController controller = start(META);
        ApptimizeTestInfo info = Apptimize.getTestInfos().get("checkout");
        assertEquals("one click", info.getVariantName());
        assertEquals(Long.valueOf(11), info.getVariantId());
        assertEquals(2, Apptimize.getTestInfos().size());
        assertFalse(info.userHasParticipated());
        // every variant of the metadata, enrolled or not
        assertEquals(new HashSet<Long>(Arrays.asList(11L, 12L, 21L)), controller.getTimestampedValues().keySet());
    }

    @Test
    public void metadataChainRunsItsPreprocessorsAndRefusesAnotherAppsMetadata() throws Exception {
        final ExperimentManager manager = start(null).getExperimentManager();
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) ExecutorHolder.executor;
        manager.trackEventSimple(LocalMetaData.fromJson(new JSONObject(META.replace(APP_KEY, "other-app")),
                Apptimize.executionContext));
        await(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
        assertNull(manager.getState());
        LocalMetaData meta = LocalMetaData.fromJson(new JSONObject(META), Apptimize.executionContext);
        handIn(meta);

        // a deferred pre-processor holds the chain until its target attaches
        DeferredDispatcher deferred = new DeferredDispatcher();
        final List<String> done = new ArrayList<String>();
        new MetaDispatchTask(Chain.of(Collections.singletonList(deferred)), () -> done.add("done"), meta).run();
        assertTrue(done.isEmpty());
        deferred.attachTarget(new OperationController(new TaskDispatcher(options -> done.add("options"))));
        assertEquals(Arrays.asList("options", "done"), done);
    }
}
