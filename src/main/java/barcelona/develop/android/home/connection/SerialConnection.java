/*
 * Collects incoming bytes into one buffer per exchange: every hasResponse and read call first
 * drains what the stream has waiting, and only setActive(true) empties the buffer. Subclasses
 * supply input and output; while either is null, send returns 0 and nothing is received.
 */
package barcelona.develop.android.home.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A probe reached through a byte stream in each direction (USB serial port or Bluetooth socket).
 */
public abstract class SerialConnection implements MeterConnection {

    private static final byte FLAG = 0x7E;

    protected InputStream input;
    protected OutputStream output;
    protected boolean error;
    /**
     * Grows across calls until the next setActive(true); read does not clear it, so a second read
     * returns the same bytes plus any new ones.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    // parity: 0 none, 1 odd, 2 even
    public abstract void configure(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl);

    public abstract int getDeviceCount();

    public boolean hasError() {
        return error;
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            // Draining before the reset throws away late bytes of the previous exchange, so they
            // cannot prefix the next reply.
            receive();
            received.reset();
        }
    }

    @Override
    public int send(byte[] data) {
        if (output == null)
            return 0;
        try {
            output.write(data);
            output.flush();
            return data.length;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public boolean hasResponse() {
        receive();
        byte[] data = received.toByteArray();
        // At least two bytes are needed, so a lone 0x7E is not a frame; 7E A0 … 7E passes, while
        // 7E A0 with the end still in transit does not.
        return data.length > 1 && data[0] == FLAG && data[data.length - 1] == FLAG;
    }

    @Override
    public byte[] read() {
        receive();
        // With nothing received, callers get 512 zero bytes rather than an empty array.
        return received.size() == 0 ? new byte[512] : received.toByteArray();
    }

    @Override
    public void close() {
        try {
            if (input != null)
                input.close();
            if (output != null)
                output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        input = null;
        output = null;
    }

    // Moves what the probe has sent into the buffer of this exchange.
    private void receive() {
        try {
            InputStream in = input;
            int count;
            // available() keeps this from blocking: draining stops as soon as nothing is waiting,
            // and a reply still in transit is picked up on a later call.
            while (in != null && (count = in.available()) > 0) {
                byte[] chunk = new byte[count];
                received.write(chunk, 0, in.read(chunk, 0, count));
            }
        } catch (IOException e) {
            // the probe went away: nothing more arrives for this exchange
        }
    }
}
