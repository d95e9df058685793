/*
 * Drives the instant readings screen end to end. A TestMeter answers either through the USB driver
 * or through a Robolectric Bluetooth socket; the tests click buttons and send broadcasts, then
 * wait on the main looper for the screens, toasts and frames the meter saw. Each test sets
 * primeInsPurchased itself, because AppTestBase clears it.
 */
package barcelona.develop.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;

public class InstantMeasureTest extends AppTestBase {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Without the purchase the button reads "Solo Pro" and stays disabled; one instant reading is
     * queued before the meter starts.
     */
    private TestMeter usbMeter() throws Exception {
        AppSettings.primeInsPurchased = true;
        TestMeter meter = TestMeter.onUsb();
        meter.getReplies.add(TestMeter.instantReply(12345, 6789, 987, 230, 153));
        meter.start();
        return meter;
    }

    private BluetoothAdapter bondedProbe(boolean enabled) {
        // Grants the connect permission, turns the adapter on or off, and bonds exactly one named
        // device, which BluetoothConnection.findPairedDevice then takes as the probe.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(enabled);
        BluetoothDevice probe = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(probe).setName("Sonda BT");
        shadowOf(adapter).setBondedDevices(Collections.singleton(probe));
        return adapter;
    }

    private void pressShow(View root) throws InterruptedException {
        root.findViewById(R.id.descarga).performClick();
        // Both tests queue 12345 as the first value, shown as "123.45", so this text means the
        // first reading has reached the screen.
        waitFor(() -> "123.45".equals(text(root, R.id.pat)));
    }

    private void assertReady(View root) throws InterruptedException {
        // The state that every stop, back key and error must return to.
        waitFor(() -> visible(root, R.id.screen_Data));
        assertFalse(visible(root, R.id.screen_Instant));
        assertEquals("Mostrar", text(root, R.id.descarga));
    }

    @Test
    public void usbProbeShowsReadingsUntilStop() throws Exception {
        TestMeter meter = usbMeter();
        View root = instantScreen(start()).getView();
        assertTrue(root.findViewById(R.id.descarga).isEnabled());
        ((Spinner) root.findViewById(R.id.parityValue)).setSelection(2);
        idle();

        pressShow(root);
        assertTrue(visible(root, R.id.screen_Instant));
        // The expected texts fix the scaling of the queued values: 6789 gives 67.89, 987 gives
        // 0.987, 153 gives 15.3 and 230 gives 230.0.
        assertEquals("67.89", text(root, R.id.prt));
        assertEquals("0.987", text(root, R.id.fp));
        assertEquals("15.3", text(root, R.id.i1));
        assertEquals("230.0", text(root, R.id.v1));
        c.b.a.b_2 driver = c.b.a.b_2.b(root.getContext());
        assertEquals(9600, driver.baudRate);
        assertEquals(2, driver.parity);

        root.findViewById(R.id.stop).performClick();
        // Stop must lead to exactly one frame counted by meter.count(0x53) before the screen goes
        // back to ready.
        waitFor(() -> meter.count(0x53) == 1);
        assertReady(root);
        assertTrue(meter.received.stream().anyMatch(f -> f.length > 10 && f[9] == 0x62 && f[10] == 0));
    }

    @Test
    public void bluetoothProbeShowsReadings() throws Exception {
        AppSettings.primeInsPurchased = true;
        BluetoothAdapter adapter = bondedProbe(true);
        // The socket is made for the same device and serial port UUID that
        // BluetoothConnection.connect uses, and the TestMeter is wired to its sink and feeder so
        // that the app's frames reach it.
        ShadowBluetoothSocket socket = shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(SERIAL_PORT));
        TestMeter meter = new TestMeter(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        // Negative and unit values: -500 shows as "-5.0", 1000 as "1.0" and 20 as "2.0", on the
        // same scales as the USB test.
        meter.getReplies.add(TestMeter.instantReply(12345, -500, 1000, 231, 20));
        meter.start();

        InstantMeasureFragment screen = instantScreen(start());
        View root = screen.getView();
        assertTrue(root.findViewById(R.id.descarga).isEnabled());
        pressShow(root);
        assertEquals("-5.0", text(root, R.id.prt));
        assertEquals("1.0", text(root, R.id.fp));
        assertEquals("2.0", text(root, R.id.i1));

        root.findViewById(R.id.stop).performClick();
        waitFor(() -> meter.count(0x53) == 1 && visible(root, R.id.screen_Data));
        assertFalse(visible(root, R.id.screen_Instant));

        // the link drops before the next tap: the session is reset, not left running
        screen.bluetoothConnection.connected = false;
        root.findViewById(R.id.descarga).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Probe not configured yet..."));
        assertFalse(MeterProtocol.running);
    }

    @Test
    public void downloadNeedsPurchaseAndProbe() throws Exception {
        // The meter is on USB but nothing is purchased, so no USB connection is made and the meter
        // receives no frames.
        TestMeter meter = TestMeter.onUsb();
        InstantMeasureFragment screen = instantScreen(start());
        assertEquals("Solo Pro", text(screen.getView(), R.id.descarga));
        assertFalse(screen.getView().findViewById(R.id.descarga).isEnabled());
        assertNull(screen.usbConnection);
        assertTrue(meter.received.isEmpty());

        // After this call, and with the purchase set, a fresh start shows "No hay sonda" with the
        // button disabled.
        c.b.a.b_2.plugIn(null, null, null);
        AppSettings.primeInsPurchased = true;
        screen = instantScreen(start());
        View root = screen.getView();
        assertEquals("No hay sonda", text(root, R.id.descarga));
        assertFalse(root.findViewById(R.id.descarga).isEnabled());

        // no USB driver could be made: the check for a probe goes on to Bluetooth
        screen.usbDriver = null;
        // A Bluetooth state broadcast starts a new probe check; with no bonded device it still
        // finds nothing, and it must cope with the null driver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals("No hay sonda", text(root, R.id.descarga));
    }

    @Test
    public void distributorPresetsFillTheProtocol() throws Exception {
        InstantMeasureFragment screen = instantScreen(start());
        View root = screen.getView();
        EditText server = root.findViewById(R.id.server);
        Spinner distributor = root.findViewById(R.id.distribuidora);

        // A preset fills server, client and password, and locks the server and password fields.
        distributor.setSelection(1); // Fenosa
        idle();
        assertFalse(server.isEnabled());
        assertFalse(((EditText) root.findViewById(R.id.contrasena)).isEnabled());
        byte[] aarq = screen.probeSession.buildAarqRequest((byte) 0x10);
        // Addresses are encoded shifted left one bit with the low bit set, so the preset's 16
        // becomes 33 at index 4 and its 2 becomes 5 at index 5.
        assertEquals((16 << 1) | 1, aarq[4]);
        assertEquals((2 << 1) | 1, aarq[5]);
        // The password sits in the 8 bytes that end 3 bytes before the end of the request, padded
        // with leading zeros to 8 digits.
        assertEquals("00000002", new String(aarq, aarq.length - 11, 8));

        distributor.setSelection(3); // Otras
        idle();
        // Entry 3 unlocks the fields, and the session reads them as typed: server 7 becomes 15,
        // client 3 becomes 7, password 1234 becomes "00001234", and the CUPS is copied unchanged.
        assertTrue(server.isEnabled());
        server.setText("7");
        ((EditText) root.findViewById(R.id.client)).setText("3");
        ((EditText) root.findViewById(R.id.contrasena)).setText("1234");
        ((EditText) root.findViewById(R.id.cups)).setText("ES0021000000000001AB");
        aarq = screen.probeSession.buildAarqRequest((byte) 0x10);
        assertEquals((7 << 1) | 1, aarq[4]);
        assertEquals((3 << 1) | 1, aarq[5]);
        assertEquals("00001234", new String(aarq, aarq.length - 11, 8));
        assertEquals("ES0021000000000001AB", screen.probeSession.cups);
    }

    @Test
    public void usbAttachEnablesAndBackKeyEndsPolling() throws Exception {
        AppSettings.primeInsPurchased = true;
        ddccActivity activity = start();
        View root = instantScreen(activity).getView();
        assertEquals("No hay sonda", text(root, R.id.descarga));

        TestMeter meter = usbMeter();
        // Attaching a probe after start must enable the button without a restart; the meter is
        // started before the broadcast so that the check can find it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        waitFor(() -> root.findViewById(R.id.descarga).isEnabled());
        assertEquals("Mostrar", text(root, R.id.descarga));

        pressShow(root);
        // A full back press, down then up, must stop polling the way the stop button does, while
        // the screen stays added instead of closing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> meter.count(0x53) == 1);
        assertReady(root);
        assertTrue(instantScreen(activity).isAdded());
    }

    @Test
    public void usbDetachDuringRunReturnsToReadyScreen() throws Exception {
        usbMeter();
        InstantMeasureFragment screen = instantScreen(start());
        View root = screen.getView();
        pressShow(root);

        // The probe is removed before the detach broadcast, so mid-run the screen must drop its
        // USB connection and fall back to ready with no probe.
        c.b.a.b_2.plugIn(null, null, null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        waitFor(() -> visible(root, R.id.screen_Data));
        assertFalse(visible(root, R.id.screen_Instant));
        assertNull(screen.usbConnection);
        assertEquals("No hay sonda", text(root, R.id.descarga));
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() throws Exception {
        AppSettings.primeInsPurchased = true;
        BluetoothAdapter adapter = bondedProbe(false);
        ddccActivity activity = start();
        InstantMeasureFragment screen = instantScreen(activity);

        // With the adapter off at start, the screen asks the system to enable Bluetooth; turning
        // the shadow adapter on before RESULT_OK is delivered lets the result handler connect.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(screen.bluetoothConnection.connected);

        // The STATE_ON broadcast then brings the button to an enabled "Mostrar".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        Button download = screen.getView().findViewById(R.id.descarga);
        assertTrue(download.isEnabled());
        assertEquals("Mostrar", download.getText().toString());
    }

    @Test
    public void meterErrorsShowAToastAndResetTheSession() throws Exception {
        TestMeter meter = usbMeter();
        // A non-zero password result makes the meter refuse, so the run stops after two frames
        // with the rejection toast.
        meter.passwordResult = 1;
        InstantMeasureFragment screen = instantScreen(start());
        View root = screen.getView();
        root.findViewById(R.id.descarga).performClick();
        waitFor(() -> "Contraseña rechazada por el contador".equals(ShadowToast.getTextOfLatestToast()));
        assertReady(root);
        assertEquals(2, meter.received.size());

        // Message 23 sent straight to the handler, outside any run, must still give its toast and
        // keep the data screen.
        screen.messageHandler.sendEmptyMessage(23);
        idle();
        assertEquals("Error de comunicación", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(root, R.id.screen_Data));
    }

    @Test
    public void silentMeterIsAskedAgainThenReported() throws Exception {
        TestMeter meter = usbMeter();
        // The silent meter never answers; five frames go out before the "El contador no responde"
        // toast and the return to ready.
        meter.silent = true;
        View root = instantScreen(start()).getView();
        root.findViewById(R.id.descarga).performClick();
        waitFor(() -> "El contador no responde".equals(ShadowToast.getTextOfLatestToast()));
        assertReady(root);
        assertEquals(5, meter.received.size());
    }
}
