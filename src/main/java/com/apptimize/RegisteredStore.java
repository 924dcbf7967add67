package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A store registered with the runtime: the object that holds the state and the methods that the
 * app's other processes replay on it by name.
 */
class RegisteredStore {
    private static final String TAG = RegisteredStore.class.getSimpleName();

    final Object target;
    final Map<String, Method> methods = new HashMap<>();
    private final ThreadLocal<Boolean> replaying = new ThreadLocal<>();

    RegisteredStore(Object target) {
        this.target = target;
    }

    void register(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
    }

    SyncedStore getState() {
        return (SyncedStore) target;
    }

    /**
     * Replays a call made in another process on this process's copy of the store.
     *
     * @return Checksum of the state after the call
     */
    long check(String name, Object[] args) {
        Method method = methods.get(name);
        if (method != null) {
            replaying.set(Boolean.TRUE);
            try {
                method.invoke(target, args);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Logger.forcedError(TAG, name, e);
            } finally {
                replaying.set(Boolean.FALSE);
            }
        }
        return target instanceof SyncedStore ? getState().checksum() : 0;
    }

    /**
     * @return True while this thread replays a call from another process
     */
    boolean isReplaying() {
        return Boolean.TRUE.equals(replaying.get());
    }
}
