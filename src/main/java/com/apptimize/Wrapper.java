package com.apptimize;

/**
 * One usage of a criterion: the visual changes it brings.
 */
final class Wrapper {
    final ChangeSet target;

    Wrapper(ChangeSet target) {
        this.target = target;
    }
}
