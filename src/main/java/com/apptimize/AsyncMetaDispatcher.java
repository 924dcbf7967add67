/*
 * Runs a payload for a piece of meta data once the tags it depends on are available. For
 * LocalMetaData it resolves the stored config and collects the tags. It tells the SyncController
 * that a sync is needed, then submits a fetch on the controller's executor for each tag missing
 * from knownTags. The FetchCallbacks share one countdown counter, the payload and the mode. Other
 * meta data runs the payload at once. On a config failure, sync mode still runs the payload and
 * async mode drops it.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatches meta data
 */
class AsyncMetaDispatcher implements MetaDispatcher {
    private static final String TAG;
    final SyncController controller;

    static {
        // XOR-decodes the stored string.
        final char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 88;
                    break;
                case 1:
                    mask = 104;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 107;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ mask);
        }
        TAG = new String(charArray).intern();
    }

    AsyncMetaDispatcher(SyncController controller) {
        this.controller = controller;
    }

    /**
     * Looks up the meta data's store key in the controller's current config; a failed lookup
     * surfaces as ConfigException, which dispatch handles.
     */
    private ClassResolver resolveConfig(final MetaData metaData) throws ConfigException {
        return controller.callback.current().lookup(metaData.getStoreKey());
    }

    private void submitFetch(final String key, final LoadCallback callback) {
        controller.executor.submit(new FetchTask(this, key, callback));
    }

    private void dispatch(final MetaData metaData, final Runnable payload, final DispatchMode mode) {
        final boolean flag = BuildFlags.enabled;
        if (metaData instanceof LocalMetaData) {
            final Set<String> tags;
            try {
                tags = SyncController.collectTags((LocalMetaData) metaData, resolveConfig(metaData));
            } catch (final ConfigException e) {
                Logger.forcedWarn(SyncController.LOG_TAG, TAG, e);
                if (mode == DispatchMode.SYNC) {
                    payload.run();
                }
                return;
            }

            // Fetch the tags that are not known yet.
            controller.notifySyncNeeded(tags);
            // Copies the set so that removing known tags leaves the collected set intact; for
            // example, tags {a, b, c} with a known leave {b, c} to fetch.
            final Set<String> unavailableTags = new HashSet<>(tags);
            unavailableTags.removeAll(controller.knownTags.keySet());

            if (unavailableTags.isEmpty()) {
                payload.run();
                if (!flag) {
                    return;
                }
            }

            // Starts at the number of tags to fetch, so two missing tags give a counter of 2
            // shared by both callbacks.
            final AtomicInteger counter = new AtomicInteger(unavailableTags.size());
            for (final String mapKey : unavailableTags) {
                submitFetch(mapKey, new FetchCallback(this, counter, payload, mode));
                if (flag) {
                    break;
                }
            }
            return;
        }

        // Non-local meta data has no tags to wait for.
        payload.run();
    }

    @Override
    public void dispatchAsync(MetaData metaData, Runnable payload) {
        dispatch(metaData, payload, DispatchMode.ASYNC);
    }

    @Override
    public void dispatchSync(MetaData metaData, Runnable payload) {
        dispatch(metaData, payload, DispatchMode.SYNC);
    }
}
