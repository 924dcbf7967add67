/*
 * Converts between a String and the CharSequence a view holds; a null view value reads back as an
 * empty string, and a String is handed to the view unchanged.
 */
package com.apptimize;

public class CharSequenceConverter implements ValueConverter<String, CharSequence> {
    @Override
    public String fromViewValue(CharSequence value) {
        return value == null ? "": value.toString();
    }

    @Override
    public CharSequence toViewValue(String value) {
        return value;
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }
}
