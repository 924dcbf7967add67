package com.apptimize;

/**
 * Shows the styles kept in a style store.
 */
interface StylePresenter {
    void applyStyles(StyleUpdateTask.StyleStore store);
}
