package com.apptimize;

/**
 * A named attribute read as text.
 */
public class StringOperand extends Operand {
    public StringOperand(String name) {
        super(name);
    }

    @Override
    public Object resolve(ClassResolver resolver) {
        final Object value = resolver.getAttribute(name);
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return null;
    }

    /**
     * True when the text is made of digits and dots, with at least one dot.
     */
    @Override
    public boolean comparesAsVersion(ClassResolver resolver) {
        final Object value = resolve(resolver);
        if (value == null) {
            return false;
        }
        final String text = (String) value;
        boolean dotted = false;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '.') {
                dotted = true;
            } else if (!Character.isDigit(c)) {
                return false;
            }
        }
        return dotted;
    }
}
