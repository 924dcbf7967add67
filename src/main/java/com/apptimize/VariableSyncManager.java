/*
 * Coordinates configuration state between processes over Android Messengers. Clients register
 * their reply Messenger by pid; changes and relayed updates are then broadcast to every registered
 * Messenger, and newcomers get the cached bundles replayed. Incoming variable updates are compared
 * by hash with the local store, and the first mismatch per key is reported as a sync conflict. The
 * class also tracks a single lock holder and a one-way suspended state. Dead pids are pruned
 * before each broadcast from onRelay and onChange.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class VariableSyncManager extends SyncManager {
    private final Context context;
    private final ConfigStore registry;
    private final EventDispatcher dispatcher;
    static final String TAG;
    private final int pid;
    private Messenger messenger = null;
    /**
     * Reply Messengers from onRegister, keyed by pid; pruneDeadProcesses removes entries whose pid
     * is no longer running.
     */
    private Map<Integer, Messenger> messengersByPid = new HashMap();
    /**
     * Latest relayed bundle per cache key built in onRelay; a later relay with the same key
     * replaces the earlier one.
     */
    private Map<String, Bundle> lastBundles = new HashMap();
    /**
     * Set only by suspend; nothing in this class sets it back to false.
     */
    private boolean suspended = false;
    private Set<Integer> registeredPids = new HashSet();
    /**
     * Pids that reported an update for each key since the last onChange for that key, which clears
     * the set.
     */
    private Map<String, Set<Integer>> pidsByKey = new HashMap();
    private LooperProvider helper;
    /**
     * Zero means the lock is free; otherwise it holds the arg1 of the granted request.
     */
    private int lockOwner = 0;
    private static final String[] STRINGS;

    static {
        // String constants are stored encoded and decoded here with a repeating five-value XOR key
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Decoded entries keep the index of their encoded source, so each STRINGS[n] lookup maps
        // to position n.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 127;
                        break;
                    case 1:
                        key = 105;
                        break;
                    case 2:
                        key = 44;
                        break;
                    case 3:
                        key = 117;
                        break;
                    default:
                        key = 72;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
        TAG = VariableSyncManager.class.getSimpleName();
    }

    public VariableSyncManager(ConfigStore registry, Context context, EventDispatcher dispatcher) {
        this.registry = registry;
        this.context = context;
        this.dispatcher = dispatcher;
        this.pid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        if (this.messenger == null) {
            this.helper = LooperProvider.getInstance();
            this.messenger = new Messenger(new IncomingMessageHandler(this, this.helper.getLooper()));
        }

        return this.messenger;
    }

    /**
     * Creates an empty set on first request, so callers can add without a null check; even a read
     * through isSoleRegistrant leaves an entry behind.
     */
    private Set<Integer> getPidSet(String key) {
        if (!this.pidsByKey.containsKey(key)) {
            this.pidsByKey.put(key, new HashSet());
        }

        return this.pidsByKey.get(key);
    }

    /**
     * At most three sends. A RemoteException of the retryable type (API 15+) triggers a 30 ms
     * pause and another try; any other RemoteException is logged and ends the loop. With three
     * retryable failures in a row, the message is dropped without a log. A nonzero controlFlag
     * stops after one attempt.
     */
    private void sendWithRetry(Messenger target, Message message) {
        int flag = ConfigStore.controlFlag;
        boolean retry = true;
        int attempts = 0;

        while (retry && attempts < 3) {
            retry = false;

            try {
                target.send(message);
            } catch (RemoteException e) {
                // Failures of the retryable type are retried after a short pause
                if (Build.VERSION.SDK_INT >= 15 && RemoteErrors.RETRYABLE_TYPE.isAssignableFrom(e.getClass())) {
                    retry = true;

                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException interrupted) {
                        if (flag != 0) {
                            Logger.forcedError(TAG, STRINGS[2], e);
                        }
                    }
                } else {
                    Logger.forcedError(TAG, STRINGS[2], e);
                }
            }

            attempts++;
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Acks with what 4. A suspended manager sends what 5 and returns without replaying; otherwise
     * each cached bundle goes out as a what 2 message.
     */
    public void onRegister(Message message) {
        int flag = ConfigStore.controlFlag;
        int clientPid = message.getData().getInt(STRINGS[3]);
        this.registeredPids.add(clientPid);
        this.messengersByPid.put(clientPid, message.replyTo);
        Message ack = Message.obtain();
        ack.what = 4;
        this.sendWithRetry(message.replyTo, ack);
        if (this.suspended) {
            Message suspendMessage = Message.obtain();
            suspendMessage.what = 5;
            this.sendWithRetry(message.replyTo, suspendMessage);
            if (flag == 0) {
                return;
            }
        }

        // Replay the last known bundles to the newly registered client
        for (Map.Entry<String, Bundle> entry : this.lastBundles.entrySet()) {
            Message update = Message.obtain();
            update.what = 2;
            update.setData(entry.getValue());
            this.sendWithRetry(message.replyTo, update);
            if (flag != 0) {
                break;
            }
        }
    }

    @Override
    public void onVariableUpdate(Message message) {
        Bundle data = message.getData();
        String key = data.getString(STRINGS[12]);
        String name = data.getString(STRINGS[13]);
        long remoteHash = data.getLong(STRINGS[8]);
        Object[] args = (Object[]) data.getSerializable(STRINGS[9]);
        RegisteredStore store = this.registry.getEntry(key);
        int senderPid = data.getInt(STRINGS[11]);
        // Records the sender before the check, so a size of one below means the sender is the
        // first reporter for this key.
        this.getPidSet(key).add(senderPid);
        // Only updates from other processes are compared. Adding this process's pid after a
        // mismatch raises the set above one, so later mismatches for the key are not reported
        // until onChange clears it. Example: empty set, sender 200, self 100, hashes differ: set
        // becomes {200, 100}, and one conflict is dispatched.
        if (senderPid != this.pid) {
            long localHash = store.check(name, args);
            if (this.getPidSet(key).size() == 1 && remoteHash != localHash) {
                this.getPidSet(key).add(this.pid);
                Logger.warn(TAG, String.format(STRINGS[10], name, key, Arrays.toString(args), Long.valueOf(remoteHash),
                        Long.valueOf(localHash)));
                this.dispatcher.dispatch(DiagnosticEvent.SYNC_CONFLICT,
                        new SyncConflictTask(this.registry, key));
            }
        }

        // The store state is flushed whether or not a conflict was found.
        store.getState().flush();
    }

    @Override
    public void onRelay(Message message) {
        int flag = ConfigStore.controlFlag;
        // Sends a copy retyped to what 2 to every live registrant, which may include this process,
        // then caches the original data for replay to later registrants.
        Message relayed = Message.obtain(message);
        relayed.what = 2;
        this.pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> entry : this.messengersByPid.entrySet()) {
            this.sendWithRetry(entry.getValue(), relayed);
            if (flag != 0) {
                break;
            }
        }

        Bundle data = message.getData();
        String suffix = data.getString(STRINGS[7]);
        // The cache key joins two bundle strings; a missing string contributes "null" through Java
        // concatenation.
        String cacheKey = data.getString(STRINGS[6]) + "" + suffix;
        this.lastBundles.put(cacheKey, data);
    }

    final void acquireLock(Message message) {
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;
        // The lock is reentrant for the same arg1. Example: free lock, request 7 is granted (reply
        // arg1 1); then request 9 is refused (arg1 0). A request with arg1 0 is granted but leaves
        // the lock free.
        if (this.lockOwner == message.arg1 || this.lockOwner == 0) {
            this.lockOwner = message.arg1;
            reply.arg1 = 1;
        }

        this.sendWithRetry(message.replyTo, reply);
    }

    final void releaseLock(Message message) {
        // Only the current holder's release clears the lock; others are ignored.
        if (this.lockOwner == message.arg1) {
            this.lockOwner = 0;
        }

    }

    final void suspend() {
        int flag = ConfigStore.controlFlag;
        // Broadcasts what 5 once; processes that register later learn of it from onRegister.
        if (!this.suspended) {
            this.suspended = true;
            Message suspendMessage = Message.obtain();
            suspendMessage.what = 5;
            for (Map.Entry<Integer, Messenger> entry : this.messengersByPid.entrySet()) {
                this.sendWithRetry(entry.getValue(), suspendMessage);
                if (flag != 0) {
                    break;
                }
            }
        }

    }

    private void pruneDeadProcesses() {
        int flag = ConfigStore.controlFlag;
        ActivityManager activityManager = (ActivityManager) this.context.getSystemService(STRINGS[0]);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // Without a process list, all registrations are kept.
        if (processes == null) {
            Logger.warn(TAG, STRINGS[1]);
            return;
        }

        Set<Integer> livePids = new HashSet<>();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            livePids.add(info.pid);
            if (flag != 0) {
                break;
            }
        }

        Iterator<Integer> iterator = this.registeredPids.iterator();
        while (iterator.hasNext()) {
            Integer registeredPid = iterator.next();
            // Removes the dead pid from both the pid set and the Messenger map so broadcasts skip
            // it.
            if (!livePids.contains(registeredPid)) {
                iterator.remove();
                this.messengersByPid.remove(registeredPid);
            }
            if (flag != 0) {
                break;
            }
        }
    }

    private boolean isSoleRegistrant(int processId, String key) {
        // True only when the key's set is exactly {processId}.
        return this.getPidSet(key).size() == 1 && this.getPidSet(key).contains(processId);
    }

    @Override
    public void onChange(String key, long value) {
        int flag = ConfigStore.controlFlag;
        this.pruneDeadProcesses();
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[5], key);
        bundle.putLong(STRINGS[4], value);
        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        // Skip this process and a process that is the only one known for the key
        for (Map.Entry<Integer, Messenger> entry : this.messengersByPid.entrySet()) {
            if (entry.getKey().equals(this.pid) && flag == 0
                    || this.isSoleRegistrant(entry.getKey().intValue(), key) && flag == 0) {
                continue;
            }
            this.sendWithRetry(entry.getValue(), message);
            if (flag != 0) {
                break;
            }
        }

        // Clearing resets conflict detection for the key, so the next differing update is reported
        // again.
        this.getPidSet(key).clear();
    }

}
