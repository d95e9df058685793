/*
 * Accumulates a CRC over one or more update calls; the value is never reset, so each message needs
 * a fresh instance.
 */
package barcelona.develop.android.home.util;

/**
 * CRC-16 with polynomial 0x1021 and initial value 0xFFFF, most significant bit first, no final XOR.
 */
public class Crc16Checksum {

    private int value = 0xFFFF;

    public void update(byte[] data, int off, int len) {
        for (int i = off; i < off + len; i++) {
            value ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                value = (value & 0x8000) != 0 ? (value << 1) ^ 0x1021 : value << 1;
            }
            // Left shifts push bits past 16 within the int, and the mask keeps the register at 16
            // bits.
            value &= 0xFFFF;
        }
    }

    public long getValue() {
        return value;
    }
}
