/*
 * Checks several runtime-core rules under Robolectric: the execution context rejects nested entry
 * and runs each exit action at a single exit, the delayer merges schedules, a repeating task
 * survives exceptions and stops on cancel, the logger filters by level, JSON compares with
 * tolerance, and base64 wraps its lines. Static logger state is restored in a finally block.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The logging and runtime-core rules that the setup jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void executionContextRunsExitActionsOnceAndRefusesReentry() {
        ExecutionContext context = new ExecutionContext(new ContextOwner(), null, null);
        AtomicInteger runs = new AtomicInteger();
        context.enter();
        context.addOnExit(runs::incrementAndGet);
        try {
            context.enter();
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(context.isActive());
        }
        context.exit();
        assertFalse(context.isActive());
        context.enter();
        context.exit();
        // The action ran at the first exit only; the second enter and exit pair did not run it
        // again.
        assertEquals(1, runs.get());
        // an action queued while the exit actions run waits for the next exit
        context.addOnExit(() -> context.addOnExit(runs::incrementAndGet));
        // The outer action runs here and queues the inner one, which must wait and not run during
        // this same exit.
        context.exit();
        assertEquals(1, runs.get());
        context.exit();
        assertEquals(2, runs.get());
    }

    @Test
    public void delayerCoalescesSchedulesAndReschedulesAtOnce() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Delayer delayer = new DelayerFactory(RuntimeEnvironment.getApplication()).create(runs::incrementAndGet);
        delayer.schedule(50);
        delayer.schedule(50);
        delayer.schedule(50);
        // Three schedules within the 50 ms delay collapse into one run; the 300 ms wait shows that
        // no second run follows.
        SetupTest.await(() -> runs.get() >= 1);
        Thread.sleep(300);
        assertEquals(1, runs.get());

        // a pending long delay is replaced by the short one
        delayer.schedule(60000);
        // The await passes only if retryAfter(0) displaced the 60000 ms schedule.
        delayer.retryAfter(0);
        SetupTest.await(() -> runs.get() == 2);
    }

    @Test
    public void repeatingTaskGoesOnAfterThrowingAndStopsWhenCancelled() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        RepeatingTaskScheduler scheduler = new RepeatingTaskScheduler(ExecutorHolder.scheduler, () -> {
            runs.incrementAndGet();
            // Every run throws, so reaching three runs shows the scheduler keeps going after a
            // failure.
            throw new IllegalStateException("each run fails");
        }, null);
        scheduler.setInterval(10);
        scheduler.start();
        SetupTest.await(() -> runs.get() >= 3);
        scheduler.cancel();
        // The first sleep lets any run already under way finish; after that, the count must stay
        // fixed for the next 200 ms.
        Thread.sleep(100);
        int afterCancel = runs.get();
        Thread.sleep(200);
        assertEquals(afterCancel, runs.get());
    }

    @Test
    public void loggerFiltersByLevelAndHandsForcedMessagesToCallbacks() {
        List<String> callbacks = new ArrayList<>();
        LogCallbacks.listener = (levelTag, tag, message, error) -> callbacks.add(levelTag + " " + message);
        try {
            DebugMode.enabled = false;
            // At ERROR level the plain warning is dropped entirely, while forced warnings and
            // errors reach the callback with their level tag; only the error is written to the
            // log.
            Logger.setLogLevel(ApptimizeOptions.LogLevel.ERROR);
            ShadowLog.clear();
            Logger.warn("core", "plain");
            Logger.forcedWarn("core", "forced");
            Logger.forcedError("core", "error", new IOException());
            assertEquals(Arrays.asList("WARNING forced", "ERROR error"), callbacks);
            assertEquals("[error]", logged());

            // debug mode logs every message under its own tag, whatever the level
            DebugMode.enabled = true;
            Logger.info("core", "debug");
            assertEquals("[error, debug]", logged());
            assertEquals("INFO debug", callbacks.get(2));
        } finally {
            DebugMode.enabled = false;
            // The level is reset to VERBOSE rather than to its earlier value, and the listener is
            // cleared so later tests get no callbacks.
            Logger.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
            LogCallbacks.listener = null;
        }
    }

    private static String logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only this test's messages are kept, so log lines from other code do not change the
            // result.
            if (Arrays.asList("plain", "forced", "error", "debug").contains(item.msg)) {
                messages.add(item.msg);
            }
        }
        return messages.toString();
    }

    @Test
    public void jsonConvertsNestedValuesAndComparesWithTolerance() throws Exception {
        Map<String, Object> map = JsonConverter.toMap(new JSONObject("{\"a\":[1,{\"b\":null}],\"c\":\"x\"}"));
        // A JSON null inside a nested object becomes a Java null in the map, and the array becomes
        // a list.
        assertEquals(Arrays.asList(1, Collections.singletonMap("b", null)), map.get("a"));

        Map<String, Object> other = JsonConverter.toMap(new JSONObject("{\"a\":[1.00001,{\"b\":null}],\"c\":\"x\"}"));
        // 1 and 1.00001 count as equal, but swapped array order, null against 0, and 1 against 1.1
        // do not.
        assertTrue(JsonEquality.deepEquals(map, other));
        assertFalse(JsonEquality.deepEquals(map, JsonConverter.toMap(new JSONObject("{\"a\":[{\"b\":null},1],\"c\":\"x\"}"))));
        assertFalse(JsonEquality.deepEquals(map, JsonConverter.toMap(new JSONObject("{\"a\":[1,{\"b\":0}],\"c\":\"x\"}"))));
        assertFalse(JsonEquality.mapsEqual(Collections.singletonMap("n", 1), Collections.singletonMap("n", 1.1)));
    }

    @Test
    public void base64RoundTripsThroughTheStream() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String encoded = AssetUtil.encode(data, 8);
        assertEquals(Base64.encodeToString(data, Base64.NO_WRAP), encoded.replace("\n", ""));
        // The first line break comes after 76 characters, and removing every break gives the same
        // text as Android's NO_WRAP encoding.
        assertEquals(76, encoded.indexOf('\n'));
        assertArrayEquals(data, AssetUtil.decode(encoded));

        for (String bad : new String[]{"ab$d", "abc"}) {
            try {
                AssetUtil.decode(bad);
                fail(bad);
            } catch (IOException expected) {
                // an illegal character, or a last chunk cut short
            }
        }
    }
}
