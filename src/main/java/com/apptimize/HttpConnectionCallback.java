/*
 * Handles the outcome of an HTTP request. On success it stores the connection in the shared
 * reference and passes the reply text to Apptimize.onResultsReply. On error it logs a fixed
 * message; start and cancel do nothing.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class HttpConnectionCallback implements HttpCallback<String> {
    final HttpClient callback;
    /**
     * Receives the connection of a successful reply; the reference is passed in, so whoever holds
     * it sees the value set here.
     */
    final AtomicReference successConnection;
    private static final String logMessage = decode("");

    HttpConnectionCallback(HttpClient callback, AtomicReference reference) {
        this.callback = callback;
        this.successConnection = reference;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(String reply, HttpURLConnection httpUrlConnection) {
        // Set before the reply is handled, so the connection is already stored even if
        // onResultsReply throws.
        this.successConnection.set(httpUrlConnection);
        Apptimize.onResultsReply(reply);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError() {
        Logger.forcedInfo(HttpClient.logTag, logMessage);
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        // Each char is XORed with one of five keys, picked by its index modulo 5, so the keys
        // repeat every five chars.
        for (int i = 0; chars.length > i; ++i) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 63);
                    break;
                case 1:
                    c = (char) (c ^ 17);
                    break;
                case 2:
                    c = (char) (c ^ 63);
                    break;
                case 3:
                    c = (char) (c ^ 8);
                    break;
                default:
                    c = (char) (c ^ 109);
            }

            chars[i] = c;
        }

        return (new String(chars)).intern();
    }
}
