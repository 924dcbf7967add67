/*
 * Runs a named ApptimizeTest and returns the RuntimeException value from whichever path it picks,
 * deciding under Apptimize.lock. The test method is invoked directly with null arguments in three
 * cases: the verbose log call returns true, modeEnabled is on with no override for the name, or
 * there is no controller. An override runs through the controller's runTestNamed with that
 * override. Otherwise the options are applied and the controller runs the test. Log texts come
 * from three strings filled when the class loads.
 */
package com.apptimize;

final class TestResultSupplier implements ValueSupplier<RuntimeException> {
    /**
     * Log texts: slot 0 for the verbose log, slot 1 prefixed to the test name, slot 2 for the
     * no-controller warning.
     */
    private final static String[] strings;

    final ApptimizeTest test;
    final ApptimizeOptions options;
    final String testName;
    TestResultSupplier(ApptimizeTest test, String identifier, ApptimizeOptions options) {
        this.test = test;
        this.testName = identifier;
        this.options = options;
    }

    @Override
    public RuntimeException get() {
        // The shared Apptimize fields read below are all read while holding the lock, so one call
        // sees a single consistent initializer, mode, override table and controller.
        synchronized (Apptimize.lock) {
            // A true result from the verbose log skips every branch and falls through to the
            // direct invocation at the end.
            if (Apptimize.initializer == null || !Apptimize.initializer.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[0])) {
                if (Apptimize.modeEnabled) {
                    // The override is looked up twice. Its value is cast to String for
                    // runTestNamed, so a non-String override throws ClassCastException.
                    if (Apptimize.testOverrides.get(testName) == null) {
                        Logger.info(Apptimize.TAG, strings[1] + testName);
                        return ExperimentController.invokeTestMethod(test, null, testName, null);
                    } else {
                        return Apptimize.controller.runTestNamed(test, testName, (String) Apptimize.testOverrides.get(testName));
                    }
                } else if (Apptimize.controller == null) {
                    Logger.forcedWarn(Apptimize.TAG, strings[2]);
                    return ExperimentController.invokeTestMethod(test, null, testName, null);
                } else {
                    // Options are applied before runTest, with FailureReason.testRun passed as the
                    // reason.
                    Apptimize.applyOptions(options, FailureReason.testRun);
                    return Apptimize.controller.runTest(testName, test);
                }
            }
            return ExperimentController.invokeTestMethod(test, null, testName, null);
        }
    }
    static {
        // Fills three slots. The first pass (current = -1) takes default and fills slot 0, case 0
        // fills slot 1, and case 1 fills slot 2 and publishes the array. Each char is XORed with a
        // key chosen by index % 5 before interning.
        String[] result = new String[3];
        String[] target = result;
        int slot = 0;
        String encoded = "";
        int next = -1;
        outer: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int index = 0;
            int remaining = length;
            char[] buffer = chars;
            int decoded;
            if (length == 1) {
                decoded = 0;
            } else {
                decoded = 1;
            }
            while (true) {
                if (decoded == 0) {
                    char[] work = buffer;
                    int position = index;
                    while (true) {
                        char c = work[position];
                        int key;
                        switch (index % 5) {
                            case 0:
                                key = 54;
                                break;
                            case 1:
                                key = 102;
                                break;
                            case 2:
                                key = 71;
                                break;
                            case 3:
                                key = 90;
                                break;
                            default:
                                key = 124;
                                break;
                        }
                        work[position] = (char) (c ^ key);
                        index++;
                        if ((remaining = remaining) != 0) {
                            break;
                        }
                        work = buffer;
                        position = remaining;
                    }
                    decoded = 1;
                    continue;
                }
                if ((remaining = remaining) <= index) {
                    String value = new String(buffer).intern();
                    int end = remaining;
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            target = result;
                            slot = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[slot] = value;
                            strings = result;
                            break outer;
                        default:
                            target[slot] = value;
                            target = result;
                            slot = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                decoded = 0;
            }
        }
    }
}
