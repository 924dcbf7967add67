/*
 * STAND-IN, not part of the library: a small local replacement for the dashboard server, for
 * the example and the tests. JDK only. On one port it speaks
 *  - WebSocket (RFC 6455): completes the opening handshake, records each text or binary frame a
 *    client sends (as UTF-8 text), and sends the JSON text frames it is given with send(...);
 *  - HTTP: answers any request for a path it was given with serve(...) (e.g. metadata JSON, image
 *    bytes), records every POST (e.g. results uploads), and answers 404 to other GETs.
 * It holds no data of its own: it only serves what it is sent or given.
 */
package dashboard;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DashboardServer {
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private final List<String> posts = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    private final AtomicInteger connections = new AtomicInteger();

    /** Listens on 127.0.0.1; port 0 takes a free port. Returns the bound port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop);
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        dropClients();
    }

    public String webSocketUrl() {
        return "ws://127.0.0.1:" + server.getLocalPort() + "/";
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** Answers requests for path with body. */
    public void serve(String path, String contentType, byte[] body) {
        contentTypes.put(path, contentType);
        bodies.put(path, body);
    }

    /** The POSTs received so far, each as "path body". */
    public List<String> posts() {
        return new ArrayList<>(posts);
    }

    /** The next frame a client sent, or null if none comes within the timeout. */
    public String nextMessage(long timeoutMs) throws InterruptedException {
        return messages.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Sends a text frame to every open client. */
    public void send(String json) {
        for (Socket client : clients) {
            writeFrame(client, 0x81, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Closes every client's socket without a close frame. */
    public void dropClients() {
        for (Socket client : clients) {
            close(client);
        }
        clients.clear();
    }

    /** How many web socket handshakes have completed. */
    public int connections() {
        return connections.get();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                daemon(() -> handle(socket));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                webSocket(socket, in, headers.get("sec-websocket-key"));
                return;
            }
            String path = request[1].split("\\?")[0];
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            byte[] received = readFully(in, length);
            if ("POST".equals(request[0])) {
                posts.add(path + " " + new String(received, StandardCharsets.UTF_8));
            }
            byte[] body = bodies.get(path);
            String status = body != null || "POST".equals(request[0]) ? "200 OK" : "404 Not Found";
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentTypes.getOrDefault(path, "text/plain")
                    + "\r\nContent-Length: " + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                out.write(body);
            }
            out.flush();
        } catch (IOException | RuntimeException | NoSuchAlgorithmException e) {
            // the client went away or sent a malformed request
        } finally {
            clients.remove(socket);
            close(socket);
        }
    }

    private void webSocket(Socket socket, InputStream in, String key) throws IOException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        clients.add(socket);
        connections.incrementAndGet();

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int head = readByte(in);
            int second = readByte(in);
            long length = second & 0x7F;
            if (length >= 126) {
                int bytes = length == 126 ? 2 : 8;
                length = 0;
                for (int i = 0; i < bytes; i++) {
                    length = (length << 8) | readByte(in);
                }
            }
            byte[] mask = (second & 0x80) != 0 ? readFully(in, 4) : new byte[4];
            byte[] payload = readFully(in, (int) length);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i & 3];
            }
            int opcode = head & 0x0F;
            if (opcode == 0x8) {
                writeFrame(socket, 0x88, payload);
                return;
            } else if (opcode == 0x9) {
                writeFrame(socket, 0x8A, payload);
            } else if (opcode <= 0x2) {
                message.write(payload, 0, payload.length);
                if ((head & 0x80) != 0) {
                    messages.add(new String(message.toByteArray(), StandardCharsets.UTF_8));
                    message.reset();
                }
            }
        }
    }

    // Writes one unmasked server frame
    private static void writeFrame(Socket socket, int head, byte[] payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(head);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >>> shift));
            }
        }
        frame.write(payload, 0, payload.length);
        try {
            synchronized (socket) {
                socket.getOutputStream().write(frame.toByteArray());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            close(socket);
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, DashboardServer.class.getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = readByte(in); c != '\n'; c = readByte(in)) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static int readByte(InputStream in) throws IOException {
        int c = in.read();
        if (c < 0) {
            throw new EOFException();
        }
        return c;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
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
