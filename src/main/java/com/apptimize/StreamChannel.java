/*
 * Contract for a startable, stoppable byte sink that also reports a SessionSnapshot.
 */
package com.apptimize;

public interface StreamChannel {

    public SessionSnapshot getSnapshot();

    public void start();

    public void stop();

    public void write(byte[] data);

    public void writeChunk(byte[] data);

}
