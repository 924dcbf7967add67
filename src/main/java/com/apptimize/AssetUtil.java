package com.apptimize;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Base64 helpers for image payloads and {@link Base64OutputStream}.
 * Option bits are those of {@link Base64OutputStream}: 1 encodes, 8 breaks lines.
 */
class AssetUtil {
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static String encode(byte[] data, int options) throws IOException {
        return new String(write(data, options | 1), "US-ASCII");
    }

    static byte[] decode(String data) throws IOException {
        return write(data.getBytes("US-ASCII"), 0);
    }

    // passes the data through a Base64OutputStream with the given options
    private static byte[] write(byte[] data, int options) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64OutputStream stream = new Base64OutputStream(out, options);
        stream.write(data, 0, data.length);
        stream.close();
        return out.toByteArray();
    }

    /**
     * Decoding table for the 7-bit characters: the digit value, -1 for padding,
     * -5 for white space and -9 for any other character.
     */
    static byte[] alphabetFor(int options) {
        byte[] table = new byte[128];
        Arrays.fill(table, (byte) -9);
        table[' '] = table['\t'] = table['\n'] = table['\r'] = -5;
        table['='] = -1;
        for (int i = 0; i < ALPHABET.length(); i++) {
            table[ALPHABET.charAt(i)] = (byte) i;
        }
        return table;
    }

    /**
     * Encodes the first {@code length} (1 to 3) bytes of {@code source} into the four bytes of
     * {@code dest}, padded, and returns {@code dest}.
     */
    static byte[] encodeChunk(byte[] dest, byte[] source, int length, int options) {
        byte[] encoded = Base64.encode(source, 0, length, Base64.NO_WRAP);
        System.arraycopy(encoded, 0, dest, 0, 4);
        return dest;
    }

    /**
     * Decodes four characters of {@code source} into {@code dest} and returns the byte count.
     */
    static int decodeChunk(byte[] source, int sourceOffset, byte[] dest, int destOffset, int options) {
        byte[] decoded = Base64.decode(source, sourceOffset, 4, Base64.DEFAULT);
        System.arraycopy(decoded, 0, dest, destOffset, decoded.length);
        return decoded.length;
    }
}
