package com.apptimize;

/**
 * Told when the experiment processor computed a new state, or asks for listeners to run again.
 */
interface StateChangeListener {
    /**
     * @param changed  true when the state was recomputed for the same metadata (attributes or forced ids changed),
     *                 false when it comes from new metadata.
     * @param results  the metrics the state was computed with.
     */
    void onStateChanged(boolean changed, AttributeResults results);

    void onReset();
}
