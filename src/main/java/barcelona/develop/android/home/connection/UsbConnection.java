/*
 * Opens the driver in the constructor and takes its streams; any failure sets error, which leaves
 * the streams null, so sends return 0 and configure does nothing.
 */
package barcelona.develop.android.home.connection;

import android.content.Context;

/**
 * The probe on the USB port, through the FTDI serial driver.
 */
public class UsbConnection extends SerialConnection {

    private final Context context;
    private final c.b.a.b_2 driver;

    public UsbConnection(Context context, c.b.a.b_2 driver) {
        this.context = context;
        this.driver = driver;
        if (driver == null || !driver.open(0)) {
            error = true;
        } else {
            input = driver.getInputStream();
            output = driver.getOutputStream();
        }
    }

    @Override
    public void configure(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        // Once error is set the line is never configured; a refused setLine sets it as well.
        if (!error)
            error = !driver.setLine(baudRate, dataBits, stopBits, parity, flowControl);
    }

    @Override
    public int getDeviceCount() {
        // Without a driver no probe is counted.
        return driver == null ? 0 : driver.a(context);
    }

    @Override
    public String getProbeName() {
        return driver == null ? "" : driver.getDescription();
    }

    @Override
    public void close() {
        // The streams are closed before the driver.
        super.close();
        if (driver != null)
            driver.close();
    }
}
