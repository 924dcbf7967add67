package com.apptimize;

/**
 * What an operator compares: one value, a list, a set, a list of maps, nested rules or a config key.
 */
public enum OperatorType {
    SINGLE, LIST, SET, MAP_LIST, GROUP, CONFIG_KEY, INVALID
}
