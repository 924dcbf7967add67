package com.apptimize;

import android.app.Activity;

/**
 * Called with the current activity once there is one.
 */
interface CurrentActivityListener {
    void onActivity(Activity activity);
}
