package com.apptimize;

/**
 * A tree node whose target conditions and conditions both name values to collect.
 */
public interface ListRequest extends Condition, ChildComponent {
}
