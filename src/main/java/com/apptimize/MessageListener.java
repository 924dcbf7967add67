package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Hands a {@link ServerConnection} the events of its web socket. Server messages are handled
 * in the order they came, on a thread of their own, which ends when idle: a stopped connection leaves none.
 */
class MessageListener implements ConnectionListener, ThreadFactory {
    final ServerConnection connection;
    private final Executor executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), this);

    MessageListener(ServerConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onConnected() {
        connection.sendVariables();
    }

    @Override
    public void onMessage(JSONObject message) {
        executor.execute(new MessageRunnable(this, message));
    }

    @Override
    public void onConnectionLost() {
        // queue messages again until the server is ready; on the message thread, as the socket's thread
        // holds the client's lock here, which ServerConnection.stop() waits for while holding its own
        executor.execute(() -> connection.setSuspended(false));
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, MessageListener.class.getSimpleName());
        thread.setDaemon(true);
        return thread;
    }
}
