/*
 * Apptimize.setup is run the way an app runs it, inside Robolectric's application. Each test seeds
 * the clipboard, the manifest meta-data bundle and a system service, runs setup off the main
 * thread, and then checks the statics it leaves behind, such as the controller, the execution
 * context, the metadata state and the overrides. pushMetaData hands in a one-variant document as
 * if it had been downloaded, and getVariable and runColorTest read the result. reset runs before
 * and after each test, so no controller, static or server carries over. setUp and await are also
 * used by NetworkTest.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import dashboard.DashboardServer;

/**
 * The setup jobs, through Apptimize.setup as an app calls it. The property keys and the
 * process-list service name are hidden strings, which read as "": the manifest meta-data and
 * the system service are registered under "" (as the example does).
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * setUp takes this key's last 12 characters, "tup-test-key", as the start of the pairing code
     * it puts on the clipboard.
     */
    static final String KEY = "setup-test-key";
    /**
     * "gray" is what every read returns whenever no metadata selects a value.
     */
    final ApptimizeVar<String> color = ApptimizeVar.createString("color", "gray");
    /**
     * Only the tests that need the live channel start this server; reset stops it.
     */
    DashboardServer server;

    /**
     * The code-block test: one method per variant.
     */
    public static class ColorTest extends ApptimizeTest {
        /**
         * Stays null unless one of the variant methods runs.
         */
        String ran;

        @Override
        public void baseline() {
            ran = "baseline";
        }

        public void blue() {
            ran = "blue";
        }
    }

    // setup keeps its state in statics; every test starts from a library not yet set up
    @Before
    @After
    public void reset() {
        ExperimentsTest.shutDown();
        // The statics are cleared together while Apptimize.lock is held.
        synchronized (Apptimize.lock) {
            Apptimize.initializer = null;
            Apptimize.modeEnabled = false;
            Apptimize.testOverrides = new HashMap();
            Apptimize.activityMonitor = null;
        }
        // The server is stopped after a failing test too, since reset also runs as @After.
        if (server != null) {
            server.stop();
        }
    }

    /** Sets the library up off the main thread, with the given meta-data (key, value pairs), on a paired device. */
    static void setUp(ApptimizeOptions options, String... metaData) throws Exception {
        // the user copied the dashboard's pairing code, which starts with the app key's last 12 characters
        setUpWithClipboard(KEY.substring(KEY.length() - 12) + "-pairing", options, metaData);
    }

    static void setUpWithClipboard(String clipboardText, ApptimizeOptions options, String... metaData) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, clipboardText));
        Bundle bundle = new Bundle();
        // Meta-data arrives as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < metaData.length; i += 2) {
            bundle.putString(metaData[i], metaData[i + 1]);
        }
        // The bundle replaces the application's manifest meta-data, so setup reads only these
        // pairs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = bundle;
        // This makes the process-list lookup described in the class comment return the activity
        // manager, whose process list setupInAnotherProcessIsRefused fills in.
        shadowOf(app).setSystemService("", app.getSystemService(Context.ACTIVITY_SERVICE));
        offMain(() -> Apptimize.setup(app, KEY, options));
    }

    // the clipboard read of setup asks the hidden service name "" on the main thread, so setup runs off it
    static void offMain(Runnable task) throws InterruptedException {
        // An exception thrown inside setup stays on this thread and does not fail the test
        // directly; the later assertions catch its effects.
        Thread thread = new Thread(task);
        thread.start();
        // The join has a 20 s cap, so a hung setup lets the test go on and fail its checks rather
        // than block.
        thread.join(20000);
    }

    static void pushMetaData(String methodOrValue) throws Exception {
        // Test 1, variant 11 carries a string variable color and a code block colorTest, both set
        // to the same text, so "blue" sets color and also selects ColorTest.blue.
        JSONObject variant = new JSONObject().put("testId", 1).put("testName", "colors").put("variantId", 11).put("variantName", "v")
                .put("variables", new JSONArray()
                        .put(new JSONObject().put("name", "color").put("type", "string").put("value", methodOrValue))
                        .put(new JSONObject().put("name", "colorTest").put("type", "").put("method", methodOrValue)));
        JSONObject json = new JSONObject().put("key", KEY).put("version", 1).put("variants", new JSONArray().put(variant));
        // The JSON is parsed with the library's own execution context and handed in directly,
        // without any download.
        ExperimentsTest.handIn(LocalMetaData.fromJson(json, Apptimize.executionContext));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 s). The final check outside the loop turns
        // a timeout into an assertion failure.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    static String runColorTest() {
        ColorTest test = new ColorTest();
        // The variant method named by the active metadata or override runs; otherwise baseline
        // runs.
        Apptimize.runTest("colorTest", test);
        return test.ran;
    }

    @Test
    public void setupInMainProcessRunsLibrary() throws Exception {
        server = new DashboardServer();
        server.start(0);
        setUp(new ApptimizeOptions(), "", server.webSocketUrl());

        // The controller keeps the exact key given to setup.
        assertEquals(KEY, Apptimize.controller.getAppId());
        assertEquals("gray", Apptimize.getVariable(color));
        pushMetaData("blue");
        assertEquals("blue", Apptimize.getVariable(color));
        assertEquals("blue", runColorTest());
        // the server connection built by setup connects and sends
        assertNotNull(server.nextMessage(10000));
        // the activity hooks were set up on the setup's queue
        await(() -> Apptimize.activityMonitor != null);
    }

    @Test
    public void setupInAnotherProcessIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The only listed process is this pid, named as the package plus ":remote", so setup sees
        // itself outside the main process and leaves the controller null and the library
        // uninitialized.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":remote", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        setUp(new ApptimizeOptions());

        assertNull(Apptimize.controller);
        assertFalse(Apptimize.initialized);
        assertEquals("baseline", runColorTest());
    }

    @Test
    public void resetupAndShutdown() throws Exception {
        server = new DashboardServer();
        server.start(0);
        setUp(new ApptimizeOptions(), "", server.webSocketUrl());
        // The first controller is kept so the test can check what reset does to it.
        ExperimentController first = Apptimize.controller;
        pushMetaData("blue");
        await(() -> server.connections() == 1);

        // reset(true) builds a new controller with the same key; the old one now answers the
        // default.
        offMain(() -> Apptimize.reset(true));
        assertNotSame(first, Apptimize.controller);
        assertEquals(KEY, Apptimize.controller.getAppId());
        // the old manager is stopped, the new one starts without metadata and connects again
        assertEquals("gray", first.getVariable(color));
        assertEquals("gray", Apptimize.getVariable(color));
        await(() -> server.connections() == 2);
        pushMetaData("blue");
        assertEquals("blue", Apptimize.getVariable(color));

        // After reset(false), pushing metadata no longer changes the variable.
        offMain(() -> Apptimize.reset(false));
        assertEquals("gray", Apptimize.getVariable(color));
        pushMetaData("blue");
        assertEquals("gray", Apptimize.getVariable(color));
    }

    @Test
    public void modeSwitchRunsOverriddenVariants() throws Exception {
        ApptimizeOptions options = new ApptimizeOptions();
        setUp(options);
        pushMetaData("blue");

        // With override mode on and no override for the test, baseline runs even though the
        // metadata selects blue.
        Apptimize.setOverrideMode(true);
        assertEquals("baseline", runColorTest());
        // Overrides map a test name to the name of a variant method.
        Apptimize.testOverrides.put("colorTest", "blue");
        assertEquals("blue", runColorTest());

        // off: the overrides are dropped and the metadata decides again
        Apptimize.setOverrideMode(false);
        assertTrue(Apptimize.testOverrides.isEmpty());
        assertEquals("blue", runColorTest());
    }

    @Test
    public void logLevelOptionReachesLogger() throws Exception {
        ApptimizeOptions options = new ApptimizeOptions();
        // At ERROR level forcedWarn is dropped and forcedError is logged.
        options.setLogLevel(ApptimizeOptions.LogLevel.ERROR);
        setUp(options);
        // Debug mode is switched off and the log is cleared after setup, so only the two calls
        // below are counted.
        DebugMode.enabled = false;
        ShadowLog.clear();

        Logger.forcedWarn("t", "below");
        Logger.forcedError("t", "at");
        Logger.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the two messages are kept, each as its priority followed by its text; the
            // expected value is Log.ERROR (6) followed by "at", that is "6at".
            logged += item.msg.equals("below") || item.msg.equals("at") ? item.type + item.msg : "";
        }
        assertEquals(Log.ERROR + "at", logged);
    }

    @Test
    public void anotherLibrarysManifestKeyIsLeftAlone() throws Exception {
        // A key that belongs to another library still lets setup build a controller, but the
        // execution context stays inactive.
        setUp(new ApptimizeOptions(), "com.example.other.API_KEY", "1");
        assertNotNull(Apptimize.controller);
        assertFalse(Apptimize.executionContext.isActive());
    }

    @Test
    public void liveChannelOpensOnlyOnDevicePairedThroughClipboard() throws Exception {
        server = new DashboardServer();
        server.start(0);
        // This text does not start with "tup-test-key", so the device is not paired and the
        // transport stays INACTIVE.
        setUpWithClipboard("some text that is no pairing code", new ApptimizeOptions(), "", server.webSocketUrl());
        assertEquals(ConnectionState.INACTIVE, Apptimize.controller.getServerConnection().transport.state);

        ExperimentsTest.shutDown();
        // Shutting down first lets a fresh setup with the pairing code open the channel.
        setUp(new ApptimizeOptions(), "", server.webSocketUrl());
        await(() -> server.connections() == 1);
    }

    @Test
    public void savedOfflineModeOutlastsSetupWithoutItsProperty() throws Exception {
        // the offline property's key is a hidden string, which reads as ""
        setUp(new ApptimizeOptions(), "", "true");
        // The second setup passes no meta-data, yet the offline mode from the first setup still
        // holds.
        ExperimentsTest.shutDown();
        setUp(new ApptimizeOptions());
        assertTrue(Apptimize.metaDataState.get().isNetworkUnavailable());
    }
}
