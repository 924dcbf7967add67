package com.apptimize;

/**
 * The operators of a rule. The wire form of an operator is its constant's name.
 */
public enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES,
    NOT_MATCHES,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_TRUE,
    CONTAINS_MAP,
    IN,
    NOT_IN,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_UNDEFINED,
    IS_DEFINED,
    VALUE_IS_NULL,
    VALUE_IS_NOT_NULL,
    HAS_KEY,
    NOT_HAS_KEY,
    IS_VALID_OPERATOR,
    IS_INVALID_OPERATOR,
    UNKNOWN;

    /**
     * The operator written as the given text, or UNKNOWN.
     */
    public static Operator fromString(String text) {
        for (final Operator operator : values()) {
            if (operator.name().equals(text)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
