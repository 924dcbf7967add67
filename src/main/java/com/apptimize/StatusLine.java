/*
 * Parses and prints a response status line made of a prefix, a three-character code and an
 * optional reason phrase. parse sets where the code starts by checking which of two table prefixes
 * begins the line. It reads the code with Integer.parseInt and takes the reason from after a
 * single following space. Each malformed case raises a ProtocolException through sneakyThrow, so
 * parse needs no throws clause; the message is a table entry followed by the whole input. toString
 * writes the code and, when the reason is present, a space and the reason.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {

    static {
        // Obfuscated strings
        String[] _strings = new String[7];
        int state = 0;
        int nextObfuscationValue = 117;
        int nextIndex = 0;
        String nextString = "";
        decode:
        while (true) {
            char[] chars = nextString.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                switch (i%5) {
                    default:
                        nextObfuscationValue = 82;
                        break;
                    case 0:
                        nextObfuscationValue = 117;
                        break;
                    case 1:
                        nextObfuscationValue = 24;
                        break;
                    case 2:
                        nextObfuscationValue = 35;
                        break;
                    case 3:
                        nextObfuscationValue = 71;
                        break;
                }
                chars[i] = (char) (c ^ nextObfuscationValue);
            }
            _strings[nextIndex] = new String(chars).intern();
            switch (state) {
                // DO NOT CHANGE THE ORDER OF THESE CASES
                case 0: nextIndex = 1; nextString = ""; break;
                case 1: nextIndex = 2; nextString = ""; break;
                case 2: nextIndex = 3; nextString = ""; break;
                case 3: nextIndex = 4; nextString = ""; break;
                case 4: nextIndex = 5; nextString = ""; break;
                case 5: nextIndex = 6; nextString = ""; break;
                case 6:
                    strings = _strings;
                    break decode;
            }
            state++;
        }
    }
    private static final String[] strings;

    /**
     * Not range-checked: parse stores whatever Integer.parseInt makes of the three characters.
     */
    public final int statusCode;
    /**
     * Empty when parse finds nothing after the code; it can be null only through the constructor.
     */
    public final String reasonPhrase;

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Parses a status line; returns null for null input.
     */
    public static StatusLine parse(String statusLine) {
        boolean singlePass = BuildFlags.singlePass;
        if (statusLine == null) {
            return null;
        }

        int codeStart = 0;
        boolean checkShortPrefix = true;
        // For this prefix the line needs at least 9 characters with a space at index 8, so the
        // code sits at indices 9 to 11.
        if (statusLine.startsWith(strings[6])) {
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw protocolError(strings[5] + statusLine);
            }
            codeStart = 9;
            checkShortPrefix = singlePass;
        }
        if (checkShortPrefix) {
            // Otherwise the line must start with the other prefix, and the code starts at index 4.
            if (!statusLine.startsWith(strings[1]) || singlePass) {
                throw protocolError(strings[2] + statusLine);
            }
            codeStart = 4;
        }

        // All three code characters must exist. For example, with codeStart 9 a line of length 11
        // is rejected and one of length 12 passes.
        if (statusLine.length() < codeStart + 3) {
            throw protocolError(strings[0] + statusLine);
        }
        int code;
        try {
            code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
        }
        catch (NumberFormatException error) {
            throw protocolError(strings[3] + statusLine);
        }

        String message = "";
        // A character right after the code must be a space, and the reason is everything after it.
        // For example, with codeStart 4 and a line of length 8 ending in that space, the reason is
        // empty. No character after the code also gives an empty reason.
        if (statusLine.length() > codeStart + 3) {
            if (statusLine.charAt(codeStart + 3) == ' ') {
                message = statusLine.substring(codeStart + 4);
            }
            else {
                throw protocolError(strings[4] + statusLine);
            }
        }
        return new StatusLine(code, message);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append(this.statusCode);
        // A null reason prints only the code, while an empty one still adds a trailing space.
        if (this.reasonPhrase != null) {
            result.append(' ').append(this.reasonPhrase);
        }

        return result.toString();
    }

    // Throws a ProtocolException without declaring it on parse().
    private static RuntimeException protocolError(String message) {
        // Calling with T as RuntimeException lets the checked ProtocolException pass the compiler.
        // The return type lets callers write throw protocolError(...), although sneakyThrow always
        // throws and never returns.
        return StatusLine.<RuntimeException>sneakyThrow(new ProtocolException(message));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception object is thrown as it is.
        throw (T) thrown;
    }
}
