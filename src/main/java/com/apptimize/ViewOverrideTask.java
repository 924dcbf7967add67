/*
 * Reads one property's current value from a view and records it in the tracker's overrides map,
 * keyed by that property. A read failure of either kind is logged with a table message plus the
 * property name, and the map is left unchanged.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class ViewOverrideTask implements Runnable {
    /**
     * Owner of the overrides map that run writes into.
     */
    final TrackedViewNode tracker;
    final ViewBinding property;
    final View view;
    private static final String[] strings;

    ViewOverrideTask(TrackedViewNode tracker, ViewBinding property, View view) {
        this.tracker = tracker;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // The value is keyed by the property object, so running again for the same property
            // replaces the earlier entry.
            Object original = this.property.readValue(this.view);
            this.tracker.overrides.put(this.property, original);
        }
        catch (JSONException error) {
            // The first entry labels JSON failures and the second image-load failures. Both are
            // logged at error level and swallowed, so run does not throw for either.
            Logger.error(TrackedViewNode.logTag, strings[0] + this.property.getName(), error);
        }
        catch (ImageLoadException imageLoadException) {
            Logger.error(TrackedViewNode.logTag, strings[1] + this.property.getName(), imageLoadException);
        }
    }

    static {
        // Obfuscated strings
        String[] _strings = new String[2];
        // Same character rebuild as elsewhere: each character is XORed with a value chosen by its
        // index modulo 5, then interned. The last state publishes the two-entry array to strings.
        int state = 0;
        int nextObfuscationValue = 112;
        int nextIndex = 0;
        String nextString = "";
        decode:
        while (true) {
            char[] chars = nextString.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                switch (i%5) {
                    default:
                        nextObfuscationValue = 9;
                        break;
                    case 0:
                        nextObfuscationValue = 112;
                        break;
                    case 1:
                        nextObfuscationValue = 35;
                        break;
                    case 2:
                        nextObfuscationValue = 8;
                        break;
                    case 3:
                        nextObfuscationValue = 116;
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
