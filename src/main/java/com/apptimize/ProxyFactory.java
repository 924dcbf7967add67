package com.apptimize;

import java.lang.reflect.Method;

/**
 * Registers the methods of a store that other processes replay by name, and builds its {@link ProxyHook}.
 */
class ProxyFactory {
    private final Object target;
    private final RegisteredStore methods;

    ProxyFactory(Object target) {
        this.target = target;
        this.methods = new RegisteredStore(target);
    }

    ProxyFactory register(String name, Method method) {
        methods.register(name, method);
        return this;
    }

    ProxyHook build(ConfigStore runtime) {
        String key = target.getClass().getName();
        return new ProxyHook(runtime, key, runtime.addEntry(key, methods));
    }
}
