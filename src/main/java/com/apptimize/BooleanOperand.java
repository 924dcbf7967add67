/*
 * Resolves a name to a Boolean. A flag of that name wins; otherwise an attribute that holds a
 * Boolean is returned, and any other value gives null.
 */
package com.apptimize;

/**
 * A named flag, or else a named boolean attribute.
 */
public class BooleanOperand extends Operand {
    public BooleanOperand(String name) {
        super(name);
    }

    @Override
    public Object resolve(ClassResolver resolver) {
        final Boolean flag = resolver.getFlag(name);
        if (flag != null) {
            return flag;
        }
        final Object value = resolver.getAttribute(name);
        return value instanceof Boolean ? value : null;
    }
}
