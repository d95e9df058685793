/*
 * Tests MeterProtocol's helpers without a meter: frame checksums, the rolling sequence byte, how
 * addresses and the password are placed in the association request, how record fields are decoded,
 * and how the flags round-trip through preferences. The flags are static fields, so the
 * preferences test reads and writes shared state.
 */
package barcelona.develop.android.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MeterProtocolTest extends AppTestBase {

    @Test
    public void checkBytesMatchTheStandardSnrmFrame() {
        byte[] snrm = {(byte) 0xA0, 0x07, 0x03, 0x21, (byte) 0x93};
        assertArrayEquals(new byte[]{0x0F, 0x01}, MeterProtocol.computeCrc(snrm));
        byte[] frame = new MeterProtocol().buildCloseRequest();
        // copyOfRange's end is exclusive, so bytes 1 to 6 are the checksummed header and bytes 7
        // and 8 must hold its checksum.
        byte[] header = java.util.Arrays.copyOfRange(frame, 1, 7);
        assertArrayEquals(MeterProtocol.computeCrc(header), java.util.Arrays.copyOfRange(frame, 7, 9));
    }

    @Test
    public void sequenceNumbersWrapAsHdlcDoes() {
        MeterProtocol protocol = new MeterProtocol();
        // The asserted values rise by 0x22 per call: 0x32, 0x54, and 0xFE on the seventh call. The
        // eighth call gives 0x10 instead of carrying on to 0x120, so the byte wraps after eight
        // frames.
        assertEquals(0x32, protocol.nextSequenceByte(0));
        assertEquals(0x54, protocol.nextSequenceByte(0));
        for (int i = 0; i < 4; i++)
            protocol.nextSequenceByte(0);
        assertEquals((byte) 0xFE, protocol.nextSequenceByte(0));
        assertEquals(0x10, protocol.nextSequenceByte(0));
        assertEquals(0x31, protocol.nextSequenceByte(1));
    }

    @Test
    public void addressesAndPasswordGoIntoTheAarqFrame() {
        MeterProtocol protocol = new MeterProtocol();
        // Empty addresses are accepted, and the server address then reads back as the default text
        // checked below.
        protocol.setServerAddress("");
        protocol.setClientAddress("");
        protocol.setPassword("123456789");
        byte[] aarq = protocol.buildAarqRequest((byte) 0x10);
        assertEquals(0x21, aarq[4]);
        assertEquals(0x05, aarq[5]);
        // Only the first eight characters of the nine-character password are carried, and they end
        // three bytes before the end of the frame.
        assertEquals("12345678", new String(aarq, aarq.length - 11, 8));
        assertEquals("valor por defecto", protocol.getServerAddress());
        protocol.setClientAddress("17");
        // The getter does not echo the setter's text: 17 goes in and 23 comes out.
        assertEquals("23", protocol.getClientAddress());
    }

    @Test
    public void recordFieldsAreRead() {
        byte[] record = {0x07, (byte) 0xEA, 0x03, 0x05, 0x04, 0x17, 0x3B, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE};
        // Worked example: bytes 0 and 1 (0x07EA) give the year 2026, byte 2 the month 3 and byte 3
        // the day 5. Byte 4 is not shown, and 0x17 and 0x3B give 23:59.
        assertEquals("05/03/2026;23:59", MeterProtocol.formatDate(record, 0));
        // Reads are big-endian: FF FF FF FE as a signed int is -2, while FF FE read as an unsigned
        // short is 65534.
        assertEquals(-2, MeterProtocol.readInt32(record, 7));
        assertEquals(0xFFFE, MeterProtocol.readUnsignedShort(record, 9));
        // Offset 40 lies past the 11-byte record, and the read answers 0 rather than throwing.
        assertEquals(0, MeterProtocol.readUnsignedByte(record, 40));
        // This is true even though 0x7E sits at index 1, not 0.
        assertTrue(MeterProtocol.startsWithDelimiter(new byte[]{0x11, 0x7E, 0x00, 0x7E}));
        assertFalse(MeterProtocol.startsWithDelimiter(new byte[512]));
    }

    @Test
    public void preferencesAreSavedAndLoaded() {
        Context context = RuntimeEnvironment.getApplication();
        MeterProtocol.loadPreferences(context);
        assertTrue(MeterProtocol.closingsEnabled && MeterProtocol.instantEnabled);
        assertFalse(MeterProtocol.loadCurveEnabled || MeterProtocol.debugOn || MeterProtocol.eventsEnabled);

        MeterProtocol.loadCurveEnabled = true;
        MeterProtocol.closingsEnabled = false;
        MeterProtocol.debugOn = true;
        MeterProtocol.running = true;
        MeterProtocol.savePreferences(context);
        // The fields are flipped before loading, so the checks below pass only if loadPreferences
        // reads back the saved values, running included.
        MeterProtocol.loadCurveEnabled = false;
        MeterProtocol.closingsEnabled = true;
        MeterProtocol.debugOn = false;
        MeterProtocol.running = false;
        MeterProtocol.loadPreferences(context);
        assertTrue(MeterProtocol.loadCurveEnabled && MeterProtocol.debugOn && MeterProtocol.running);
        assertFalse(MeterProtocol.closingsEnabled);
    }
}
