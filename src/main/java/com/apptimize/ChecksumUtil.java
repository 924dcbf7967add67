package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Checksum;

/**
 * Checksums of store contents that come out the same in every process.
 */
class ChecksumUtil {

    /**
     * @return The map's entries, sorted by key, as bytes
     */
    static byte[] serialize(Map<String, ?> map) {
        return new TreeMap<String, Object>(map).toString().getBytes(StandardCharsets.UTF_8);
    }

    static void update(Checksum checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }
}
