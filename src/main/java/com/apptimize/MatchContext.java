package com.apptimize;

/**
 * Gives the values a component match needs that the candidate component does not hold.
 */
public interface MatchContext {
    Object getValue(String key);
}
