/*
 * Parameter map that holds an X509 certificate and, from construction on, one entry mapping a
 * fixed key to the issuer's distinguished name as a string.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

final class IssuerParamMap extends HashMap<String, Object> {
    private static final String issuerKey;
    final X509Certificate cert;

    static {
        // XOR-decodes the stored string.
        final char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 38;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 45;
                    break;
                case 3:
                    mask = 67;
                    break;
                default:
                    mask = 100;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ mask);
        }
        // Each char is XORed with one of five masks chosen by its index modulo 5.
        issuerKey = new String(charArray).intern();
    }

    IssuerParamMap(X509Certificate cert) {
        this.cert = cert;
        // getName returns the issuer's distinguished name in RFC 2253 string form; the map stays
        // mutable, so later puts can replace this entry.
        put(IssuerParamMap.issuerKey, cert.getIssuerX500Principal().getName());
    }
}
