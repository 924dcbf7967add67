/*
 * Runs one tag fetch through the dispatcher's controller and reports the result. A null member set
 * counts as failure and goes to onFailed; any other set, even an empty one, goes to onLoaded.
 */
package com.apptimize;

import java.util.Set;

/**
 * Fetches the members of one tag and tells the callback.
 */
class FetchTask implements Runnable {
    final AsyncMetaDispatcher dispatcher;
    final String tag;
    final LoadCallback callback;

    FetchTask(AsyncMetaDispatcher dispatcher, String tag, LoadCallback callback) {
        this.dispatcher = dispatcher;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void run() {
        Set<String> members = dispatcher.controller.fetch(tag);
        if (members == null) {
            callback.onFailed(tag);
        } else {
            callback.onLoaded(tag, members);
        }
    }
}
