/*
 * Reads the primary clipboard and copies the text of its first item into a caller-supplied
 * ConfigHolder. readClipboardText calls readClipboard, which asks ClipboardManager directly on the
 * main thread and otherwise starts a ClipboardReadThread, joins it, and reads what it left in a
 * shared AtomicReference. Handled failures yield null, and the holder then comes back unchanged.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class ClipboardReader {
    /**
     * @return Current clipboard, may be null in case of errors.
     */
    private static ClipData readClipboard(Context appContext) {
        // Only on the main thread is the clipboard read in place; any other caller blocks below
        // until a helper thread finishes.
        if (DeviceEnvironment.isMainThread()) {
            try {
                ClipboardManager cm = (ClipboardManager) appContext.getSystemService(strings[4]);
                if (cm == null) {
                    Logger.forcedWarn(DeviceEnvironment.logTag, strings[2]);
                    return null;
                }

                return cm.getPrimaryClip();
            } catch (SecurityException e) {
                Logger.forcedWarn(DeviceEnvironment.logTag, strings[3]);
                return null;
            } catch (NullPointerException e) {
                // A NullPointerException during the read is treated like an absent clipboard, with
                // no log entry.
                return null;
            }
        } else {
            // Starts as null, so if the helper thread stores nothing the caller gets null.
            final AtomicReference<ClipData> clip = new AtomicReference<>(null);
            ClipboardReadThread task = new ClipboardReadThread(appContext, clip);
            task.start();

            try {
                task.join();
            } catch (InterruptedException e) {
                Logger.forcedInfo(DeviceEnvironment.logTag, strings[1]);
                // Restores the interrupt flag that join cleared when it threw, so callers up the
                // stack can still see it.
                Thread.currentThread().interrupt();
                return null;
            }

            return clip.get();
        }
    }

    /**
     * Every return hands back the config passed in; it is changed only when the first clipboard
     * item has non-null text.
     */
    public static ConfigHolder readClipboardText(Context context, ConfigHolder config) {
        ClipData clip = readClipboard(context);
        try {
            // A null clip or one with zero items is logged at forced verbose level and leaves the
            // holder untouched.
            if (clip == null || clip.getItemCount() == 0) {
                Logger.forcedVerbose(DeviceEnvironment.logTag, strings[0]);
                return config;
            }
        } catch (SecurityException e) {
            throw e;
        }

        // Only the first item is read; any further items are ignored.
        ClipData.Item item = clip.getItemAt(0);
        if (item.getText() == null) return config;

        String text = item.getText().toString();
        if (text == null) return config;

        ConfigHolder.setText(config, text);
        return config;
    }

    /**
     * Five entries, indexed 0 to 4, filled in order by the static initializer below.
     */
    private static final String[] strings;

    // decodes the XOR-masked string table
    static {
        String[] tmp = new String[5];
        int i = 0;

        String input = "";
        int ptr = -1;

        decode:
        while (true) {
            char[] buf = input.toCharArray();
            int j = 0;
            while (j < buf.length) {
                int key;
                // Each character is XORed with one of five keys picked by its position modulo 5,
                // so position 7 uses the key for 7 % 5 = 2.
                switch (j % 5) {
                    case 0: key = 26; break;
                    case 1: key = 107; break;
                    case 2: key = 76; break;
                    case 3: key = 3; break;
                    default: key = 24; break;
                }
                buf[j] = (char) (buf[j] ^ key);
                j++;
            }
            String str = new String(buf).intern();

            // ptr starts at -1, so the default case stores entry 0; cases 0 to 2 each store the
            // next entry, and case 3 stores entry 4 and ends the loop.
            switch (ptr) {
                case 0: tmp[i] = str; input = ""; ptr = 1; ++i; break;
                case 1: tmp[i] = str; input = ""; ptr = 2; ++i; break;
                case 2: tmp[i] = str; input = ""; ptr = 3; ++i; break;
                case 3: tmp[i] = str; break decode;
                default: tmp[i] = str; input = ""; ptr = 0; ++i; break;
            }
        }
        strings = tmp;
    }
}
