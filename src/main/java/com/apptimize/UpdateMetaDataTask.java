/*
 * Waits under Apptimize.lock until the metadata latch opens or a bounded timeout passes. If
 * metadata still has not arrived, it then logs a warning carrying the failure reason. No wait
 * happens when the metadata state reports the network unavailable or when the options give no
 * timeout. An interrupted wait restores the thread's interrupt status.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

final class UpdateMetaDataTask implements Runnable {
    final FailureReason reason;
    final ApptimizeOptions options;
    private static final String[] messages;

    // The message table is stored XOR-masked with a five-value cycling key.
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            messages[n] = decode(encoded[n]);
        }
    }

    /**
     * Position 7 uses key 98 because 7 mod 5 is 2; the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    UpdateMetaDataTask(ApptimizeOptions options, FailureReason reason) {
        this.options = options;
        this.reason = reason;
    }

    public void run() {
        boolean loopGuard = Apptimize.loopGuard;
        // The latch wait below happens while this lock is held, so other code synchronizing on
        // Apptimize.lock also waits, for up to 5000 ms.
        synchronized (Apptimize.lock) {
            if (!Apptimize.metaDataState.get().isNetworkUnavailable()) {
                try {
                    Long timeout = this.options.getUpdateMetaDataTimeout();
                    if (timeout != null) {
                        long checkedTimeout;
                        // Timeouts outside (0, 5000] ms fall back to 5000 ms.
                        if (timeout <= 0 || timeout > 5000) {
                            // Example: 0 or 12000 becomes 5000 and is logged, while 800 is used as
                            // is.
                            checkedTimeout = 5000;
                            Logger.forcedInfo(Apptimize.TAG, messages[4] + timeout + messages[2] + 5000L + "");
                        } else {
                            checkedTimeout = timeout;
                        }

                        Logger.debug(Apptimize.TAG, messages[7] + checkedTimeout + messages[6] + System.currentTimeMillis());
                        // The boolean returned by await is ignored; whether the latch opened is
                        // decided below from getCount().
                        Apptimize.metaDataLatch.await(checkedTimeout, TimeUnit.MILLISECONDS);

                        Logger.debug(Apptimize.TAG, messages[3] + System.currentTimeMillis());
                        if (loopGuard) {
                            Logger.debug(Apptimize.TAG, messages[1]);
                        }
                    } else {
                        Logger.debug(Apptimize.TAG, messages[1]);
                    }
                } catch (InterruptedException ex) {
                    // Catching InterruptedException clears the interrupt flag, so it is set again
                    // for callers; execution then continues to the latch check.
                    Thread.currentThread().interrupt();
                    Logger.forcedWarn(Apptimize.TAG, messages[0], ex);
                }

                // A count above zero means metadata did not arrive, either because the wait timed
                // out or because no wait happened with a null timeout.
                if (Apptimize.metaDataLatch.getCount() > 0) {
                    Logger.forcedWarn(Apptimize.TAG, this.reason.getMessage());

                    if (loopGuard) {
                        if (options.getUpdateMetaDataTimeout() != null && Apptimize.metaDataLatch.getCount() > 0) {
                            Logger.forcedVerbose(Apptimize.TAG, messages[5]);
                        }
                    }
                }

            } else {
                // With the network unavailable no wait is attempted; the verbose message appears
                // only when a timeout is configured and the latch is still closed.
                if (options.getUpdateMetaDataTimeout() != null && Apptimize.metaDataLatch.getCount() > 0) {
                    Logger.forcedVerbose(Apptimize.TAG, messages[5]);
                }
            }
        }
    }
}
