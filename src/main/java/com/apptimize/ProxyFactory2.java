package com.apptimize;

import java.lang.reflect.Method;

/**
 * Registers methods that are forwarded to the process whose runtime is available, and builds
 * their {@link ReflectionHook}.
 */
class ProxyFactory2 {
    private final Object target;
    private final LogItem2 methods;

    ProxyFactory2(Object target) {
        this.target = target;
        this.methods = new LogItem2(target);
    }

    ProxyFactory2 register(String name, Method method) {
        methods.register(name, method);
        return this;
    }

    ReflectionHook build(ConfigStore runtime) {
        String key = target.getClass().getName();
        return new ReflectionHook(runtime, key, runtime.addEntry(key, methods));
    }
}
