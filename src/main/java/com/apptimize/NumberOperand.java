/*
 * Looks up the named attribute in the resolver and returns it as a number. Numbers pass through
 * unchanged and strings are parsed as doubles.
 */
package com.apptimize;

/**
 * A named attribute read as a number.
 */
public class NumberOperand extends Operand {
    public NumberOperand(String name) {
        super(name);
    }

    @Override
    public Object resolve(ClassResolver resolver) {
        final Object value = resolver.getAttribute(name);
        if (value instanceof Number) {
            return value;
        }
        if (value instanceof String) {
            try {
                // A string such as "3.5" becomes 3.5, while "abc", a missing attribute or any
                // other type gives null instead of throwing.
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
