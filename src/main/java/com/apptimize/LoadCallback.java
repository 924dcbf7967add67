package com.apptimize;

import java.util.Set;

interface LoadCallback {
    void onLoaded(final String s, final Set<String> set);
    void onFailed(final String s);
}
