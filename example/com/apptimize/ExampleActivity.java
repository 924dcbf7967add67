package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

/**
 * The example app: sets the library up when created and, once resumed, reads a variable,
 * runs a code-block test, tracks an event, sets a user id and prints what came back.
 */
public class ExampleActivity extends Activity {
    static final String APP_KEY = "example-app-key";

    final ApptimizeOptions options = new ApptimizeOptions();
    final ApptimizeVar<String> buttonColor = new ApptimizeVar<String>("buttonColor", "string", null, "gray");

    /**
     * The code-block test: one method per variant.
     */
    public static class CheckoutTest extends ApptimizeTest {
        String ran;

        @Override
        public void baseline() {
            ran = "baseline";
        }

        public void oneClickCheckout() {
            ran = "oneClickCheckout";
        }
    }

    // setup waits for the first metadata, so it runs off the main thread
    final Thread setup = new Thread(new Runnable() {
        @Override
        public void run() {
            Apptimize.setup(ExampleActivity.this, APP_KEY, options);
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options.setLogLevel(ApptimizeOptions.LogLevel.INFO);
        options.setUpdateMetaDataTimeout(5000L);
        setup.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            setup.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        System.out.println("setup: " + (Apptimize.controller != null ? "running" : "refused"));
        System.out.println("variable buttonColor = " + Apptimize.controller.getVariable(buttonColor));

        CheckoutTest test = new CheckoutTest();
        RuntimeException error = new TestResultSupplier(test, "checkout", options).get();
        System.out.println("test checkout ran " + test.ran + (error != null ? ", threw " + error : ""));

        Apptimize.controller.getStateStore().recordEvent("purchase");
        new IdSetterTask("user-42").run();
        System.out.println("user attributes = " + Apptimize.controller.getEventAttributes(EventType.USER));
        for (ApptimizeTestInfo info : Apptimize.controller.getTestInfos().values()) {
            System.out.println("enrolled in test " + info.getTestName() + ", variant " + info.getVariantName());
        }
    }
}
