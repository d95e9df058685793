/*
 * Static byte helpers: toHex gives space-separated uppercase pairs, the nibble helpers split one
 * byte, and exportFile writes a header line and then the hex log into a debug file.
 */
package barcelona.develop.android.home.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Hex text for the logs, nibbles of the HDLC sequence byte and the export of the hex log.
 */
public class HexFormatter {

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes)
            sb.append(String.format("%02X ", b & 0xFF));
        return sb.toString().trim();
    }

    public static byte highNibble(byte b) {
        // The mask drops the sign bits that >> brings in: (byte) 0xA3 gives 0x0A here and 0x03
        // from lowNibble.
        return (byte) ((b >> 4) & 0x0F);
    }

    public static byte lowNibble(byte b) {
        return (byte) (b & 0x0F);
    }

    // Writes the hex log "from" into the debug file "to", under a line with the title and the number.
    public static void exportFile(int number, String title, File from, File to) throws IOException {
        if (from == null || to == null)
            throw new IOException("No hay fichero de registro");
        String log = new String(Files.readAllBytes(from.toPath()), StandardCharsets.UTF_8);
        // Files.write replaces anything the target held before.
        Files.write(to.toPath(), (title + " " + number + "\n" + log).getBytes(StandardCharsets.UTF_8));
    }
}
