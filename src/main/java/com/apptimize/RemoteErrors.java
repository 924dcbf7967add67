package com.apptimize;

import android.os.TransactionTooLargeException;

/**
 * The failure of a send to another process that is worth trying again (API 15 and later).
 */
class RemoteErrors {
    static final Class<?> RETRYABLE_TYPE = TransactionTooLargeException.class;
}
