/*
 * Receives a tag's member set once it has loaded, or is told that the load failed.
 */
package com.apptimize;

import java.util.Set;

interface LoadCallback {
    void onLoaded(final String tag, final Set<String> members);
    void onFailed(final String tag);
}
