package com.apptimize;

import java.util.HashMap;

/**
 * Table of string overrides for {@link PrefixedStringMap#lookup(String)}.
 */
class OverrideMap extends HashMap<String, String> {
}
