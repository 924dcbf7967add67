package com.apptimize;

/**
 * Registers the view bindings of its kind; no job reaches a property of its own, so it adds none.
 */
final class FragmentModule {
    private FragmentModule() {}

    static void register(ViewBindingRegistry registry, ImageLoader imageLoader) {
    }
}
