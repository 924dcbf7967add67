/*
 * Sends events, breadcrumbs and lifecycle signals to ApptimizeService as Android Messenger
 * messages, binding to the service on first send. Recording calls pack their arguments into a
 * Bundle, then either give the Message to the ConfigStore when it handles locally or queue a
 * MessageDispatchTask on the single-thread executor. A send binds through flush, waits on
 * bindLatch until sendHandshake releases it, then makes up to three attempts. reset drops the
 * connection, so the next send binds again. handleRefresh and handleCheckResult take incoming
 * Messages and schedule a SyncConflictTask for a config key when the two sides disagree.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceClient extends EventSink {
    private final ConfigStore config;

    final Context context;
    /**
     * Process id read once in the constructor. getStatus returns it, and handshake, event and
     * breadcrumb Bundles carry it, while start and pause read myPid again into arg1.
     */
    private final int pid;
    final EventDispatcher dispatcher;
    private LooperProvider looperHolder;
    /**
     * Wraps the ReplyHandler. It goes out as replyTo in the handshake and start messages, so the
     * service has a Messenger to answer on.
     */
    private Messenger replyMessenger;

    UpdateListener listener               = null;
    Messenger          serviceMessenger = null;
    /**
     * Guarded by this. It is true from the first flush until reset, so concurrent flushes issue a
     * single bindService call.
     */
    private boolean    bound            = false;
    /**
     * Set by stop, so repeated stop calls queue the stop message only once.
     */
    boolean            shutdownRequested = false;
    /**
     * Count of one. sendWithRetry blocks on it until sendHandshake counts it down, and reset swaps
     * in a fresh latch for the next binding.
     */
    private          CountDownLatch        bindLatch       = new CountDownLatch(1);
    /**
     * Backed by one worker thread, so queued MessageDispatchTasks run one at a time, off the
     * caller's thread.
     */
    private          SerialExecutor              executor        = new SerialExecutor(Executors.newSingleThreadExecutor());
    /**
     * Maps each config key to the Future of the SyncConflictTask that handleRefresh scheduled for
     * it, so a later refresh for that key can cancel it.
     */
    private       Map<String, Future> pendingRefreshes = new HashMap<>();
    private ServiceConnection connection = new MessengerConnection(this);

    static final String TAG;
    /**
     * Message keys, log texts and a format string, filled by the static block. Each use site reads
     * a fixed slot: 0 to 2 for send errors, 3 for the handshake, 4 and 5 for refresh, 6 to 10 for
     * events, 11 to 16 for check results, 17 to 21 for breadcrumbs.
     */
    private static final String[] strings;

    static {
        // Fills result one slot per pass. Each pass XORs every char of the current input with a
        // key chosen by index % 5, interns it, and the switch on current stores it and sets the
        // next slot. Trace: the first pass has current = -1, takes default and stores slot 0. Case
        // k then stores slot k + 1, so case 20 stores slot 21, publishes strings and sets TAG to
        // the class's simple name.
        String[] result = new String[22];
        String[] target = result;
        int slot = 0;
        String encoded = "";
        int next = -1;
        outer: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int index = 0;
            int remaining = length;
            char[] buffer = chars;
            int decoded;
            if (length == 1) {
                decoded = 0;
            } else {
                decoded = 1;
            }
            while (true) {
                if (decoded == 0) {
                    char[] work = buffer;
                    int position = index;
                    while (true) {
                        char c = work[position];
                        int key;
                        switch (index % 5) {
                            case 0:
                                key = 44;
                                break;
                            case 1:
                                key = 48;
                                break;
                            case 2:
                                key = 42;
                                break;
                            case 3:
                                key = 55;
                                break;
                            default:
                                key = 108;
                                break;
                        }
                        work[position] = (char) (c ^ key);
                        index++;
                        if ((remaining = remaining) != 0) {
                            break;
                        }
                        work = buffer;
                        position = remaining;
                    }
                    decoded = 1;
                    continue;
                }
                if ((remaining = remaining) <= index) {
                    String value = new String(buffer).intern();
                    int end = remaining;
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            target = result;
                            slot = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[slot] = value;
                            target = result;
                            slot = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[slot] = value;
                            target = result;
                            slot = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[slot] = value;
                            target = result;
                            slot = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[slot] = value;
                            target = result;
                            slot = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            target[slot] = value;
                            target = result;
                            slot = 7;
                            encoded = "";
                            next = 6;
                            continue outer;
                        case 6:
                            target[slot] = value;
                            target = result;
                            slot = 8;
                            encoded = "";
                            next = 7;
                            continue outer;
                        case 7:
                            target[slot] = value;
                            target = result;
                            slot = 9;
                            encoded = "";
                            next = 8;
                            continue outer;
                        case 8:
                            target[slot] = value;
                            target = result;
                            slot = 10;
                            encoded = "";
                            next = 9;
                            continue outer;
                        case 9:
                            target[slot] = value;
                            target = result;
                            slot = 11;
                            encoded = "";
                            next = 10;
                            continue outer;
                        case 10:
                            target[slot] = value;
                            target = result;
                            slot = 12;
                            encoded = "";
                            next = 11;
                            continue outer;
                        case 11:
                            target[slot] = value;
                            target = result;
                            slot = 13;
                            encoded = "";
                            next = 12;
                            continue outer;
                        case 12:
                            target[slot] = value;
                            target = result;
                            slot = 14;
                            encoded = "";
                            next = 13;
                            continue outer;
                        case 13:
                            target[slot] = value;
                            target = result;
                            slot = 15;
                            encoded = "";
                            next = 14;
                            continue outer;
                        case 14:
                            target[slot] = value;
                            target = result;
                            slot = 16;
                            encoded = "";
                            next = 15;
                            continue outer;
                        case 15:
                            target[slot] = value;
                            target = result;
                            slot = 17;
                            encoded = "";
                            next = 16;
                            continue outer;
                        case 16:
                            target[slot] = value;
                            target = result;
                            slot = 18;
                            encoded = "";
                            next = 17;
                            continue outer;
                        case 17:
                            target[slot] = value;
                            target = result;
                            slot = 19;
                            encoded = "";
                            next = 18;
                            continue outer;
                        case 18:
                            target[slot] = value;
                            target = result;
                            slot = 20;
                            encoded = "";
                            next = 19;
                            continue outer;
                        case 19:
                            target[slot] = value;
                            target = result;
                            slot = 21;
                            encoded = "";
                            next = 20;
                            continue outer;
                        case 20:
                            target[slot] = value;
                            strings = result;
                            TAG = ServiceClient.class.getSimpleName();
                            break outer;
                        default:
                            target[slot] = value;
                            target = result;
                            slot = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                decoded = 0;
            }
        }
    }

    /**
     * Clears the messenger and installs a new latch before bound goes false. A flush after reset
     * therefore binds again, and later sends wait for the next handshake instead of passing the
     * old, already released latch.
     */
    void reset() {
        serviceMessenger = null;
        bindLatch = new CountDownLatch(1);
        synchronized (this) {
            bound = false;
        }
    }

    public ServiceClient(ConfigStore configStore, Context context, EventDispatcher dispatcher) {
        super();
        this.config = configStore;
        this.context = context;
        this.dispatcher = dispatcher;
        pid = android.os.Process.myPid();

        // Make a Messenger instance
        looperHolder = LooperProvider.getInstance();
        // The ReplyHandler holds this client and runs on the looper from LooperProvider, so
        // incoming replies are handled on that looper's thread rather than on the sender's.
        replyMessenger = new Messenger(new ReplyHandler(this, looperHolder.getLooper()));
    }

    @Override
    public int getStatus() {
        // Returns the cached process id, not a connection state.
        return pid;
    }

    @Override
    public void flush() {
        // Test-and-set under the monitor: only the caller that flips bound from false to true
        // binds. bindService runs after the lock is released, so the monitor isn't held while
        // Android sets up the connection.
        synchronized (this) {
            if (bound) return;
            bound = true;
        }
        // BIND_AUTO_CREATE creates the service if it isn't running. The connection result arrives
        // later, through connection.
        context.bindService(new Intent(context, ApptimizeService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Blocks the caller, with no timeout, until sendHandshake counts the current latch down.
     */
    private void bindAndAwait() throws InterruptedException {
        flush();
        bindLatch.await();
    }

    /**
     * Sends code 2 with this client's pid and replyTo set, over serviceMessenger, which must
     * already be non-null. It then releases bindLatch whatever the outcome. The same Message
     * object is resent on each retry.
     */
    final void sendHandshake() {
        // Create a Bundle
        final Bundle data = new Bundle();
        final Message outmess = Message.obtain();
        data.putInt(strings[3], pid);
        outmess.what     = 2;
        outmess.replyTo  = replyMessenger;
        outmess.setData(data);
        boolean retry = true;
        int i = 0;
        // i++ < 3 compares before incrementing, so i = 0, 1 and 2 pass and the send is tried at
        // most three times. A new attempt needs a retryable RemoteException.
        while (retry && i++ < 3) {
            retry = false;
            try {
                serviceMessenger.send(outmess);
            } catch (RemoteException e) {
                // A retry is only considered from API level 15 on, and only when the exception's
                // class is RemoteErrors.RETRYABLE_TYPE or a subtype; it then sleeps 30 ms first.
                // Any other failure is logged with strings[2] and ends the loop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    if (RemoteErrors.RETRYABLE_TYPE.isAssignableFrom(e.getClass())) {
                        retry = true;
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException ignored) {}
                    } else {
                        Logger.forcedError(TAG, strings[2], e);
                    }
                } else {
                    Logger.forcedError(TAG, strings[2], e);
                }
            }
        }
        // a failed handshake lets the waiting sends go on too, to fail or reach the service themselves
        bindLatch.countDown();
    }

    final void onReady() {
    }

    /**
     * Binds if needed, waits for the handshake, then sends. It makes at most three attempts,
     * counted the same way as in sendHandshake.
     */
    private void sendWithRetry(final Message outmess) {
        boolean retry = true;
        int i = 0;
        while (retry && i++ < 3) {
            retry = false;
            try {
                bindAndAwait();
                serviceMessenger.send(outmess);
            } catch (DeadObjectException e) {
                reset();
                retry = true;
            } catch (RemoteException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    if (RemoteErrors.RETRYABLE_TYPE.isAssignableFrom(e.getClass())) {
                        retry = true;
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException ignored) {}
                    } else {
                        Logger.forcedError(TAG, strings[0], e);
                    }
                } else {
                    Logger.forcedError(TAG, strings[0], e);
                }
            } catch (InterruptedException e) {
                Logger.forcedError(TAG, strings[1], e);
            }
        }
    }

    @Override
    public void recordEvent(final String eventKey, final String eventId, final long timestamp, final Object[] payload) {
        // payload goes through Arguments.validate before any Message is obtained.
        Arguments.validate(payload);
        final Bundle data = new Bundle();
        final Message outmess = Message.obtain();
        data.putString(strings[10], eventKey);
        data.putString(strings[7], eventId);
        data.putLong(strings[9], timestamp);
        data.putInt(strings[6], pid);
        data.putSerializable(strings[8], payload);
        // Code 1 marks an event; the Bundle keys come from slots 6 to 10.
        outmess.what = 1;
        outmess.setData(data);
        // When the ConfigStore handles locally, the Message is processed on the calling thread and
        // never reaches the service. Otherwise it is queued for the executor.
        if (config.handlesLocally()) {
            config.handleEvent(outmess);
        } else {
            executor.execute(new MessageDispatchTask(this, outmess));
        }
    }

    @Override
    public void recordBreadcrumb(String eventIdentifier, String breadcrumbId, long timeStamp, Object[] supplementaryData) {
        Arguments.validate(supplementaryData);
        final Bundle data = new Bundle();
        final Message outmess = Message.obtain();
        data.putString(strings[20], eventIdentifier);
        data.putString(strings[19], breadcrumbId);
        data.putLong(strings[21], timeStamp);
        data.putInt(strings[18], pid);
        data.putSerializable(strings[17], supplementaryData);
        // Code 3 marks a breadcrumb; the keys come from slots 17 to 21, as in recordEvent.
        outmess.what = 3;
        outmess.setData(data);
        if (config.handlesLocally()) {
            config.handleBreadcrumb(outmess);
        } else {
            executor.execute(new MessageDispatchTask(this, outmess));
        }
    }

    @Override
    public void recordSession(final UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        final Message outmess = Message.obtain();
        // Code 4 carries the current pid in arg1 and sets replyTo so the service can answer. It is
        // queued like every other send.
        outmess.what = 4;
        outmess.arg1 = android.os.Process.myPid();
        outmess.replyTo = replyMessenger;
        executor.execute(new MessageDispatchTask(this, outmess));
    }

    @Override
    public void pause() {
        final Message outmess = Message.obtain();
        // Code 5 carries the pid in arg1 but no replyTo.
        outmess.what = 5;
        outmess.arg1 = android.os.Process.myPid();
        executor.execute(new MessageDispatchTask(this, outmess));
    }

    @Override
    public void stop() {
        // Only the first call queues code 6; later calls return at once.
        if (shutdownRequested) return;
        shutdownRequested = true;
        final Message outmess = Message.obtain();
        outmess.what = 6;
        executor.execute(new MessageDispatchTask(this, outmess));
    }

    /**
     * Syncs the entry's state, then compares the service's version with the local checksum, all
     * inside the state's monitor. A mismatch debounces a SyncConflictTask by 2000 ms: each new
     * mismatch cancels the pending task and schedules another. Mismatches at 0 s and 1 s thus
     * leave one task, due at 3 s. A match cancels and forgets any pending task.
     */
    final void handleRefresh(final Message msg) {
        final Bundle data = msg.getData();
        final String configKey = data.getString(strings[4]);
        final long remoteVersion = data.getLong(strings[5]);
        final SyncedStore state = config.getEntry(configKey).getState();
        synchronized(state) {
            state.sync();
            long localVersion = state.checksum();
            if (remoteVersion != localVersion) {
                // Cancel old refresh tasks
                Future oldFutureTask = pendingRefreshes.get(configKey);
                if (oldFutureTask != null) {
                    // cancel(false) drops a task that hasn't started but lets one already running
                    // finish.
                    oldFutureTask.cancel(false);
                }
                // Schedule the refresh to run after 2 seconds
                Future refreshTask = ExecutorHolder.scheduler.schedule(new SyncConflictTask(config, configKey), 2000, TimeUnit.MILLISECONDS);
                pendingRefreshes.put(configKey, refreshTask);
            } else {
                // Cancel old refresh tasks
                Future oldFutureTask = pendingRefreshes.get(configKey);
                if (oldFutureTask != null) {
                    oldFutureTask.cancel(false);
                    pendingRefreshes.remove(configKey);
                }
            }
        }
    }

    /**
     * Runs the named check locally with the same arguments and compares its long result with the
     * service's. On a mismatch, unless the name equals strings[13], it logs a warning formatted
     * from strings[16] and dispatches DiagnosticEvent.checkMismatch with a SyncConflictTask for
     * the key.
     */
    final void handleCheckResult(final Message msg) {
        final Bundle data = msg.getData();
        final String configKey = data.getString(strings[12]);
        final String checkName = data.getString(strings[15]);
        final long remoteResult = data.getLong(strings[14]);
        // The cast expects an Object[]; any other stored type throws ClassCastException.
        final Object[] arguments = (Object[])data.getSerializable(strings[11]);
        final long localResult = config.getEntry(configKey).check(checkName, arguments);
        // Sanity check whether these two disagree.
        if (remoteResult != localResult) {
            if (!checkName.equals(strings[13])) {
                Logger.warn(TAG, String.format(strings[16], checkName, configKey, Arrays.toString(arguments), remoteResult, localResult));
                dispatcher.dispatch(DiagnosticEvent.checkMismatch, new SyncConflictTask(config, configKey));
            }
        }
    }

    /**
     * Static, package-visible entry into the private sendWithRetry, so other classes can send
     * through a given client.
     */
    static void sendWithRetry(ServiceClient client, Message message) {
        client.sendWithRetry(message);
    }

}
