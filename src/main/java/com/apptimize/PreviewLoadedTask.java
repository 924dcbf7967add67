package com.apptimize;

import java.util.List;

/**
 * Once the images of previewed changes are loaded, adds the changes to the tree, unless
 * other changes were loaded meanwhile, and applies them.
 */
class PreviewLoadedTask implements Runnable {
    final ViewTracker tracker;
    final Integer batchId;
    final List<VariableSet> changes;

    PreviewLoadedTask(ViewTracker tracker, Integer batchId, List<VariableSet> changes) {
        this.tracker = tracker;
        this.batchId = batchId;
        this.changes = changes;
    }

    @Override
    public void run() {
        Integer current = tracker.changeTree.getFirstKey();
        if (batchId == null ? current != null : !batchId.equals(current)) {
            return;
        }
        tracker.changeTree.addEntries(changes);
        tracker.scheduleReload();
    }
}
