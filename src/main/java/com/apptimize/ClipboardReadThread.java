package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the clipboard on a thread of its own, which the clipboard service needs a looper on.
 */
class ClipboardReadThread extends Thread {
    private final Context context;
    private final AtomicReference<ClipData> clip;

    ClipboardReadThread(Context context, AtomicReference<ClipData> clip) {
        this.context = context;
        this.clip = clip;
    }

    @Override
    public void run() {
        Looper.prepare();
        try {
            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) {
                clip.set(manager.getPrimaryClip());
            }
        } catch (SecurityException e) {
            // the clipboard is not readable in the background: no pairing
        }
    }
}
