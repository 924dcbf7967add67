package com.apptimize;

import java.util.HashSet;

/**
 * The binding keys whose values refer to images.
 */
class KeySet extends HashSet<String> {
    KeySet() {
        add(ListModule.SELECTOR);
        add(ListModule.DIVIDER);
    }
}
