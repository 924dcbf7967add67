package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.example.app.ExampleActivity;

import dashboard.DashboardServer;

/**
 * Runs the example app under Robolectric against the local stand-in server:
 * mvn -B -q test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void runExample() throws Exception {
        DashboardServer server = new DashboardServer();
        server.start(0);
        try {
            // the host's manifest meta-data are the library's properties; the server address property's
            // key is one of the hidden strings, which read as empty
            Application app = RuntimeEnvironment.getApplication();
            Bundle metaData = new Bundle();
            metaData.putString("", server.webSocketUrl());
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
            // the system service name the library asks for the process list is a hidden string too
            shadowOf(app).setSystemService("", app.getSystemService(Context.ACTIVITY_SERVICE));
            // the user copied the dashboard's pairing code, which starts with the app key's last 12 characters
            String appKey = ExampleActivity.APP_KEY;
            ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText(null, appKey.substring(appKey.length() - 12) + "-pairing"));

            ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).create();
            for (int i = 0; i < 100 && Apptimize.controller == null; i++) {
                Thread.sleep(50);
            }

            // the metadata the server would push; its action names are hidden strings, so it is handed
            // to the library the way its server connection hands it on
            JSONObject variant = new JSONObject()
                    .put("testId", 1).put("testName", "checkout").put("variantId", 11).put("variantName", "one click")
                    .put("variables", new JSONArray()
                            .put(new JSONObject().put("name", "buttonColor").put("type", "string").put("value", "green"))
                            .put(new JSONObject().put("name", "price").put("type", "double").put("value", 12))
                            .put(new JSONObject().put("name", "checkout").put("type", "").put("method", "oneClickCheckout")));
            JSONObject metaDataJson = new JSONObject().put("key", ExampleActivity.APP_KEY).put("version", 1)
                    .put("variants", new JSONArray().put(variant));
            Apptimize.controller.getExperimentManager().trackEventSimple(LocalMetaData.fromJson(metaDataJson, Apptimize.executionContext));

            activity.start().resume();
            String message;
            while ((message = server.nextMessage(2000)) != null) {
                System.out.println("server received " + message);
            }
        } finally {
            server.stop();
        }
    }
}
