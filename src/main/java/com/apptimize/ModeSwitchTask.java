package com.apptimize;

import java.util.HashMap;

/**
 * Switches the apptimize mode.
 */
final class ModeSwitchTask implements Runnable {

    final boolean mode;

    /**
     * Creates a new mode switch.
     * @param mode  The new apptimize mode to enforce.
     */
    ModeSwitchTask(boolean mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        synchronized(Apptimize.lock) {
            if (Apptimize.initializer == null ||
                    !Apptimize.initializer.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, sentinelKey)) {

                // reset the cached maps when the mode is turned off
                if (!mode) {
                    Apptimize.testOverrides = new HashMap();
                    Apptimize.cachedEntries = new HashMap();
                }

                Apptimize.modeEnabled = mode;
            }
        }
    }

    private static final String sentinelKey = decode("");

    // XORs each character with a rotating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
