/*
 * Registers three text view bindings (text, gravity and minimum height) by different routes: a
 * reflective getter and setter mapper, a gravity accessor, and a numeric attribute built from the
 * app's resources.
 */
package com.apptimize;

import android.content.res.Resources;
import android.widget.TextView;

/**
 * Registers the text view bindings: text, vertical gravity and minimum height.
 */
final class WidgetModule {
    static final String TEXT = "text";
    static final String GRAVITY = "gravity";
    static final String MIN_HEIGHT = "minHeight";

    private WidgetModule() {}

    static void register(ViewBindingRegistry registry, Resources resources) {
        // CharSequence.class must match setText's parameter exactly, because the mapper finds the
        // setter with getMethod.
        registry.registerAndBind(ViewBinding.create(TEXT, new SimpleSourceTypeProvider<String>(String.class),
                new CharSequenceConverter(), ViewMappers.forClass(TextView.class, CharSequence.class, TEXT)));
        registry.registerAndBind(ViewBinding.create(GRAVITY, new SimpleSourceTypeProvider<Integer>(Integer.class),
                IdentityTypeAdapter.of(Integer.class), new TextViewGravityAccessor()));
        registry.registerAndBind(ViewBinding.createFromClass(MIN_HEIGHT,
                NumericAttribute.create(ResourceConverter.describe(resources)), TextView.class));
    }
}
