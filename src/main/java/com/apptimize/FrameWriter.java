/*
 * Writes one byte frame to a SocketConnection's socket while holding the connection's lock, so
 * frames from separate writers sharing that lock don't interleave; I/O and runtime failures go to
 * the listener instead of propagating.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a frame to the connection's output stream.
 */
class FrameWriter implements Runnable {

    final SocketConnection writer;
    final byte[] frame;

    FrameWriter(SocketConnection writer, byte[] frame) {
        this.writer = writer;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            synchronized (writer.lock) {
                // A null socket means no connection, so the frame is silently dropped.
                if (writer.socket == null) {
                    return;
                }

                OutputStream stream = writer.socket.getOutputStream();
                stream.write(frame);
                stream.flush();
            }
        } catch (IOException e) {
            writer.listener.onError(e);
        } catch (RuntimeException e) {
            writer.listener.onError(e);
        }
    }
}
