/*
 * Plays a meter on a daemon thread. onUsb joins it to the driver stub with two pipes, run() treats
 * each burst of bytes as one request, and answer() replies according to state. Tests then inspect
 * received and count(). The caller must start() the thread and fill getReplies first.
 */
package barcelona.develop.android.home;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The meter behind the probe, played for the tests. It reads each request frame and answers by
 * its own state: SNRM, then AARQ, then GETs (answered from getReplies, the last one repeating),
 * RLRQ (62 00) and DISC (control 0x53).
 */
class TestMeter extends Thread {

    /**
     * Every request is recorded, even while silent. The list is synchronized because the test
     * thread reads it while run() adds to it.
     */
    final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * This list must hold at least one reply before the first GET, or remove(0) throws and ends
     * the thread. It is not synchronized, so fill it before start().
     */
    final List<byte[]> getReplies = new ArrayList<>();
    boolean silent;
    /**
     * This value is sent back at byte 24 of the AARQ answer (offset 20 plus 4).
     */
    int passwordResult;
    int snrmControl = 0x73;
    private int state;
    private final InputStream requests;
    private final OutputStream replies;

    TestMeter(InputStream requests, OutputStream replies) {
        this.requests = requests;
        this.replies = replies;
        setDaemon(true);
    }

    // Plugs a meter into the USB driver stand-in.
    static TestMeter onUsb() throws IOException {
        PipedOutputStream hostOut = new PipedOutputStream();
        PipedOutputStream meterOut = new PipedOutputStream();
        // The meter reads what the host writes to hostOut and writes to meterOut, which the driver
        // stub hands out as the probe's input. Each pipe buffers 4096 bytes.
        TestMeter meter = new TestMeter(new PipedInputStream(hostOut, 4096), meterOut);
        c.b.a.b_2.plugIn("Sonda USB", new PipedInputStream(meterOut, 4096), hostOut);
        return meter;
    }

    static byte[] frame(int size) {
        byte[] frame = new byte[size];
        // Byte 2 is the length without the two 0x7E flags, so frame(40) gives 38 and frame(90)
        // gives 88. Later bytes stay zero unless the caller fills them.
        frame[0] = frame[size - 1] = 0x7E;
        frame[1] = (byte) 0xA0;
        frame[2] = (byte) (size - 2);
        frame[3] = 0x21;
        frame[4] = 0x02;
        frame[5] = 0x21;
        return frame;
    }

    static byte[] instantReply(int p, int q, int pf, int v1, int i1) {
        byte[] reply = frame(90);
        reply[12] = (byte) 0xC4;
        put(reply, 56, p, 4);
        put(reply, 66, q, 4);
        put(reply, 76, pf, 2);
        put(reply, 35, v1, 2);
        put(reply, 38, i1, 2);
        return reply;
    }

    static void put(byte[] frame, int at, int value, int size) {
        // Writes big-endian from the last byte back: put(f, 35, 0x1234, 2) gives f[35]=0x12 and
        // f[36]=0x34. Bytes beyond size are dropped, and negative values come out in two's
        // complement.
        for (int i = size - 1; i >= 0; i--, value >>= 8)
            frame[at + i] = (byte) value;
    }

    /**
     * f[6] is a signed byte, so a control of 0x80 or more must be passed as its byte value, e.g.
     * (byte) 0x93. Iterating a synchronizedList needs its lock held.
     */
    int count(int control) {
        int n = 0;
        synchronized (received) {
            for (byte[] f : received)
                if (f.length > 6 && f[6] == control)
                    n++;
        }
        return n;
    }

    @Override
    public void run() {
        try {
            byte[] buffer = new byte[4096];
            int first;
            while ((first = requests.read()) >= 0) {
                buffer[0] = (byte) first;
                // After the blocking first byte, this takes only what is already available, up to
                // the 4095 bytes left in the buffer. A frame written in pieces therefore becomes
                // several requests.
                int length = 1 + requests.read(buffer, 1, Math.max(0, Math.min(requests.available(), 4095)));
                byte[] request = java.util.Arrays.copyOf(buffer, length);
                received.add(request);
                byte[] reply = silent ? null : answer(request);
                if (reply != null) {
                    replies.write(reply);
                    replies.flush();
                }
            }
        } catch (IOException e) {
            // the host side went away
        }
    }

    private byte[] answer(byte[] request) {
        byte[] reply = frame(40);
        // DISC is checked first so it resets the state from any other state.
        if (request.length > 6 && request[6] == 0x53) {
            state = 0;
            reply[6] = 0x73;
        } else if (state == 0) {
            state = 1;
            reply[6] = (byte) snrmControl;
        } else if (state == 1) {
            state = 2;
            reply[12] = 0x61;
            byte[] result = {(byte) 0xA2, 0x03, 0x02, 0x01, (byte) passwordResult, (byte) 0xA3, 0x05, (byte) 0xA1, 0x03, 0x02, 0x01, 0x00};
            System.arraycopy(result, 0, reply, 20, result.length);
        } else if (request.length > 10 && request[9] == 0x62 && request[10] == 0x00) {
            reply[12] = 0x63;
        } else {
            reply = getReplies.remove(0);
            if (getReplies.isEmpty())
                getReplies.add(reply);
        }
        return reply;
    }
}
