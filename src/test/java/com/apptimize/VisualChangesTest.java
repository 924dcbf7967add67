package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URI;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dashboard.DashboardServer;

@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    DashboardServer server;
    ViewTracker tracker;

    public static class ListActivity extends Activity {
        TextView text;
        ListView list;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            text = new TextView(this);
            text.setText("Original");
            list = new ListView(this);
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {"Item 0", "Item 1"}));
            layout.addView(text);
            layout.addView(list);
            setContentView(layout);
        }

        TextView item(int position) {
            return (TextView) list.getChildAt(position - list.getFirstVisiblePosition());
        }
    }

    @ApptimizeExplicitlyEnabled
    public static class MarkedActivity extends ListActivity {
    }

    // the library keeps its state in statics, which the shared Robolectric sandbox keeps between tests; the tracker
    // hook is dropped too, so that setUp finds the view tracker of its own setup
    @After
    public void shutDown() {
        ExperimentsTest.shutDown();
        Apptimize.activityTracker = null;
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Sets the library up against the local server, as the example does (the server address property has a hidden,
     * empty, key).
     */
    void setUp() throws Exception {
        shutDown();
        server = new DashboardServer();
        server.start(0);
        SetupTest.setUp(null, "", server.webSocketUrl());
        findTracker();
    }

    // setup keeps its view tracker nowhere but in the listeners it registers
    void findTracker() throws Exception {
        await(() -> {
            if (Apptimize.activityTracker != null) {
                for (LifecycleListener listener : ((ActivityTracker) Apptimize.activityTracker).listeners) {
                    tracker = listener instanceof HookListener ? ((HookListener) listener).tracker : tracker;
                }
            }
            return tracker != null && tracker.experimentManager == Apptimize.controller.getExperimentManager();
        });
    }

    // idles the main looper until the condition holds; fails after 10 s
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    // the path the dashboard gives a view: its activity, each view from the window's root down to it, then any more
    static JSONArray pathOf(Class<?> activity, View view, JSONObject... last) throws Exception {
        JSONArray reversed = new JSONArray().put(new JSONObject().put(Component.CLASS, view.getClass().getName()));
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            reversed.put(new JSONObject().put(Component.CLASS, p.getClass().getName()));
        }
        JSONArray path = new JSONArray().put(new JSONObject().put(Component.CLASS, activity.getName()));
        for (int i = reversed.length() - 1; i >= 0; i--) {
            path.put(reversed.get(i));
        }
        for (JSONObject component : last) {
            path.put(component);
        }
        return path;
    }

    static JSONObject change(JSONArray path, String text) throws Exception {
        return new JSONObject().put(VariableSet.PATH, path).put(VariableSet.CRITERIA,
                new JSONArray().put(new JSONObject().put(VariableSet.KEY, WidgetModule.TEXT).put(VariableSet.VALUE, text)));
    }

    // metadata the server would push (its action names are hidden), handed on as the server connection does
    static void sendChanges(int version, JSONArray changes) throws Exception {
        JSONObject variant = new JSONObject().put("testId", 1).put("testName", "look").put("variantId", 11)
                .put("variantName", "new look").put("variables", new JSONArray()).put("changes", changes);
        JSONObject metaData = new JSONObject().put("key", SetupTest.KEY).put("version", version).put("variants", new JSONArray().put(variant));
        Apptimize.controller.getExperimentManager().trackEventSimple(LocalMetaData.fromJson(metaData, Apptimize.executionContext));
    }

    /**
     * Sets up, sends changes for the text view, for any item of the list, for the item the app gave the text
     * "Item 0" and for the second item, then starts the activity and waits until it shows them.
     */
    ListActivity startWithChanges() throws Exception {
        setUp();
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).create();
        final ListActivity activity = controller.get();
        JSONObject item = new JSONObject().put(Component.CLASS, TextView.class.getName());
        sendChanges(1, new JSONArray()
                .put(change(pathOf(ListActivity.class, activity.text), "Variant"))
                .put(change(pathOf(ListActivity.class, activity.list, item), "Any item"))
                .put(change(pathOf(ListActivity.class, activity.list, new JSONObject(item.toString()).put(WidgetModule.TEXT, "Item 0")), "First item"))
                .put(change(pathOf(ListActivity.class, activity.list, new JSONObject(item.toString()).put(Component.POSITION, "1")), "Variant item")));
        await(() -> !tracker.changeTree.isEmpty());
        controller.start().resume().visible();
        await(() -> "Variant".contentEquals(activity.text.getText()) && activity.item(1) != null
                && "Variant item".contentEquals(activity.item(1).getText()));
        return activity;
    }

    @Test
    public void activityStartedAfterChangesGetsTheirValues() throws Exception {
        ListActivity activity = startWithChanges();
        assertEquals("Variant", activity.text.getText().toString());
        // a change that names the item's position or the app's text for it wins over the one for any item, and
        // the text match holds after the change wrote its own text
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Variant item", activity.item(1).getText().toString());
        assertEquals("First item", activity.item(0).getText().toString());
    }

    @Test
    public void appSettingAgainKeepsTheVariantAndItsValueComesBackWhenTheChangesGo() throws Exception {
        final ListActivity activity = startWithChanges();
        // the library's setter hook runs when the hook engine's stand-in is told that setText ran
        activity.text.setText("App again");
        PayloadLoader.methodRan(TextView.class.getMethod("setText", CharSequence.class), activity.text, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Variant", activity.text.getText().toString());
        // unseen by the hook, the app's text stays until a server message: its refresh of the experiments applies
        // the changes again, so the view side's handler has nothing left to do on the flush that follows
        activity.text.setText("App again");
        await(() -> Apptimize.controller.getServerConnection().isConnected());
        assertEquals("App again", activity.text.getText().toString());
        server.send("{}");
        await(() -> "Variant".contentEquals(activity.text.getText()));

        sendChanges(2, new JSONArray());
        await(() -> "App again".contentEquals(activity.text.getText()) && "Item 1".contentEquals(activity.item(1).getText()));
        assertEquals("Item 0", activity.item(0).getText().toString());
    }

    @Test
    public void dividerChangeOnAListWithoutOneIsWrittenOnceAndGoesWithTheChanges() throws Exception {
        setUp();
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).create();
        final ListActivity activity = controller.get();
        activity.list.setDivider(null);
        activity.list.setDividerHeight(3);
        // the image is loaded as the metadata's pre-processing loads it, from the disk cache; the app's own selector
        // can't be read, which skips only its change, and writing the divider sets the divider height
        URI uri = URI.create("http://127.0.0.1/divider.png");
        JSONObject image = new JSONObject().put(DrawableConverter.URI_KEY, uri.toString());
        JSONArray changes = new JSONArray().put(new JSONObject().put(VariableSet.PATH, pathOf(ListActivity.class, activity.list))
                .put(VariableSet.CRITERIA, new JSONArray().put(new JSONObject().put(VariableSet.KEY, ListModule.SELECTOR).put(VariableSet.VALUE, image))
                        .put(new JSONObject().put(VariableSet.KEY, ListModule.DIVIDER).put(VariableSet.VALUE, image))
                        .put(new JSONObject().put(VariableSet.KEY, ListModule.DIVIDER_HEIGHT).put(VariableSet.VALUE, 5))));
        tracker.imageLoader.diskCache.store(uri, ImagesTest.PNG);
        tracker.imageLoader.dispatchSync(ImagesTest.metaData(VariableSet.parseList(changes)), () -> { });
        sendChanges(1, changes);
        await(() -> !tracker.changeTree.isEmpty());
        // the divider written reads back equal to the change, so the main looper gets idle (were it written on
        // every pass, the idling of visible() would never end)
        controller.start().resume().visible();
        assertSame(tracker.imageLoader.createUriMapper().getDrawable(uri), activity.list.getDivider());
        assertEquals(5, activity.list.getDividerHeight());

        sendChanges(2, new JSONArray());
        await(() -> activity.list.getDivider() == null);
        assertEquals(3, activity.list.getDividerHeight());
    }

    @Test
    public void stoppedSetupPutsTheAppsValuesBackAndLeavesLaterActivitiesToTheNewSetup() throws Exception {
        final ListActivity activity = startWithChanges();
        Apptimize.reset(false);
        await(() -> "Original".contentEquals(activity.text.getText()) && "Item 1".contentEquals(activity.item(1).getText()));
        ListActivity later = Robolectric.buildActivity(ListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Original", later.text.getText().toString());
        assertEquals("Item 1", later.item(1).getText().toString());

        // set up again: only the new setup's changes show
        SetupTest.offMain(() -> Apptimize.reset(true));
        findTracker();
        sendChanges(1, new JSONArray().put(change(pathOf(ListActivity.class, activity.text), "Newer")));
        await(() -> !tracker.changeTree.isEmpty());
        final ListActivity next = Robolectric.buildActivity(ListActivity.class).setup().get();
        await(() -> "Newer".contentEquals(next.text.getText()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Item 1", next.item(1).getText().toString());
    }

    @Test
    public void explicitEnableModeLeavesUnmarkedActivitiesAlone() throws Exception {
        setUp();
        ListActivity probe = Robolectric.buildActivity(ListActivity.class).create().get();
        sendChanges(1, new JSONArray()
                .put(change(pathOf(ListActivity.class, probe.text), "Variant"))
                .put(change(pathOf(MarkedActivity.class, probe.text), "Variant")));
        // setup has no setting for the mode: a tracker in that mode is built from setup's parts and the one setup
        // built stops hearing of activities
        ((ActivityTracker) Apptimize.activityTracker).listeners.removeIf(listener -> listener instanceof HookListener);
        new ViewTracker(probe.getClassLoader(), Apptimize.activityTracker, null, Apptimize.executionContext,
                tracker.experimentManager, tracker.scheduler, tracker.imageLoader, true);

        ListActivity unmarked = Robolectric.buildActivity(ListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final ListActivity marked = Robolectric.buildActivity(MarkedActivity.class).setup().get();
        await(() -> "Variant".contentEquals(marked.text.getText()));
        assertEquals("Original", unmarked.text.getText().toString());
    }

    @Test
    public void hierarchyDumpOfAnActivity() throws Exception {
        setUp();
        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        // a list without divider: its null drawable is no value, left out of the dump
        activity.list.setDivider(null);
        shadowOf(Looper.getMainLooper()).idle();
        // the dump's keys are hidden (all ""), so each view's entries collapse into the last one written, its
        // property list: the activity gives one entry, its root view's (empty) list; the text view's node lists its own
        JSONArray dump = tracker.describeActivity(activity);
        assertEquals(1, dump.length());
        assertEquals(0, dump.getJSONObject(0).getJSONArray("").length());
        JSONArray properties = tracker.handlerManager.getView(activity.text).toJson().getJSONArray("");
        String text = null;
        for (int i = 0; i < properties.length(); i++) {
            if (WidgetModule.TEXT.equals(properties.getJSONObject(i).optString(SourceTypeProvider.NAME))) {
                text = properties.getJSONObject(i).getString(SourceTypeProvider.VALUE);
            }
        }
        assertEquals("Original", text);
    }

    @Test
    public void screenshotIsSentToTheServer() throws Exception {
        setUp();
        Robolectric.buildActivity(ListActivity.class).setup();
        final ServerConnection connection = Apptimize.controller.getServerConnection();
        await(() -> connection.isConnected());
        while (server.nextMessage(500) != null) {
        }
        // a screenshot session starts; its action name is hidden, so the handler setup registered is called
        connection.handler.onSessionStart(new JSONObject());
        await(() -> tracker.reporter.captureCount == 2);
        // the first capture since the session start: device info, the whole image twice, device info
        int frames = 0;
        while (server.nextMessage(1000) != null) {
            frames++;
        }
        assertEquals(4, frames);
    }

    @Test
    public void bitmapDifferGivesTheChangedRegion() {
        BitmapDiffer differ = new BitmapDiffer();
        Bitmap bitmap = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
        assertEquals(new Rect(0, 0, 10, 8), differ.getChangedRegion(bitmap));
        assertNull(differ.getChangedRegion(bitmap.copy(Bitmap.Config.ARGB_8888, true)));
        bitmap.setPixel(3, 2, Color.RED);
        bitmap.setPixel(5, 4, Color.BLUE);
        assertEquals(new Rect(3, 2, 6, 5), differ.getChangedRegion(bitmap));
        assertNull(differ.getChangedRegion(bitmap));
        // another size starts anew
        assertEquals(new Rect(0, 0, 4, 4), differ.getChangedRegion(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }
}
