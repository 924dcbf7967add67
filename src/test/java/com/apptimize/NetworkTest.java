package com.apptimize;

import static com.apptimize.SetupTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ProtocolException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dashboard.DashboardServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    // Consumes the client's frames until one contains the text; fails after 10 s
    private static String awaitMessage(DashboardServer server, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (String message; (message = server.nextMessage(end - System.currentTimeMillis())) != null; ) {
            if (message.contains(text)) {
                return message;
            }
        }
        fail("no frame with " + text);
        return null;
    }

    @Test
    public void liveChannelConnectsSendsReceivesReconnectsAndStops() throws Exception {
        final DashboardServer server = new DashboardServer();
        server.start(0);
        try {
            // the server address property's key is a hidden string (""), so it is set under that key
            // in the manifest meta-data that setup reads, as the example does
            SetupTest.setUp(null, "", server.webSocketUrl());
            final ServerConnection connection = Apptimize.controller.getServerConnection();
            ExperimentManager manager = Apptimize.controller.getExperimentManager();

            // connects: the client announces its variables first
            assertTrue(server.nextMessage(10000) != null);
            assertEquals(1, server.connections());
            assertTrue(connection.isConnected());

            // a tracked event reaches the server with its attributes; the long one takes a frame's extended length
            String note = new String(new char[300]).replace('\0', 'n');
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("price", 17);
            attributes.put("note", note);
            manager.trackEventWithAttrs("checkout", AttributeType.EVENT, attributes);
            assertTrue(awaitMessage(server, note).contains("\"price\":17"));

            // participations wait for the server's ready action, whose name is hidden: take that branch's state
            connection.setSuspended(true);
            manager.activate(4242L);
            awaitMessage(server, "4242");

            // a server message makes the library refresh and flush its handler, set the way the view side sets
            // it (once the view side has set its own, which would replace this one)
            await(() -> connection.handler != null);
            final CountDownLatch flushed = new CountDownLatch(1);
            connection.addListener(callback -> ((ListenerCallback) callback).setHandler(new JsonEventListener() {
                public void onSessionStart(JSONObject json) { }
                public void onSessionEnd(JSONObject json) { }
                public void onExperimentAssigned(JSONObject json) { }
                public void onEventTracked(JSONObject json) { }
                public void onConfigUpdated(JSONObject json) { }
                public void onUserUpdated(JSONObject json) { }
                public void onFlush() {
                    flushed.countDown();
                }
            }));
            server.send("{\"session\":\"" + note + "\"}");
            assertTrue(flushed.await(10, TimeUnit.SECONDS));

            // reconnects after the server drops it
            server.dropClients();
            await(() -> server.connections() == 2 && connection.isConnected());

            // stops when asked, and stays down past the retry delay
            connection.stop();
            assertFalse(connection.isConnected());
            while (server.nextMessage(500) != null) { }
            manager.trackEventWithAttrs("late", AttributeType.EVENT, Collections.<String, Object>singletonMap("price", 18));
            assertNull(server.nextMessage(4000));
            assertEquals(2, server.connections());
        } finally {
            server.stop();
        }
    }

    @Test
    public void shutdownWhileTheChannelRetriesEnds() throws Exception {
        // an offline device: nothing listens on the server's port, so each connect fails and is retried
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        closed.close();
        ExperimentsTest.shutDown();
        SetupTest.setUp(null, "", "ws://127.0.0.1:" + closed.getLocalPort() + "/");
        final ServerConnection connection = Apptimize.controller.getServerConnection();
        final String lock = ServerConnection.class.getName() + "@" + Integer.toHexString(System.identityHashCode(connection));
        final AtomicBoolean ended = new AtomicBoolean();
        Thread shutdown = new Thread(() -> {
            // the shutdown has the connection's lock when a failed connect reports the loss
            synchronized (connection) {
                try {
                    await(() -> Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
                            .anyMatch(thread -> lock.equals(thread.getLockName())));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // what the kill-switch and a new setup call, here without the setup lock they hold, which
                // would keep the next tests from setting up should the shutdown hang
                Apptimize.controller.shutdown();
                ended.set(true);
            }
        });
        shutdown.start();
        shutdown.join(20000);
        if (shutdown.isAlive()) {
            Apptimize.controller = null; // the next test's shutdown would wait on the same locks
        }
        assertTrue(ended.get());
    }

    @Test
    public void rejectedHandshakeIsRetriedWithoutConnecting() throws Exception {
        final ServerSocket refusing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final AtomicInteger attempts = new AtomicInteger();
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = refusing.accept()) {
                        attempts.incrementAndGet();
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) { }
                        socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
                    }
                }
            } catch (IOException e) {
                // closed by the test
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        ContextOwner owner = new ContextOwner();
        ExecutionContext context = new ExecutionContext(owner, new DelayerFactory(RuntimeEnvironment.getApplication()),
                new ConfigStore(new EventDispatcher(owner)));
        WebSocketClient client = new WebSocketClient("ws://127.0.0.1:" + refusing.getLocalPort() + "/", new RawWebSocketFactory(), context);
        final AtomicInteger connected = new AtomicInteger();
        final AtomicInteger lost = new AtomicInteger();
        client.setListener(new ConnectionListener() {
            public void onConnected() {
                connected.incrementAndGet();
            }
            public void onMessage(JSONObject message) { }
            public void onConnectionLost() {
                lost.incrementAndGet();
            }
        }, true);
        try {
            await(() -> attempts.get() >= 2 && lost.get() >= 1);
            assertEquals(0, connected.get());
            assertFalse(client.isConnected());
        } finally {
            client.disconnect();
            refusing.close();
        }
    }

    @Test
    public void requestBuildersBuildTheirRequests() {
        assertTrue(new RequestBuilder().build() instanceof BasicRequest);

        class Batch extends BatchRequestBuilder<Batch> {
            @Override
            protected Batch self() {
                return this;
            }
        }
        BatchRequest batch = new Batch().setMaxBytes(1024).setWindowMs(50).setMaxCount(3).build();
        assertEquals(1024, batch.maxBytes);
        assertEquals(50, batch.windowMs);
        assertEquals(3, batch.maxCount);

        class Timed extends TimedRequestBuilder<Timed> {
            @Override
            protected Timed self() {
                return this;
            }
        }
        TimedRequest timed = new Timed().setTimeoutMs(2000).setRetryDelayMs(300).build();
        assertEquals(2000, timed.timeoutMs);
        assertEquals(300, timed.retryDelayMs);

        class Sized extends ParamBuilder<Sized> {
            @Override
            protected Sized self() {
                return this;
            }
        }
        assertEquals(64, new Sized().setSize(64).build().size);
    }

    @Test
    public void statusLineParsesGoodAndRejectsBadLines() {
        StatusLine ok = StatusLine.parse("HTTP/1.1 101 Switching Protocols");
        assertEquals(101, ok.statusCode);
        assertEquals("Switching Protocols", ok.reasonPhrase);
        StatusLine bare = StatusLine.parse("HTTP/1.1 204");
        assertEquals(204, bare.statusCode);
        assertEquals("", bare.reasonPhrase);
        assertNull(StatusLine.parse(null));
        for (String bad : new String[] {"HTTP/1.1", "HTTP/1.1 20", "HTTP/1.1 2x4 OK", "HTTP/1.1 200OK", "HTTP/1.1_200 OK"}) {
            try {
                StatusLine.parse(bad);
                fail(bad);
            } catch (Exception e) {
                assertTrue(bad, e instanceof ProtocolException);
            }
        }
    }
}
