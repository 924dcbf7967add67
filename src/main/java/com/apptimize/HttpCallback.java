package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Told of the outcome of an HTTP request run by {@link HttpClient}.
 */
interface HttpCallback<T> {
    default void onStart() {
    }

    default void onSuccess(T response, HttpURLConnection connection) {
    }

    default void onCancel() {
    }

    default void onError() {
    }

    default void onFinish() {
    }

    default void onTimeout() {
    }
}
