/*
 * Activates one experiment variant on the shared controller when run. It holds Apptimize.lock for
 * the whole check-and-call, so it cannot interleave with other code synchronized on that lock. Two
 * entries, built once in the static initializer, supply the verbose log message and the warning
 * used when there is no controller.
 */
package com.apptimize;

final class ActivateVariantRunnable implements Runnable {
    /**
     * Boxed id handed unchanged to activateVariant; this class does not check it for null.
     */
    final Long variantId;
    private static final String[] strings;

    ActivateVariantRunnable(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {

            if (Apptimize.initializer != null) {
                // When logWithLevel returns true, run ends here and the variant is not activated.
                if (Apptimize.initializer.logWithLevel(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[0])) {
                    return;
                }
            }

            // A missing controller gives a warning and an early return instead of a
            // NullPointerException on the call below.
            if (Apptimize.controller == null) {
                Logger.forcedWarn(Apptimize.TAG, strings[1]);
                return;
            }

            Apptimize.controller.activateVariant(this.variantId);
        }
    }

    // Obfuscated strings
    static {
        // Each entry is rebuilt by XORing every character with a value chosen by its index modulo
        // 5, then interned. The state switch then moves to the next slot, and after the last one
        // it publishes the array to strings and leaves the loop.
        String[] _strings = new String[2];
        int state = 0;
        int nextObfuscationValue = 21;
        int nextIndex = 0;
        String nextString = "";
        decode:
        while (true) {
            char[] chars = nextString.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                switch (i%5) {
                    default:
                        nextObfuscationValue = 78;
                        break;
                    case 0:
                        nextObfuscationValue = 21;
                        break;
                    case 1:
                        nextObfuscationValue = 89;
                        break;
                    case 2:
                        nextObfuscationValue = 111;
                        break;
                    case 3:
                        nextObfuscationValue = 33;
                        break;
                }
                chars[i] = (char) (c ^ nextObfuscationValue);
            }
            _strings[nextIndex] = new String(chars).intern();
            switch (state) {
                // DO NOT CHANGE THE ORDER OF THESE CASES
                case 0: nextIndex = 1; nextString = ""; break;
                case 1:
                    strings = _strings;
                    break decode;
            }
            state++;
        }
    }
}
