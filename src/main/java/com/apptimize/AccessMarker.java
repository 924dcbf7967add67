package com.apptimize;

/**
 * Marks the package constructors of classes that are built only by their owner.
 */
final class AccessMarker {
    private AccessMarker() {
    }
}
