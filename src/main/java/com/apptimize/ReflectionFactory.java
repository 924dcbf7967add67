package com.apptimize;

import java.lang.reflect.Method;

/**
 * Registers methods that are forwarded to the process whose runtime is available, and builds
 * their {@link ReflectionHook}.
 */
class ReflectionFactory {
    private final Object target;
    private final RegisteredStore methods;

    ReflectionFactory(Object target) {
        this.target = target;
        this.methods = new RegisteredStore(target);
    }

    ReflectionFactory register(String name, Method method) {
        methods.register(name, method);
        return this;
    }

    ReflectionHook build(ConfigStore runtime) {
        String key = target.getClass().getName();
        return new ReflectionHook(runtime, key, runtime.addEntry(key, methods));
    }
}
