package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the library's HTTP requests and tells an {@link HttpCallback} how each went.
 */
class HttpClient {
    static final String logTag = HttpClient.class.getSimpleName();

    /**
     * POSTs the body to the url.
     *
     * @return the connection if the server accepted the body, else null
     */
    HttpURLConnection post(String url, byte[] body) {
        AtomicReference<HttpURLConnection> accepted = new AtomicReference<>();
        run(url, body, false, new HttpConnectionCallback(this, accepted));
        return accepted.get();
    }

    /**
     * GETs the url and hands its JSON reply to the callback.
     */
    void get(String url, HttpCallback<JSONObject> callback) {
        run(url, null, true, callback);
    }

    private void run(String url, byte[] body, boolean json, HttpCallback callback) {
        callback.onStart();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            if (connection.getResponseCode() / 100 != 2) {
                callback.onError();
                return;
            }
            String reply = read(connection.getInputStream());
            callback.onSuccess(json ? new JSONObject(reply) : reply, connection);
        } catch (SocketTimeoutException e) {
            callback.onTimeout();
        } catch (IOException | JSONException e) {
            Logger.consoleDebug(logTag, url, e);
            callback.onError();
        } finally {
            callback.onFinish();
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
