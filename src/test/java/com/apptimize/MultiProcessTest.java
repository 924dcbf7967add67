package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app's processes are played in one JVM: each has its own runtime, built as setup builds it, and its
 * own process id (ShadowProcess); the library's service runs in process SERVICE_PID.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessTest {
    private static final int SERVICE_PID = 1001;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutionContext savedContext = Apptimize.executionContext;

    @After
    public void restoreContext() {
        Apptimize.executionContext = savedContext;
    }

    /** A process's runtime as Apptimize.setup builds it; in multi-process mode InitializeTask attaches it. */
    private ExecutionContext process(int pid, boolean multiProcess) {
        ShadowProcess.setPid(pid);
        ContextOwner owner = new ContextOwner();
        ExecutionContext context = new ExecutionContext(owner, new DelayerFactory(app), new ConfigStore(new EventDispatcher(owner)));
        if (multiProcess) {
            context.getRuntime().attach(app);
        }
        return context;
    }

    /**
     * Starts the library's service in the process SERVICE_PID and lets bindService reach it. The system
     * lists the given processes as running; the service asks for the activity manager under a hidden name.
     */
    private ExecutionContext startService(int... runningPids) {
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        for (int pid : runningPids) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.pid = pid;
            running.add(info);
        }
        shadowOf(activityManager).setProcesses(running);
        shadowOf(app).setSystemService("", activityManager);

        ExecutionContext host = process(SERVICE_PID, false);
        Apptimize.executionContext = host;
        IBinder binder = Robolectric.setupService(ApptimizeService.class).onBind(new Intent(app, ApptimizeService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
        return host;
    }

    /** The store database of a process; waits until it is open, as two processes open it one after another. */
    private FlushQueue database() {
        FlushQueue queue = new FlushQueue(app);
        queue.getQueue().flush();
        return queue;
    }

    /** Waits up to 10 s for the next item, letting the main thread deliver the service connections. */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("nothing arrived");
    }

    /** Registers a process with the service as ServiceClient.sendHandshake does: its one Bundle entry is its pid. */
    private static BlockingQueue<Message> register(ExecutionContext host, int pid) throws RemoteException {
        final BlockingQueue<Message> told = new LinkedBlockingQueue<>();
        Message hello = Message.obtain(null, 2);
        hello.getData().putInt("", pid);
        hello.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                told.add(Message.obtain(msg));
            }
        });
        host.getRuntime().getSyncManager(null).getMessenger().send(hello);
        return told;
    }

    private static UpdateListener networkListener(final BlockingQueue<String> answers) {
        return new UpdateListener() {
            @Override
            public void onUpdate() {
                answers.add("granted");
            }

            @Override
            public void onRetry() {
                answers.add("refused");
            }
        };
    }

    @Test
    public void networkLockIsHeldByOneProcessAtATime() throws Exception {
        startService(1002, 1003);
        BlockingQueue<String> firstAnswers = new LinkedBlockingQueue<>();
        BlockingQueue<String> secondAnswers = new LinkedBlockingQueue<>();
        ConfigStore first = process(1002, true).getRuntime();
        first.registerNetworkCallback(networkListener(firstAnswers));
        ConfigStore second = process(1003, true).getRuntime();
        second.registerNetworkCallback(networkListener(secondAnswers));

        ShadowProcess.setPid(1002);
        first.startNetworking();
        assertEquals("granted", next(firstAnswers));
        ShadowProcess.setPid(1003);
        second.startNetworking();
        assertEquals("refused", next(secondAnswers));
        ShadowProcess.setPid(1002);
        first.startNetworking();
        assertEquals("granted", next(firstAnswers));

        first.stopNetworking();
        // the refused process asks again until the lock is free
        ShadowProcess.setPid(1003);
        String answer = "refused";
        for (int i = 0; i < 100 && answer.equals("refused"); i++) {
            second.startNetworking();
            answer = next(secondAnswers);
        }
        assertEquals("granted", answer);
        ShadowProcess.setPid(1002);
        first.startNetworking();
        assertEquals("refused", next(firstAnswers));
    }

    @Test
    public void aRefusedHandshakeHoldsBackNoLaterMessage() throws Exception {
        // a service whose every send fails with an error that is not worth trying again
        final BlockingQueue<Integer> sends = new LinkedBlockingQueue<>();
        Binder refusing = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                sends.add(code);
                throw new RemoteException("refused");
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), refusing);
        process(1006, true).getRuntime().startNetworking();
        next(sends);
        // after the handshake the lock request still goes out
        next(sends);
    }

    @Test
    public void savedStateIsBroadcastAndAnotherProcessReloadsIt() throws Exception {
        // the service's process keeps its single-process sink: attached, its store calls would reach the
        // service in a Bundle whose hidden keys collapse, and fail there on the lost store name
        ExecutionContext host = startService(1004);
        FlushQueue hostDatabase = database();
        EventStore hostStore = new EventStore(hostDatabase, host);
        ExecutionContext other = process(1003, false);
        EventStore otherStore = new EventStore(database(), other);
        BlockingQueue<Message> told = register(host, 1004);
        // a process that the system no longer lists is dropped from the broadcast
        BlockingQueue<Message> toldDead = register(host, 1005);
        assertEquals(4, next(told).what);
        assertEquals(4, next(toldDead).what);

        hostStore.addEventFromJson(new JSONObject().put("name", "purchase").put("value", 3));
        Message refresh = next(told);
        assertEquals(1, refresh.what);
        // the broadcast's keys are all the hidden "", so its Bundle keeps only the last value: the checksum
        assertEquals(hostStore.checksum(), refresh.getData().getLong(""));
        hostDatabase.getQueue().flush();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toldDead.isEmpty());

        // a process's client reads the store's name from that Bundle too (null, so it fails); handed the
        // name, the other process's client reloads the saved state
        assertNotEquals(hostStore.getEvents(), otherStore.getEvents());
        other.getRuntime().attach(app);
        Message named = Message.obtain(null, 1);
        named.getData().putString("", EventStore.class.getName());
        ((ServiceClient) other.getRuntime().getSink()).handleRefresh(named);
        assertEquals(hostStore.getEvents(), otherStore.getEvents());
    }

    @Test
    public void storesKeepTheirStateAcrossARestart() throws Exception {
        FlushQueue queue = database();
        EventStore store = new EventStore(queue, process(SERVICE_PID, false));
        JSONObject purchase = new JSONObject().put("name", "purchase").put("value", 3);
        store.addEventFromJson(purchase);
        store.addEventFromJson(new JSONObject(purchase.toString()));
        store.addEventFromJson(new JSONObject().put("name", "signup"));
        // the named-flag store: a sticky flag's result is also kept as its override
        ImageLoadRequesterImpl flags = new ImageLoadRequesterImpl(queue, process(SERVICE_PID, false));
        flags.evaluate(Arrays.asList(new Trigger("beta", new ArrayList<Event>(), true), new Trigger("new", new ArrayList<Event>(), false)),
                new ClassResolver(null, null, null, null, null, null, null, 0));
        queue.getQueue().flush();

        EventStore restarted = new EventStore(database(), process(SERVICE_PID, false));
        assertEquals(2, restarted.getEvents().size());
        assertEquals(store.getEvents(), restarted.getEvents());
        assertEquals(store.checksum(), restarted.checksum());
        ImageLoadRequesterImpl restartedFlags = new ImageLoadRequesterImpl(database(), process(SERVICE_PID, false));
        assertEquals(flags.getResults(), restartedFlags.getResults());
        assertEquals(Collections.singletonMap("beta", true), restartedFlags.overrideStore.getOverrides());
    }

    @Test
    public void offlineModePersistsAndMakesTheNetworkUnavailable() {
        new OfflineController(app, true, process(SERVICE_PID, false));
        OfflineController restarted = new OfflineController(app, null, process(SERVICE_PID, false));
        assertTrue(restarted.isOffline());
        assertTrue(restarted.isNetworkUnavailable());

        restarted.setOfflineMode(false);
        OfflineController online = new OfflineController(app, null, process(SERVICE_PID, false));
        assertFalse(online.isOffline());
        assertFalse(online.isNetworkUnavailable());
    }
}
