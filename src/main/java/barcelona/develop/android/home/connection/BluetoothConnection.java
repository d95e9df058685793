/*
 * Takes the first bonded device as the probe, opens an RFCOMM socket to it and hands the socket's
 * streams to SerialConnection, which does all sending and framing. findPairedDevice must run
 * before connect, and connected decides getDeviceCount.
 */
package barcelona.develop.android.home.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * The probe paired over Bluetooth, reached through the serial port profile.
 */
public class BluetoothConnection extends SerialConnection {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public boolean paired;
    public boolean connected;
    private BluetoothDevice device;
    private BluetoothSocket socket;

    // Takes the first bonded device as the probe.
    public void findPairedDevice() {
        paired = false;
        // Bonded devices come as a set, so with several paired the one taken is whichever the set
        // yields first; with none, paired stays false.
        for (BluetoothDevice bonded : adapter.getBondedDevices()) {
            device = bonded;
            paired = true;
            break;
        }
    }

    public void connect() {
        // Without a paired device nothing is tried and connected keeps its old value.
        if (!paired)
            return;
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            // connect blocks until the link is up or fails; on failure input and output keep
            // whatever they held before.
            socket.connect();
            input = socket.getInputStream();
            output = socket.getOutputStream();
            connected = true;
        } catch (IOException e) {
            connected = false;
        }
    }

    // A Bluetooth link has no serial line to set.
    @Override
    public void configure(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
    }

    @Override
    public int getDeviceCount() {
        // A live link counts as one probe, so callers can check for a probe the same way as with
        // USB.
        return connected ? 1 : 0;
    }

    @Override
    public String getProbeName() {
        return device == null ? "" : device.getName();
    }

    @Override
    public void close() {
        // Streams are closed before the socket, and connected is cleared even when closing fails.
        super.close();
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        connected = false;
    }
}
