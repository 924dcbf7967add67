package com.apptimize;

public class CharSequenceConverter implements ValueConverter<String, CharSequence> {
    @Override
    public String toStringOrEmpty(CharSequence value) {
        return value == null ? "": value.toString();
    }

    @Override
    public CharSequence wrap(String value) {
        return value;
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getCharSequenceType() {
        return CharSequence.class;
    }
}
