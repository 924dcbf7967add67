/*
 * Runs one web socket client connection at a time per start call: a daemon reader thread connects,
 * performs the upgrade handshake, publishes the socket under the lock, then loops reading frames
 * and hands them to the listener until a close frame, an error or stop. Outgoing data is framed
 * and masked on the caller's thread, then queued to a single-thread executor. The lock guards
 * socket and fragmenting. stop closes the shared socket, which makes the reader's blocking read
 * throw, and the reader compares socket with its own connection to tell a stop from a real
 * failure.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import android.util.Base64;

/**
 * The library's own RFC 6455 web socket client over a {@link Socket}. Each {@link #start()}
 * connects and reads frames on a thread of its own; frames are written in order by
 * {@link FrameWriter}s on a single writer thread.
 */
class SocketConnection implements StreamChannel, Runnable, ThreadFactory {
    private static final String TAG = SocketConnection.class.getSimpleName();
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * Guards socket and fragmenting, which the reader thread and callers of stop, send and
     * getSnapshot all touch.
     */
    final Object lock = new Object();
    // The open socket, null while not connected
    Socket socket;
    final SocketListener listener;

    private final URI uri;
    private final List headers;
    /**
     * Its one thread comes from newThread below, so queued frames run one at a time in submission
     * order.
     */
    private final Executor writer = Executors.newSingleThreadExecutor(this);
    /**
     * Supplies both the handshake nonce and a fresh masking key for every outgoing frame.
     */
    private final SecureRandom random = new SecureRandom();
    // True while the frames of a fragmented message are being written
    private boolean fragmenting;

    SocketConnection(URI uri, SocketListener listener, List headers) {
        this.uri = uri;
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    public SessionSnapshot getSnapshot() {
        synchronized (lock) {
            return new SessionSnapshot(uri, socket != null);
        }
    }

    @Override
    public void start() {
        // Connecting and the handshake run on the new thread, so start returns at once and
        // failures arrive through onError.
        newThread(this).start();
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (socket != null) {
                // Clearing socket under the lock lets the reader's catch see socket != connection
                // and treat its read failure as a stop, not an error; onClose still follows.
                closeSocket(socket);
                socket = null;
            }
        }
    }

    @Override
    public void write(byte[] data) {
        send(data, true);
    }

    @Override
    public void writeChunk(byte[] data) {
        send(data, false);
    }

    private void send(byte[] data, boolean last) {
        int opcode;
        synchronized (lock) {
            // The first frame of a message carries the text opcode 0x1, later chunks the
            // continuation opcode 0x0; for example writeChunk(a), writeChunk(b), write(c) give
            // heads 0x01, 0x00, 0x80, while a lone write gives 0x81.
            opcode = fragmenting ? 0x0 : 0x1;
            fragmenting = !last;
        }
        writer.execute(new FrameWriter(this, frame((last ? 0x80 : 0) | opcode, data)));
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Both the reader and the writer executor use these daemon threads, so neither keeps the
        // process alive.
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public void run() {
        Socket connection = null;
        boolean open = false;
        // 1006 (abnormal closure) stands unless a close frame arrives; it only reaches onClose
        // when the handshake succeeded.
        int code = 1006;
        String reason = "";
        try {
            connection = connect();
            InputStream in = handshake(connection);
            // Published only after the handshake, so getSnapshot reports connected only for an
            // upgraded socket; fragmenting is reset so the new connection starts a fresh message.
            synchronized (lock) {
                socket = connection;
                fragmenting = false;
            }
            open = true;
            listener.onOpen();

            ByteArrayOutputStream message = new ByteArrayOutputStream();
            // Continuation frames carry opcode 0x0, so the opcode of a message's first fragment is
            // remembered here.
            int messageType = 0;
            while (true) {
                int head = readByte(in);
                int second = readByte(in);
                // Lengths up to 125 stand as they are; 126 and 127 announce a 16-bit or 64-bit
                // big-endian length that follows, e.g. 0x7E then 0x01 0x00 gives 256.
                long length = second & 0x7F;
                if (length == 126) {
                    length = readNumber(in, 2);
                } else if (length == 127) {
                    length = readNumber(in, 8);
                }
                // A masked frame is unmasked by XOR with its 4-byte key, cycling through it with i
                // & 3.
                byte[] mask = (second & 0x80) != 0 ? readFully(in, 4) : null;
                byte[] payload = readFully(in, (int) length);
                for (int i = 0; mask != null && i < payload.length; i++) {
                    payload[i] ^= mask[i & 3];
                }

                int opcode = head & 0x0F;
                if (opcode == 0x8) {
                    // A close payload starts with a 2-byte big-endian status, e.g. 0x03 0xE8 gives
                    // 1000; an empty payload gives 1005.
                    code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                    if (payload.length > 2) {
                        reason = new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8);
                    }
                    break;
                } else if (opcode == 0x9) {
                    // A ping is answered with a pong (0x8A: FIN plus opcode 0xA) carrying the same
                    // payload, queued behind pending writes.
                    writer.execute(new FrameWriter(this, frame(0x8A, payload)));
                } else if (opcode != 0xA) {
                    // Any opcode other than continuation starts a new message and drops an
                    // unfinished one.
                    if (opcode != 0x0) {
                        messageType = opcode;
                        message.reset();
                    }
                    message.write(payload, 0, payload.length);
                    // The FIN bit completes the message: type 0x1 is decoded to text, any other
                    // type is delivered as bytes.
                    if ((head & 0x80) != 0) {
                        if (messageType == 0x1) {
                            listener.onTextMessage(ByteCodec.decode(message.toByteArray()));
                        } else {
                            listener.onBinaryMessage(message.toByteArray());
                        }
                    }
                }
            }
        } catch (Exception e) {
            boolean stopped;
            synchronized (lock) {
                // After a successful open, a socket that no longer matches this connection means
                // stop was called, so the exception is expected; failures before open are always
                // reported.
                stopped = open && socket != connection;
            }
            if (!stopped) {
                listener.onError(e);
            }
        } finally {
            synchronized (lock) {
                // Clears the field only if it still holds this connection, so one started
                // meanwhile keeps its socket.
                if (socket == connection) {
                    socket = null;
                }
            }
            if (connection != null) {
                closeSocket(connection);
            }
        }
        if (open) {
            listener.onClose(code, reason);
        }
    }

    private Socket connect() throws IOException {
        boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
        // wss uses the default TLS factory and port 443, anything else plain TCP on 80, unless the
        // URI names a port.
        int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
        SocketFactory factory = secure ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        return factory.createSocket(uri.getHost(), port);
    }

    // Sends the opening handshake and checks the reply; returns the stream the frames follow on
    private InputStream handshake(Socket connection) throws Exception {
        // A random 16-byte key, Base64 encoded, which the server must return hashed in its accept
        // header.
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);

        // An empty path becomes "/", and the raw query is appended so escaped characters go out as
        // given.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        StringBuilder request = new StringBuilder();
        request.append("GET ").append(path).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(uri.getHost());
        if (uri.getPort() != -1) {
            request.append(':').append(uri.getPort());
        }
        request.append("\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n");
        request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        request.append("Sec-WebSocket-Version: 13\r\n");
        // Each extra header is written as its toString, so items must already be complete "Name:
        // value" lines.
        for (Object header : headers) {
            request.append(header).append("\r\n");
        }
        request.append("\r\n");
        OutputStream out = connection.getOutputStream();
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();

        InputStream in = new BufferedInputStream(connection.getInputStream());
        StatusLine status = StatusLine.parse(readLine(in));
        if (status.statusCode != 101) {
            throw new ProtocolException(status.toString());
        }
        String accept = null;
        // Headers end at the blank line; the accept header name matches case-insensitively and the
        // last occurrence wins.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        // The expected accept value is Base64 of SHA-1 over the key plus the GUID; a missing
        // header leaves null, which fails the comparison.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.UTF_8));
        if (!Base64.encodeToString(digest, Base64.NO_WRAP).equals(accept)) {
            throw new ProtocolException(String.valueOf(accept));
        }
        // Frames must be read from this same buffered stream, which may already hold bytes read
        // past the headers.
        return in;
    }

    // Builds a masked client frame
    private byte[] frame(int head, byte[] payload) {
        // 14 covers the largest header: 2 bytes, 8 length bytes and 4 mask bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 14);
        out.write(head);
        int length = payload.length;
        // 0x80 in the second byte marks the frame masked; 300 bytes, for example, gives 0xFE then
        // 0x01 0x2C.
        if (length < 126) {
            out.write(0x80 | length);
        } else if (length < 65536) {
            out.write(0x80 | 126);
            out.write(length >>> 8);
            out.write(length);
        } else {
            out.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) ((long) length >>> shift));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        out.write(mask, 0, 4);
        for (int i = 0; i < length; i++) {
            out.write(payload[i] ^ mask[i & 3]);
        }
        return out.toByteArray();
    }

    // Sends a normal close frame (1000) if it still can, then closes the socket
    private void closeSocket(Socket connection) {
        try {
            OutputStream out = connection.getOutputStream();
            // The payload 0x03 0xE8 is status 1000, a normal closure.
            out.write(frame(0x88, new byte[] {0x03, (byte) 0xE8}));
            out.flush();
        } catch (IOException e) {
            // already broken
        }
        try {
            connection.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads up to LF and drops CR, so CRLF lines come back bare; each byte becomes one char.
        for (int c = readByte(in); c != '\n'; c = readByte(in)) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static int readByte(InputStream in) throws IOException {
        int c = in.read();
        // A stream that ends mid-header or mid-frame is an error, not a -1 result.
        if (c < 0) {
            throw new EOFException();
        }
        return c;
    }

    private static long readNumber(InputStream in, int bytes) throws IOException {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            // Big-endian: bytes 0x01 0x00 give 256.
            value = (value << 8) | readByte(in);
        }
        return value;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        // read may return fewer bytes than asked, so it loops until the buffer is full.
        for (int read = 0; read < length; ) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return data;
    }
}
