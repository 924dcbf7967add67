package com.apptimize;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Turns message text into the bytes of a frame and back (UTF-8; malformed input fails).
 */
final class ByteCodec {

    private ByteCodec() {
    }

    static byte[] encode(String text) throws IOException {
        ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(text));
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    static String decode(byte[] data) throws IOException {
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
    }
}
