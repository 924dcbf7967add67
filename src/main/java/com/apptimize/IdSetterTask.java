/*
 * Records an id as a user event attribute under ExperimentController.defaultName, holding
 * Apptimize.lock for the whole check. If the initializer exists and its verbose log call returns
 * true, nothing is recorded. Otherwise the id goes straight to the controller when one exists, or
 * is parked in Apptimize.pendingAttributes under the same name.
 */
package com.apptimize;

final class IdSetterTask implements Runnable {
    final String id;
    /**
     * Log text for the verbose call in run, built once when the class loads.
     */
    private static final String message;

    static {
        // Builds message by XOR-ing each char with a key picked by index % 5, then interning the
        // result. An input of length one starts in the XOR branch; any other length goes straight
        // to the length check.
        char[] chars = "".toCharArray();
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
                            key = 50;
                            break;
                        case 1:
                            key = 28;
                            break;
                        case 2:
                            key = 112;
                            break;
                        case 3:
                            key = 45;
                            break;
                        default:
                            key = 41;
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
                message = value;
                break;
            }
            decoded = 0;
        }
    }

    IdSetterTask(String id) {
        this.id = id;
    }

    @Override
    public void run() {
        // Reading initializer and controller and writing pendingAttributes all happen inside one
        // hold of Apptimize.lock, so one run sees a single consistent state.
        synchronized (Apptimize.lock) {
            if (Apptimize.initializer == null || !Apptimize.initializer.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, message)) {
                if (Apptimize.controller != null) {
                    // Returning here keeps the id from also being parked in pendingAttributes.
                    Apptimize.controller.setEventAttribute(EventType.USER, ExperimentController.defaultName, id);
                    return;
                }
                Apptimize.pendingAttributes.put(ExperimentController.defaultName, id);
            }
        }
    }
}
