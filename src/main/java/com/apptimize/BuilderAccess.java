package com.apptimize;

/**
 * Parameter type of the package constructors that stand for the builders' private ones.
 */
final class BuilderAccess {

    private BuilderAccess() {
    }
}
