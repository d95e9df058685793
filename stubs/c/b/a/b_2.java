package c.b.a;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the FTDI USB serial driver (outside code that can't be had here). It only carries
 * bytes: what is written goes to the device plugged in with plugIn, and reads return what that
 * device sent. With nothing plugged in it lists no probe.
 */
public class b_2 {

    public static class c_2 extends Exception {
    }

    private static final b_2 driver = new b_2();
    private static String description;
    private static InputStream fromDevice;
    private static OutputStream toDevice;

    // Line settings last applied to the open port.
    public int baudRate;
    public byte parity;
    private boolean open;

    public static b_2 b(Context context) throws c_2 {
        return driver;
    }

    // Plugs a device in: it reads what the host writes from toDevice's other end and answers into
    // fromDevice's. A null name unplugs it.
    public static synchronized void plugIn(String name, InputStream sends, OutputStream receives) {
        description = name;
        fromDevice = sends;
        toDevice = receives;
        driver.open = false;
    }

    // Number of probes plugged in.
    public int a(Context context) {
        return description == null ? 0 : 1;
    }

    public synchronized boolean open(int index) {
        open = index == 0 && description != null;
        return open;
    }

    public boolean setLine(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        if (!open || baudRate <= 0 || dataBits < 5 || dataBits > 8 || parity < 0 || parity > 4)
            return false;
        this.baudRate = baudRate;
        this.parity = parity;
        return true;
    }

    public String getDescription() {
        return description;
    }

    public InputStream getInputStream() {
        final InputStream in = fromDevice;
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return open ? in.read() : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return open ? in.read(b, off, len) : -1;
            }

            @Override
            public int available() throws IOException {
                return open ? in.available() : 0;
            }
        };
    }

    public OutputStream getOutputStream() {
        final OutputStream out = toDevice;
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (!open)
                    throw new IOException("Puerto cerrado");
                out.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                out.flush();
            }
        };
    }

    public void close() {
        open = false;
    }
}
