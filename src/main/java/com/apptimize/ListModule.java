/*
 * Registers three list-view bindings. The selector and divider bindings turn JSON values into
 * drawables through one URI mapper from the image loader. The divider height binding is a numeric
 * attribute described from the app resources.
 */
package com.apptimize;

import android.content.res.Resources;
import android.widget.AbsListView;
import android.widget.ListView;

import org.json.JSONObject;

/**
 * Registers the list view bindings: selector, divider and divider height.
 */
final class ListModule {
    /**
     * KeySet reads SELECTOR and DIVIDER as the binding keys whose values refer to images.
     */
    static final String SELECTOR = "selector";
    static final String DIVIDER = "divider";
    static final String DIVIDER_HEIGHT = "dividerHeight";

    private ListModule() {}

    static void register(ViewBindingRegistry registry, Resources resources, ImageLoader imageLoader) {
        // One mapper serves both drawable bindings.
        DrawableUriMapper mapper = imageLoader.createUriMapper();
        SourceTypeProvider<JSONObject> sourceType = new SimpleSourceTypeProvider<JSONObject>(DrawableConverter.sourceType);
        registry.registerAndBind(ViewBinding.create(SELECTOR, sourceType, new StateListDrawableConverter(mapper),
                ViewMappers.forDrawable(AbsListView.class, StateListValue.class, SELECTOR)));
        registry.registerAndBind(ViewBinding.create(DIVIDER, sourceType, DrawableConverter.forMapper(mapper),
                ViewMappers.forDrawable(ListView.class, DrawableValue.class, DIVIDER)));
        registry.registerAndBind(ViewBinding.createFromClass(DIVIDER_HEIGHT,
                NumericAttribute.create(ResourceConverter.describe(resources)), ListView.class));
    }
}
