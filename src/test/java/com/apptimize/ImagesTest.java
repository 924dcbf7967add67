package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dashboard.DashboardServer;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * The ImageLoader that Apptimize.setup built: the last link of the metadata pre-processing chain.
     * Setup runs off the main thread and needs the hidden process-service name registered (see ExampleRunner).
     */
    private static ImageLoader setUpLoader() throws Exception {
        SetupTest.setUp(null);
        Chain chain = (Chain) read(read(Apptimize.controller.getExperimentManager(), "experimentProcessor"), "preprocessors");
        while (!(chain.head() instanceof ImageLoader)) {
            chain = chain.tail();
        }
        return (ImageLoader) chain.head();
    }

    // the next setup starts the library anew, here and in other test classes of this sandbox
    @After
    public void shutDown() {
        ExperimentsTest.shutDown();
    }

    private static Object read(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A visual change that sets a list's divider to the image at uri. */
    private static List<VariableSet> dividerChange(URI uri) throws JSONException {
        PropertyChange message = new PropertyChange(ListModule.DIVIDER, new JSONObject().put(DrawableConverter.URI_KEY, uri.toString()));
        return Collections.singletonList(new VariableSet(Collections.singletonList(message), Collections.<Component>emptyList()));
    }

    static MetaData metaData(final List<VariableSet> changes) {
        return new MetaData() {
            @Override
            public String getStoreKey() {
                return null;
            }

            @Override
            public List<VariableSet> getVariableSets() {
                return changes;
            }
        };
    }

    /**
     * Fetches the image a visual change refers to. The URI's scheme matches none of startLoad's hidden
     * scheme strings (all ""), so the fetch does not wait for it. The test then does what the downloader
     * branch does: the URI is pending until download(uri, generation) hands it back and the fetch calls back.
     */
    @SuppressWarnings("unchecked")
    private static void fetch(ImageLoader loader, URI uri) throws Exception {
        final boolean[] calledBack = {false};
        loader.fetch(dividerChange(uri), () -> calledBack[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calledBack[0]);
        calledBack[0] = false;
        int generation = (Integer) read(loader, "generation");
        synchronized (loader) {
            ((Set<URI>) read(loader, "pendingUris")).add(uri);
            loader.pendingCallbacks.put(generation, Collections.<Runnable>singletonList(() -> calledBack[0] = true));
        }
        loader.downloader.download(uri, generation);
        VisualChangesTest.await(() -> calledBack[0]);
    }

    @Test
    public void bindingReadsTextViewTextAndGravityAsJsonAndWritesThemBack() throws Exception {
        ViewBindingRegistry registry = new ViewBindingRegistry();
        Method registerModules = ViewTracker.class.getDeclaredMethod("registerModules", ViewBindingRegistry.class, ImageLoader.class);
        registerModules.setAccessible(true);
        registerModules.invoke(null, registry, setUpLoader());

        TextView shown = new TextView(RuntimeEnvironment.getApplication());
        shown.setText("Buy now");
        shown.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        JSONArray properties = new JSONArray(registry.collectViewProperties(shown).toString());
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < properties.length(); i++) {
            values.put(properties.getJSONObject(i).getString(SourceTypeProvider.NAME), properties.getJSONObject(i).get(SourceTypeProvider.VALUE));
        }
        assertEquals("Buy now", values.get(WidgetModule.TEXT));
        assertEquals(Gravity.BOTTOM, values.get(WidgetModule.GRAVITY));

        TextView changed = new TextView(RuntimeEnvironment.getApplication());
        changed.setGravity(Gravity.TOP | Gravity.LEFT);
        registry.findBinding(changed, WidgetModule.TEXT).writeValue(changed, values.get(WidgetModule.TEXT));
        registry.findBinding(changed, WidgetModule.GRAVITY).writeValue(changed, values.get(WidgetModule.GRAVITY));
        // a value of the wrong JSON type is refused, the view keeps its gravity
        registry.findBinding(changed, WidgetModule.GRAVITY).writeValue(changed, "top");
        assertEquals("Buy now", changed.getText().toString());
        // the property is the vertical gravity only: the horizontal bits stay
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, changed.getGravity());
    }

    @Test
    public void eachConverterRoundTripsItsValue() throws Exception {
        IdentityTypeAdapter<Integer> identity = IdentityTypeAdapter.of(Integer.class);
        assertEquals(Integer.valueOf(Gravity.CENTER), identity.fromViewValue(identity.toViewValue(Gravity.CENTER)));

        CharSequenceConverter text = new CharSequenceConverter();
        assertEquals("Buy now", text.fromViewValue(text.toViewValue("Buy now")));
        assertEquals("", text.fromViewValue(null));

        ObjectJsonConverter nothing = new ObjectJsonConverter();
        assertSame(JSONObject.NULL, nothing.fromViewValue(nothing.toViewValue(JSONObject.NULL)));

        // a dimension in dp, by the scale its NumericAttribute describes, becomes pixels on the view
        NumericAttribute dimension = NumericAttribute.create(new JSONObject().put(ResourceConverter.SCALE, 1.5));
        ValueConverter<Number, Integer> pixels = ViewBinding.createFromClass(WidgetModule.MIN_HEIGHT, dimension, TextView.class).getConverter();
        assertEquals(Integer.valueOf(30), pixels.toViewValue(20));
        assertEquals(20.0, pixels.fromViewValue(pixels.toViewValue(20)).doubleValue(), 0);
    }

    @Test
    public void stateListDrawableLosesItsStatesToTheEmptyJsonKeys() throws Exception {
        ImageLoader loader = setUpLoader();
        URI pressedUri = URI.create("http://127.0.0.1/pressed.png");
        URI plainUri = URI.create("http://127.0.0.1/plain.png");
        // drawables the loader holds under their URIs, taken from the disk cache as its sync dispatch does
        loader.diskCache.store(pressedUri, PNG);
        loader.diskCache.store(plainUri, PNG);
        List<VariableSet> changes = new ArrayList<>(dividerChange(pressedUri));
        changes.addAll(dividerChange(plainUri));
        loader.dispatchSync(metaData(changes), () -> { });
        DrawableUriMapper mapper = loader.createUriMapper();
        Drawable pressed = mapper.getDrawable(pressedUri);

        DrawableConverter drawables = DrawableConverter.forMapper(mapper);
        assertSame(pressed, drawables.toViewValue(drawables.fromViewValue(DrawableValue.from(pressed))).toDrawable(null));

        StateListDrawable list = new StateListDrawable();
        list.addState(new int[]{android.R.attr.state_pressed}, pressed);
        list.addState(new int[0], mapper.getDrawable(plainUri));
        StateListDrawableConverter converter = new StateListDrawableConverter(mapper);
        JSONObject json = converter.fromViewValue((StateListValue) DrawableValue.from(list));
        // every key is the same hidden "": each state's drawable overwrites its state set
        JSONArray states = json.getJSONArray(json.keys().next());
        assertEquals(2, states.length());
        JSONObject first = states.getJSONObject(0);
        assertEquals(1, first.length());
        assertEquals(pressedUri.toString(), first.getJSONObject(first.keys().next()).getString(DrawableConverter.URI_KEY));
        // so reading the state set back finds a drawable
        assertThrows(JSONException.class, () -> converter.toViewValue(json));

        // a drawable the loader never loaded gets no URI: the mapper's URI scheme is a hidden ""
        StateListDrawable unloaded = new StateListDrawable();
        unloaded.addState(new int[0], new ColorDrawable(Color.RED));
        assertThrows(ImageLoadException.class, () -> converter.fromViewValue((StateListValue) DrawableValue.from(unloaded)));
    }

    @Test
    public void visualChangeImageIsDownloadedCachedOnDiskAndServedAgainAfterRestart() throws Exception {
        ImageLoader loader = setUpLoader();
        DashboardServer server = new DashboardServer();
        server.start(0);
        URI uri = URI.create(server.httpUrl() + "/banner.png");
        try {
            server.serve(uri.getPath(), "image/png", PNG);
            fetch(loader, uri);
            assertTrue(loader.isCached(dividerChange(uri)));
            assertArrayEquals(PNG, loader.diskCache.load(uri));
        } finally {
            server.stop();
        }
        // restart: a new loader, built as setup builds it, has nothing in memory but reads the disk cache
        ImageLoader restarted = new ImageLoader(loader.appContext, new EventScheduler(loader.appContext), ExecutorHolder.executor,
                Apptimize.metaDataState.get(), Apptimize.executionContext);
        assertFalse(restarted.isCached(dividerChange(uri)));
        restarted.dispatchSync(metaData(dividerChange(uri)), () -> { });
        assertTrue(restarted.isCached(dividerChange(uri)));
    }

    @Test
    public void failedDownloadIsHandedBackSoTheFetchDoesNotWait() throws Exception {
        ImageLoader loader = setUpLoader();
        DashboardServer server = new DashboardServer();
        server.start(0);
        URI uri = URI.create(server.httpUrl() + "/missing.png");
        try {
            fetch(loader, uri);
            assertFalse(loader.isCached(dividerChange(uri)));
            assertNull(loader.diskCache.load(uri));
        } finally {
            server.stop();
        }
    }
}
