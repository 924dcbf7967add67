package com.apptimize;

import java.util.List;

/**
 * Metadata that passes through the pre-processing chain before it is applied.
 */
interface MetaData {
    /**
     * @return the key of the configuration that belongs to this metadata.
     */
    String getStoreKey();

    /**
     * @return the visual change entries of this metadata.
     */
    List<VariableSet> getVariableSets();
}
