/*
 * Runs one change-application pass for a ViewTracker. If the image loader reports the current
 * tests as cached, it adds those tests to the change tree and, when asked, schedules an
 * ApplyChangesCallback; otherwise it logs and stops.
 */
package com.apptimize;

import java.util.List;

class ApplyChangesTask implements Runnable {
    final ViewTracker viewTracker;
    final boolean applyImmediately;
    private static final String logTag;

    ApplyChangesTask(final ViewTracker viewTracker, final boolean applyImmediately) {
        this.viewTracker = viewTracker;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run() {
        final List activeExperiments = this.viewTracker.experimentManager.getTests();
        // Stops before touching the change tree, so no entries are added while images for the
        // active tests are still missing.
        if (!this.viewTracker.imageLoader.isCached(activeExperiments)) {
            Logger.forcedInfo(ViewTracker.tag, logTag);
            return;
        }
        this.viewTracker.changeTree.addEntries(this.viewTracker.experimentManager.getTests());
        // When applyImmediately is false, entries are only added and nothing is scheduled here.
        if (this.applyImmediately) {
            this.viewTracker.scheduler.schedule(new ApplyChangesCallback(this));
        }
    }

    static {
        // XOR-decodes the stored string.
        final char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 81;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 18;
                    break;
                case 3:
                    mask = 5;
                    break;
                default:
                    mask = 29;
                    break;
            }
            // Each char is XORed with one of five masks chosen by its index modulo 5.
            charArray[i] = (char) (charArray[i] ^ mask);
        }
        logTag = new String(charArray).intern();
    }
}
