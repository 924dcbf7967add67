package com.example.app;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;
import com.apptimize.EventType;

/**
 * The example app, in a package of its own: sets the library up when created and, once resumed, reads two variables,
 * runs a code-block test, sets a user id and an attribute, tracks an event and prints what came back.
 */
public class ExampleActivity extends Activity {
    public static final String APP_KEY = "example-app-key";

    final ApptimizeOptions options = new ApptimizeOptions();
    final ApptimizeVar<String> buttonColor = ApptimizeVar.createString("buttonColor", "gray");
    final ApptimizeVar<Double> price = ApptimizeVar.createDouble("price", 9.5);

    /**
     * The code-block test: one method per variant.
     */
    public static class CheckoutTest extends ApptimizeTest {
        public String ran;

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
        System.out.println("variable buttonColor = " + Apptimize.getVariable(buttonColor));
        Double value = Apptimize.getVariable(price);
        System.out.println("variable price = " + value);

        CheckoutTest test = new CheckoutTest();
        try {
            Apptimize.runTest("checkout", test);
            System.out.println("test checkout ran " + test.ran);
        } catch (RuntimeException e) {
            System.out.println("test checkout ran " + test.ran + ", threw " + e);
        }

        Apptimize.setUserId("user-42");
        Apptimize.setEventAttribute(EventType.USER, "plan", "gold");
        Apptimize.track("purchase", value);
        System.out.println("user attributes = " + Apptimize.getEventAttributes(EventType.USER));
        for (ApptimizeTestInfo info : Apptimize.getTestInfos().values()) {
            System.out.println("enrolled in test " + info.getTestName() + ", variant " + info.getVariantName());
        }
    }
}
