package com.apptimize;

/**
 * Where a drawable value is materialised.
 */
public interface DrawableContext {
}
