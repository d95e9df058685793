/*
 * A caller starts an exchange with setActive(true), sends one request, polls hasResponse until a
 * whole frame is in, then reads it; close ends the link.
 */
package barcelona.develop.android.home.connection;

/**
 * The link to the meter's optical probe, as the downloader uses it: one request, one response.
 */
public interface MeterConnection {

    // true starts an exchange: bytes left from before are dropped
    void setActive(boolean active);

    // bytes written, 0 when nothing could be written
    int send(byte[] data);

    // a whole frame, opening and closing 0x7E, has arrived
    boolean hasResponse();

    // what arrived for this exchange; a zero-filled buffer when nothing did
    byte[] read();

    void close();

    String getProbeName();
}
