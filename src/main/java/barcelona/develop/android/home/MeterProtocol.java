/*
 * Builds the byte frames sent to a meter and turns response frames into semicolon-separated report
 * lines written through FileLogger. Static flags, mirrored to SharedPreferences by loadPreferences
 * and savePreferences, hold which readings are enabled and the run state. Instance fields hold the
 * encoded addresses, password, sequence byte and date range used when frames are built. Every
 * builder wraps its bytes between single 0x7E delimiters with a two-byte checksum from computeCrc,
 * and most of them call nextSequenceByte, so the order in which frames are built decides the
 * sequence byte each carries. The write methods locate fields at fixed distances from the offset
 * returned by MeterDownloader.getResultCode and log them.
 */
package barcelona.develop.android.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import barcelona.develop.android.home.util.Crc16Checksum;
import barcelona.develop.android.home.util.FileLogger;
import barcelona.develop.android.home.util.HexFormatter;

import java.time.LocalDateTime;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

public class MeterProtocol {

    /**
     * Static, so shared by every instance; loadPreferences sets them from stored strings and
     * savePreferences writes them back.
     */
    public static boolean loadCurveEnabled, closingsEnabled, instantEnabled, eventsEnabled, debugOn;
    /**
     * The constructor resets this and the other static state flags to false, which affects all
     * instances at once.
     */
    public static boolean pendingRequest = false;
    /**
     * Static and shared; the constructor sets it to "" and writeEquipmentId replaces it with three
     * characters cut from the meter's reply.
     */
    private static String equipmentId;
    public int pageCount;
    public static boolean waitingAck = false;
    /**
     * Read by buildSyncFrame in the range, curve and event-log builders; they must be set before
     * those calls, since a null value throws NullPointerException there.
     */
    public LocalDateTime dateFrom, dateTo;
    /**
     * Always eight ASCII bytes; it starts as a clone so that setPassword, which writes into this
     * array, never changes defaultPassword.
     */
    private byte password[];
    public static boolean running = false;
    public String cups = null;
    /**
     * The addresses are kept already encoded by setServerAddress and setClientAddress; sequence is
     * the state nextSequenceByte advances between frames.
     */
    private byte sequence, clientAddress, serverAddress;
    public static boolean aborted = false;

    /**
     * Flags are stored as strings. A missing key or any value other than "false" leaves
     * closingsEnabled and instantEnabled true, while the other flags become true only for exactly
     * "true".
     */
    public static void loadPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String bCurvaCarga = prefs.getString("bCurva_Carga", null);
        if (Objects.equals(bCurvaCarga, "true")) {
            loadCurveEnabled = true;
        } else loadCurveEnabled = false;
        String bCierres = prefs.getString("bCierres", null);
        if (Objects.equals(bCierres, "false")) {
            closingsEnabled = false;
        } else closingsEnabled = true;
        String bInstant = prefs.getString("bInstant", null);
        if (Objects.equals(bInstant, "false")) {
            instantEnabled = false;
        } else instantEnabled = true;
        String bDebug = prefs.getString("bDebug", null);
        if (Objects.equals(bDebug, "true")) {
            debugOn = true;
        } else debugOn = false;
        String bEventos = prefs.getString("bEventos", null);
        if (Objects.equals(bEventos, "true")) {
            eventsEnabled = true;
        } else eventsEnabled = false;
        String running1 = prefs.getString("running", null);
        if (Objects.equals(running1, "true")) {
            running = true;
        } else {
            running = false;
        }
    }

    /**
     * Each flag goes through its own edit() and apply(), so the writes are asynchronous and not
     * grouped into one commit; the strings written are the ones loadPreferences compares against.
     */
    public static void savePreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (loadCurveEnabled) {
            prefs.edit()
                    .putString("bCurva_Carga", "true")
                    .apply();
        } else {
            prefs.edit()
                    .putString("bCurva_Carga", "false")
                    .apply();
        }
        if (closingsEnabled) {
            prefs.edit()
                    .putString("bCierres", "true")
                    .apply();
        } else {
            prefs.edit()
                    .putString("bCierres", "false")
                    .apply();
        }
        if (instantEnabled) {
            prefs.edit()
                    .putString("bInstant", "true")
                    .apply();
        } else {
            prefs.edit()
                    .putString("bInstant", "false")
                    .apply();
        }
        if (eventsEnabled) {
            prefs.edit()
                    .putString("bEventos", "true")
                    .apply();
        } else {
            prefs.edit()
                    .putString("bEventos", "false")
                    .apply();
        }
        if (debugOn) {
            prefs.edit()
                    .putString("bDebug", "true")
                    .apply();
        } else {
            prefs.edit()
                    .putString("bDebug", "false")
                    .apply();
        }
        if (MeterProtocol.running) {
            prefs.edit()
                    .putString("running", "true")
                    .apply();
        } else {
            prefs.edit()
                    .putString("running", "false")
                    .apply();
        }
    }

    /**
     * Eight bytes, the same length setPassword fills.
     */
    public static final byte[] defaultPassword = {
            '0', '0', '0', '0', '0', '0', '0', '7'};
    /**
     * One byte placed at both ends of every frame; stripFrameHeader and startsWithDelimiter search
     * for it at the start of received data.
     */
    public static final byte[] frameDelimiter = {
            0x7e
    };
    /**
     * Zero-length arrays add nothing when passed to concat.
     */
    public static final byte[] emptyMiddle = {};
    public static final byte[] emptySuffix = {};
    public static final byte[] emptyPrefix = {};


    /**
     * Returns 14 bytes: two leading bytes, the year with its high byte first, month, day, a fixed
     * 0xFF, hour and minute, then a zero second and four fixed bytes. Seconds from the timestamp
     * are dropped, and a null timestamp throws NullPointerException.
     */
    public static byte[] buildSyncFrame(LocalDateTime timestamp) {
        // Estructura sincronizar hora
        int year = timestamp.getYear();
        byte month = (byte) (timestamp.getMonthValue());
        byte day = (byte) (timestamp.getDayOfMonth());
        byte dayOfWeek = (byte) 0xFF;
        byte hour = (byte) (timestamp.getHour());
        byte minute = (byte) (timestamp.getMinute());
        byte second = 0x00;
        byte hundredths = (byte) 0xFF;
        byte deviationHigh = (byte) 0x80;
        byte deviationLow = 0x00;
        byte clockStatus = (byte) 0x80;

        byte[] packet = {0x09, 0x0C, (byte) (year >> 8), (byte) year, month, day, dayOfWeek, hour, minute, second,
                hundredths, deviationHigh, deviationLow, clockStatus};
        return packet;
    }

    /**
     * The constructor's setClientAddress("2") stores (2 << 1) | 1 = 5, which equals the
     * empty-string default, so a fresh instance returns the fixed text instead of hex.
     */
    public String getClientAddress() {
        // Devolver direccion del cliente
        if (clientAddress == (byte) 5) {
            return "valor por defecto";
        } else {
            return HexFormatter.toHex(new byte[]{clientAddress});
        }
    }


    /**
     * setServerAddress("16") from the constructor stores (16 << 1) | 1 = 33 = 0x21, the same byte
     * the empty string gives, so a fresh instance returns the fixed text.
     */
    public String getServerAddress() {
        // Devolver direccion del servidor
        if (serverAddress == (byte) 33) {
            return "valor por defecto";
        } else {
            return HexFormatter.toHex(new byte[]{serverAddress});
        }
    }

    /**
     * Besides setting the instance fields, this resets the shared static flags, so creating a
     * second instance clears the state seen by the first.
     */
    public MeterProtocol() {
        // Constructor
        MeterProtocol.pendingRequest = false;
        MeterProtocol.waitingAck = false;
        MeterProtocol.running = false;
        MeterProtocol.aborted = false;
        setServerAddress("16");
        setClientAddress("2");
        cups = null;
        password = defaultPassword.clone();
        setEquipmentId("");
        // Starting value for nextSequenceByte; with it the first ordinary call yields 0x32.
        sequence = 0x10;

    }

    /**
     * Big-endian, result 0 to 65535; bytes 0x01, 0x2C give 300. No bounds check, so offset + 1
     * past the end throws.
     */
    public static int readUnsignedShort(byte[] bytes, int offset) {
        // Leer 16 bits
        return ((bytes[offset] & 0xFF) << 8)
                | (bytes[offset + 1] & 0xFF);
    }

    /**
     * Big-endian signed 32-bit value. The first byte is not masked, but shifting it by 24 discards
     * its sign-extended bits, so 0xFF, 0xFF, 0xFF, 0xFE gives -2.
     */
    public static int readInt32(byte[] bytes, int offset) {
        // Leer 32 bits
        return ((bytes[offset]) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    /**
     * Does not touch sequence. The checksum covers the six header bytes, giving a 10-byte frame:
     * delimiter, header, two checksum bytes, delimiter.
     */
    public byte[] buildSnrmRequest() {
        // Frame type       0x02
        byte[] header = {(byte) 0xA0, 0x1F, 0x02, serverAddress, clientAddress, (byte) 0x93};
        byte[] information = concat(header);
        byte[] packet = concat(frameDelimiter, information, computeCrc(information), frameDelimiter);
        return packet;
    }

    /**
     * Storing the argument into sequence restarts the numbering, so every later nextSequenceByte
     * call advances from this value. The header checksum sits right after the header, the password
     * follows, and the outer checksum covers all of it: 20 bytes in total.
     */
    public byte[] buildAarqRequest(byte sequence) {
        // Information length  0x45 -> 69
        // Frame type       0x02
        this.sequence = sequence;
        byte[] header = {(byte) 0xA0, 0x45, 0x02, serverAddress, clientAddress, sequence};
        byte[] protocolIdentifier = computeCrc(header);
        byte[] emptyFirst = {};
        byte[] information = concat(concat(header, protocolIdentifier, emptyPrefix), emptyFirst, emptyMiddle, emptyFirst, emptySuffix, emptyFirst, password, emptyFirst);
        byte[] packet = concat(frameDelimiter, information, computeCrc(information), frameDelimiter);
        return packet;
    }

    /**
     * Steps the upper and lower four bits of sequence separately, taken from
     * HexFormatter.highNibble and lowNibble. From 0x10: upper 1 becomes 3, lower 0 becomes 2, so
     * sequence and the result are 0x32; the next call gives 0x54.
     */
    public byte nextSequenceByte(int fixed1) {
        // Calculo del siguiente byte secuencial dentro del frame
        int bah = HexFormatter.highNibble(sequence);
        int carry = HexFormatter.lowNibble(sequence);
        byte nextHigh;
        // An upper nibble of 0xF wraps to 1 instead of growing by two.
        if ((bah & 0x0F) == 0x0F) {
            nextHigh = (byte) 1;
        }
        else {
            bah += 2;
            nextHigh = (byte) bah;
        }
        int shifted = nextHigh << 4;
        sequence = (byte) (shifted | carry);
        // With fixed1 == 1 the stored sequence keeps its old lower nibble while the returned byte
        // has lower nibble 1: from 0x32 sequence becomes 0x52 and 0x51 is returned.
        if (fixed1 == 1) {
            return (byte) (shifted | 1);
        }
        byte nextLow;
        // Any lower nibble with bits 0x0E all set, such as 0xE, wraps to 0.
        if ((carry & 0x0E) == 0x0E) {
            nextLow = 0;
        }
        else {
            carry += 2;
            nextLow = (byte) carry;
        }
        sequence = (byte) (nextLow | shifted);
        return sequence;

    }

    /**
     * Bytes in order: delimiter, header, header checksum, the 14-byte structures for dateFrom and
     * dateTo, a checksum over all of that, delimiter, for 40 bytes. The dates come from the
     * fields, so they must be set first.
     */
    public byte[] buildRangeRequest(
            int fromTimestamp,
            int toTimestamp
    ) {
        byte[] header = {
                (byte) 0xA0, 0x4D, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        byte[] protocolIdentifier = computeCrc(header);
        byte[] attributeIdentifier = {};
        byte[] windowType = {};
        byte[] fromDate = buildSyncFrame(dateFrom);
        byte[] toDate = buildSyncFrame(dateTo);
        byte[] optionalSelector = {};

        byte[] dataset = concat(
                concat(header, protocolIdentifier, emptyPrefix),
                attributeIdentifier,
                windowType,
                fromDate,
                toDate,
                optionalSelector
        );

        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);
        return packet;
    }

    /**
     * frameAttribute is copied in unchanged and followed by a single 0x00 byte.
     */
    public byte[] buildDataRequest(byte[] frameAttribute) {
        byte[] header = {
                (byte) 0xA0, 0x1A, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        byte[] protocolIdentifier = computeCrc(header);
        byte[] nestedFrame = {};
        byte[] optionalSelector = {0x00};

        byte[] dataset = concat(
                concat(header, protocolIdentifier, emptyPrefix),
                nestedFrame,
                frameAttribute,
                optionalSelector
        );
        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);
        return packet;
    }

    /**
     * The payload follows the header checksum as given, and the outer checksum covers header,
     * header checksum and payload.
     */
    public byte[] buildWriteRequest(byte[] payload) {
        byte[] header = {
                (byte) 0xA0, 0x14, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        byte[] protocolIdentifier = computeCrc(header);
        byte[] dataset = concat(
                concat(header, protocolIdentifier, emptyPrefix),
                new byte[]{},
                payload
        );
        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);
        return packet;
    }

    /**
     * Same byte layout and sequence advance as buildRangeRequest, also built from dateFrom and
     * dateTo.
     */
    public byte[] buildCurveRequest() {
        byte[] header = {
                (byte) 0xA0, 0x4D, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        byte[] protocolIdentifier = computeCrc(header);
        byte[] attributeIdentifier = {};
        byte[] windowType = {};
        byte[] fromDate = buildSyncFrame(dateFrom);
        byte[] toDate = buildSyncFrame(dateTo);
        byte[] optionalSelector = {};

        byte[] dataset = concat(
                concat(header, protocolIdentifier, emptyPrefix),
                attributeIdentifier,
                windowType,
                fromDate,
                toDate,
                optionalSelector
        );
        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);
        return packet;
    }

    public byte[] buildTotalsRequest() {
        // Frame type       0x02
        // la cabecera solo avanza la secuencia; la trama va sin datos
        byte[] header = {
                (byte) 0xA0, 0x1A, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        // concat with no arguments gives an empty array, so the checksum is computed over zero
        // bytes and the frame is four bytes long.
        byte[] dataset = concat();
        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);

        return packet;
    }

    /**
     * Produces the same four-byte frame as buildTotalsRequest; the only other effect is the
     * sequence advance made while building the header.
     */
    public byte[] buildBarcodeRequest() {
        byte[] header = {
                (byte) 0xA0, 0x1A, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        byte[] dataset = concat();
        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);
        return packet;
    }

    /**
     * Same layout as buildRangeRequest, with the empty sections written inline; both dates again
     * come from the fields.
     */
    public byte[] buildEventLogRequest() {
        byte[] header = {
                (byte) 0xA0, 0x4D, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        byte[] protocolIdentifier = computeCrc(header);
        byte[] fromDate = buildSyncFrame(dateFrom);
        byte[] toDate = buildSyncFrame(dateTo);
        byte[] dataset = concat(
                concat(header, protocolIdentifier, emptyPrefix),
                new byte[]{},
                new byte[]{},
                fromDate,
                toDate,
                new byte[]{}
        );
        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);
        return packet;
    }

    /**
     * Same four-byte frame and sequence advance as buildTotalsRequest.
     */
    public byte[] buildInstantRequest(){
        byte[] header = {
                (byte) 0xA0, 0x1A, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        byte[] dataset = concat();
        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);
        return packet;
    }

    /**
     * Same four-byte frame and sequence advance as buildTotalsRequest.
     */
    public byte[] buildClockRequest(){
        byte[] header = {
                (byte) 0xA0, 0x1A, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        byte[] dataset = concat();
        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);
        return packet;
    }

    /**
     * Same four-byte frame and sequence advance as buildTotalsRequest.
     */
    public byte[] buildSerialRequest() {
        byte[] header = {
                (byte) 0xA0, 0x1A, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        byte[] dataset = concat();
        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);
        return packet;
    }

    /**
     * The frame holds delimiter, header, header checksum, outer checksum and delimiter: 12 bytes.
     */
    public byte[] buildReadRequest(
            int from_timestamp,
            int profile_selector
    ) {
        byte[] header = {
                (byte) 0xA0, 0x1A, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        byte[] protocolIdentifier = computeCrc(header);
        byte[] attributeize = {};
        byte[] dataset = concat(
                concat(header, protocolIdentifier, emptyPrefix),
                attributeize
        );
        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);
        return packet;
    }

    /**
     * The only builder that passes 1 to nextSequenceByte, so the last header byte has lower nibble
     * 1. A single checksum covers the header, giving 10 bytes.
     */
    public byte[] buildSessionRequest(){
        byte[] header = {
                (byte) 0xA0, 0x08, 0x02, serverAddress, clientAddress, nextSequenceByte(0x01)
        };
        byte[] packet =  concat(
                frameDelimiter, header, computeCrc(header), frameDelimiter
        );
        return packet;
    }

    /**
     * Uses a fixed last header byte and leaves sequence alone, so closing never shifts the
     * numbering of later frames.
     */
    public byte[] buildCloseRequest() {
        byte[] header = {
                (byte) 0xA0, 0x08, 0x02, serverAddress, clientAddress, 0x53
        };
        byte[] closedataset =  concat(
                frameDelimiter, header, computeCrc(header), frameDelimiter
        );
        return closedataset;
    }

    /**
     * Four bytes: delimiter, checksum of an empty array, delimiter; no addresses or sequence are
     * involved.
     */
    public byte[] buildPingRequest() {
        byte[] packet =  concat(
                frameDelimiter, new byte[]{}, computeCrc(new byte[]{}), frameDelimiter
        );
        return packet;
    }

    /**
     * Two fixed bytes follow the header checksum before the outer checksum.
     */
    public byte[] buildReleaseRequest(){
        byte[] header = {
                (byte) 0xA0, 0x0F, 0x02, serverAddress, clientAddress, nextSequenceByte(0x00)
        };
        byte[] secure = {(byte)0x62, 0x00};
        byte[] protocolIdentifier = computeCrc(header);
        byte[] dataset = concat(
                concat(header, protocolIdentifier, emptyPrefix),
                secure
        );

        byte[] packet = concat(frameDelimiter, dataset, computeCrc(dataset), frameDelimiter);
        return packet;
    }

    /**
     * A decimal string is masked to eight bits, shifted left one and given a low bit of 1: "16"
     * gives 0x21, the empty-string value. 200 gives 401, stored as byte 0x91. Null or non-numeric
     * text makes Integer.parseInt throw NumberFormatException.
     */
    public void setServerAddress(String address) {
        //AccessPointAddress formater
        if (Objects.equals(address, "")) {
            serverAddress = (byte) 0x21;   // public
        } else {
            serverAddress = (byte) (((Integer.parseInt(address) & 0xFF) << 1) | 1);
        }
    }

    /**
     * Same encoding as setServerAddress: "2" gives 0x05, the same byte as the empty string.
     */
    public void setClientAddress(String address) {
        //AddressMode formater
        if (Objects.equals(address, "")) {
            clientAddress = (byte) 0x05;   // public
        } else {
            clientAddress = (byte) (((Integer.parseInt(address) & 0xFF) << 1) | 1);
        }
    }

    /**
     * Fills all eight bytes from the left: "1234" becomes '0','0','0','0','1','2','3','4'. Text
     * longer than eight characters keeps only its first eight, because 9 - arlen is then at most 0
     * and every slot copies from arr. A null argument throws NullPointerException.
     */
    public void setPassword(String s) {
        // Configurar la contraseña, rellenando con '0' a la izquierda
        byte[] arr = s.getBytes(StandardCharsets.US_ASCII);
        int ps = 0;
        int arlen = arr.length;
        for (int a = 1; a <= 8; a++) {
            if (a < 9 - arlen) {
                password[a - 1] = 0x30;
            } else {
                password[a - 1] = arr[ps];
                ps++;
            }
        }
    }

    public static void setEquipmentId(String id) {
        equipmentId = id;
    }

    public static String getEquipmentId() {
        return equipmentId;
    }

    /**
     * Any out-of-range offset, negative included, yields 0 instead of an exception; formatDate
     * relies on this for the day, month, hour and minute bytes.
     */
    public static int readUnsignedByte(byte[] bytes, int offset) {
        // Leer byte sin signo; 0 si esta fuera del array
        try {
            return bytes[offset] & 0xFF;
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * Big-endian 24-bit unsigned value; offsets past the end throw.
     */
    public static int readUnsigned24(byte[] information, int i) {
        // Leer 24 bits sin signo
        return ((information[i] & 0xFF) << 16)
                | ((information[i + 1] & 0xFF) << 8)
                | (information[i + 2] & 0xFF);
    }

    /**
     * Sums the lengths, then copies each array in argument order into one new array. No arguments
     * give an empty array, and a null element throws NullPointerException.
     */
    public static byte[] concat(byte[]... c) {
        // Concatenar arrays
        int c_len = 0;
        for (int a = 0; a < c.length; a++) {
            c_len += c[a].length;
        }
        byte[] d = new byte[c_len];
        int pos = 0;
        for (int a = 0; a < c.length; a++) {
            System.arraycopy(c[a], 0, d, pos, c[a].length);
            pos += c[a].length;
        }
        return d;
    }

    /**
     * The input is copied first, so the caller's array is left unchanged. reverseBits followed by
     * reverseArray leaves each byte bit-reversed in its original position. After the Crc16Checksum
     * value is complemented in its low 16 bits, intToBytes gives [low, high], and reverseBits
     * turns that into the bit-reversed high byte followed by the bit-reversed low byte.
     */
    public static byte[] computeCrc(byte[] crcInput) {
        // copia con los bits de cada byte invertidos
        byte[] crcinputbites = new byte[crcInput.length];
        for (int a = 0; a < crcInput.length; a++) {
            crcinputbites[a] = crcInput[a];
        }
        reverseBits(crcinputbites);
        reverseArray(crcinputbites);
        Crc16Checksum crc = new Crc16Checksum();
        crc.update(crcinputbites, 0, crcinputbites.length);
        long checksum2 = crc.getValue();
        checksum2 = checksum2 ^ 0xFFFF;
        byte[] cache = intToBytes((int) checksum2, 2);
        reverseBits(cache);
        return cache;
    }

    /**
     * Works on a copy and drops one leading byte at a time until the first byte is 0x00 or 0x7E or
     * ten bytes or fewer remain. [0x11, 0x7E, ...] of 20 bytes loses only 0x11. Because of the
     * do-while, a short array without a delimiter first still loses one byte, and an empty array
     * throws.
     */
    public static byte[] stripFrameHeader(byte[] data) {
        // descartar bytes iniciales hasta el delimitador o un cero
        byte clipdelimiter = frameDelimiter[0];
        byte zero = (byte) 0x00;
        byte[] withoutClipDelimiter = Arrays.copyOf(data, data.length);
        boolean startsWithFirstDelimiter = false;
        do {
            if ((withoutClipDelimiter[0] == zero) || (withoutClipDelimiter[0] == clipdelimiter)) {
                startsWithFirstDelimiter = true;
            } else {
                withoutClipDelimiter = Arrays.copyOfRange(withoutClipDelimiter, 1, withoutClipDelimiter.length);
            }
        } while ((!startsWithFirstDelimiter) && (withoutClipDelimiter.length > 10));
        return withoutClipDelimiter;
    }

    /**
     * Period 0 is labelled as totals. The twelve 32-bit counters sit 35 bytes apart, starting at
     * result + 31, and each period moves them five bytes on, so period 2 reads its first counter
     * at result + 41. The last date and value move 19 bytes per period, and the value is read six
     * bytes before that date but appended after it.
     */
    private static StringBuilder buildPeriodRecord(int periode, byte[] frame) {
        StringBuilder builder = new StringBuilder();
        int result = MeterDownloader.getResultCode(frame);
        builder.append(periode != 0 ? "Periodo " + periode + ";" : "Totales;");
        builder.append(formatDate(frame, result + 4) + ";");
        builder.append(formatDate(frame, result + 18) + ";");
        builder.append(readInt32(frame, result + 31 + (periode * 5)) + ";");
        builder.append(readInt32(frame, result + 66 + (periode * 5)) + ";");
        builder.append(readInt32(frame, result + 101 + (periode * 5)) + ";");
        builder.append(readInt32(frame, result + 136 + (periode * 5)) + ";");
        builder.append(readInt32(frame, result + 171 + (periode * 5)) + ";");
        builder.append(readInt32(frame, result + 206 + (periode * 5)) + ";");
        builder.append(readInt32(frame, result + 241 + (periode * 5)) + ";");
        builder.append(readInt32(frame, result + 276 + (periode * 5)) + ";");
        builder.append(readInt32(frame, result + 311 + (periode * 5)) + ";");
        builder.append(readInt32(frame, result + 346 + (periode * 5)) + ";");
        builder.append(readInt32(frame, result + 381 + (periode * 5)) + ";");
        builder.append(readInt32(frame, result + 416 + (periode * 5)) + ";");
        builder.append(formatDate(frame, result + 457 + (periode * 19)) + ";");
        builder.append(readInt32(frame, result + 451 + (periode * 19)) + ";");
        return builder;
    }

    /**
     * The bytes are filled big-endian and then reversed, so the result is little-endian: 0x1234
     * with f = 2 gives [0x34, 0x12]. Any f other than 2 writes indices 0 to 3, so an f below 4
     * throws.
     */
    public static byte[] intToBytes(int data, int f) {
        byte[] vala = new byte[f];
        if (f == 2) {
            vala[1] = (byte) (((data & 0xff) << 0x0) >>> 0);
            vala[0] = (byte) (((data & 0xff00) >>> 0x8));
        } else {
            vala[3] = (byte) (((data & 0xff) << 0x0) >>> 0);
            vala[2] = (byte) (((data & 0xff00) >>> 0x8));
            vala[1] = (byte) (((data & 0xff0000) >>> 0x10));
            vala[0] = (byte) (((data & 0xff000000) >>> 0x18));
        }
        reverseArray(vala);
        return vala;
    }

    /**
     * The year is read high byte first at offset, month at +2, day at +3, hour at +5 and minute at
     * +6; byte +4 is skipped. Day 5, month 3, hour 9 and minute 7 come out as
     * "05/03/<year>;09:07". The semicolon makes one date fill two report columns.
     */
    public static String formatDate(byte[] data, int offset) {
        int day = readUnsignedByte(data, offset + 3);
        int month = readUnsignedByte(data, offset + 2);
        int year = readUnsignedShort(data, offset);
        int hour = readUnsignedByte(data, offset + 5);
        int minute = readUnsignedByte(data, offset + 6);
        // devolver la fecha en formato dia/mes/año;hora:minuto
        return String.format("%02d", day) + "/"
                + String.format("%02d", month) + "/"
                + String.format("%d", year) + ";"
                + String.format("%02d", hour) + ":"
                + String.format("%02d", minute);
    }

    /**
     * Swaps ends toward the middle in place; null is ignored, and arrays of length 0 or 1 stay as
     * they are.
     */
    public static void reverseArray(byte[] data) {
        if (data == null) {
            return;
        }
        for (int i = 0, j = data.length - 1; j > i; i++, j--) {
            byte tmp = data[j];
            data[j] = data[i];
            data[i] = tmp;
        }
    }

    /**
     * Reverses in place. [0x01, 0x80] swaps to [0x80, 0x01] and then bit-reverses to [0x01, 0x80].
     * Integer.reverse moves the low eight bits of the sign-extended byte to the top, and >>> 24
     * brings them back down.
     */
    public static void reverseBits(byte[] in) {
        // invierte el orden de los bytes y los bits de cada byte
        int cache_k = 0;
        if (in == null) {
            return;
        }
        for (int k = 0; k < in.length / 2; k++) {
            cache_k = in[k];
            in[k] = in[in.length - k - 1];
            in[in.length - k - 1] = (byte) cache_k;
        }
        for (int b = 0; b < in.length; b++) {
            cache_k = in[b];
            int partial_reverse = Integer.reverse(cache_k);
            in[b] = (byte) (partial_reverse >>> 24);
        }

    }

    /**
     * False when stripping stopped at a 0x00 byte or at the ten-byte limit without reaching 0x7E.
     * Empty input throws, as it does in stripFrameHeader.
     */
    public static boolean startsWithDelimiter(byte[] pack) {
        byte clip = frameDelimiter[0];
        byte[] withoutDelimiter = stripFrameHeader(pack);
        if (withoutDelimiter[0] == clip) {
            return true;
        }
        return false;
    }

    /**
     * A length byte at result + 17 gives the string's size, and its bytes start at result + 18.
     * The full string is appended to the report, then only characters 1 to 3 are kept in
     * equipmentId. A string shorter than four characters makes substring throw before anything is
     * logged.
     */
    public static void writeEquipmentId(byte[] frame, File logDir, File logFile) {
        StringBuilder reporter = new StringBuilder();
        int result = MeterDownloader.getResultCode(frame);
        reporter.append("Identificador de equipo E-Meter (fabricante, mod, año fabricación) :;");
        int chain = readUnsignedByte(frame, result + 17);
        byte[] information = new byte[chain];
        for (int i = 0; i <= chain - 1; i++) {
            information[i] = frame[i + 18 + result];
        }
        try {
            MeterProtocol.setEquipmentId(new String(information, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        reporter.append(MeterProtocol.getEquipmentId());
        equipmentId = equipmentId.substring(1, 4);
        FileLogger.writeBoth(logDir, logFile, reporter.toString());
    }

    /**
     * Reads the same length-prefixed string as writeEquipmentId, but only logs it and does not
     * store it.
     */
    public static void writeGeneralInfo(byte[] frame, File logDir, File logFile) {
        int result = MeterDownloader.getResultCode(frame);
        StringBuilder reporter = new StringBuilder();
        reporter.append("* Informacion general\n");

        reporter.append("Indentificacion de equipo (No Serie) :;");
        int chain = readUnsignedByte(frame, result + 17);
        byte[] information = new byte[chain];
        for (int i = 0; i <= chain - 1; i++) {
            information[i] = frame[i + 18 + result];
        }
        try {
            reporter.append(new String(information, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        FileLogger.writeBoth(logDir, logFile, reporter.toString());
    }

    /**
     * The device time is the date structure at result + 18.
     */
    public static void writeDeviceTime(byte[] frame, File logDir, File logFile) {
        int result = MeterDownloader.getResultCode(frame);
        String hour = formatDate(frame, result + 18) + "\n";

        FileLogger.writeBoth(logDir,logFile,"Hora del equipo :;"+hour);
    }

    public static void writeEmpty(byte[] frame, File logDir, File logFile) {
    }

    /**
     * One line: the date at result + 4 followed by six 32-bit values five bytes apart, starting at
     * result + 19.
     */
    public static void writeRecordSummary(byte[] frame, File logDir, File logFile) {
        int cache_int = 0;
        int result = MeterDownloader.getResultCode(frame);
        StringBuilder records = new StringBuilder();
        String cache_String = formatDate(frame,result+4)+";";
        records.append(cache_String);
        cache_int = readInt32(frame, result + 19);
        records.append(cache_int+";");
        cache_int = readInt32(frame, result + 24);
        records.append(cache_int+";");
        cache_int = readInt32(frame, result + 29);
        records.append(cache_int+";");
        cache_int = readInt32(frame, result + 34);
        records.append(cache_int+";");
        cache_int = readInt32(frame, result + 39);
        records.append(cache_int+";");
        cache_int = readInt32(frame, result + 44);
        records.append(cache_int+";");
        FileLogger.writeBoth(logDir, logFile, records.toString());
    }

    /**
     * Powers are divided by 100, so a raw 12345 prints as 123.45. The power factor is divided by
     * 1000, currents by 10, and voltages print raw. Each data row is preceded by its own header
     * line and starts with the date read from result + 22.
     */
    public static void writeInstantValues(byte[] frame, File logDir, File logFile) {
        int result = MeterDownloader.getResultCode(frame);
        StringBuilder reporter = new StringBuilder();
        reporter.append("\n* Lectura de valores instantaneos\n");
        reporter.append("FECHA;HORA;Potencia activa P+;Potencia activa P-;Potencia reactiva Q+;Potencia reactiva Q-;");
        reporter.append("FactorPotencia \n");

        String pap = readInt32(frame, result + 56) / 100.0 + ";";
        String pan = readInt32(frame, result + 61) / 100.0 + ";";
        String qp = readInt32(frame, result + 66) / 100.0 + ";";
        String qn = readInt32(frame, result + 71) / 100.0 + ";";
        String fp = readUnsignedShort(frame, result + 76) / 1000.0 + "\n";

        reporter.append(formatDate(frame, result + 22) + ";");
        reporter.append(pap);
        reporter.append(pan);
        reporter.append(qp);
        reporter.append(qn);
        reporter.append(fp);
        reporter.append("FECHA;HORA;Tension fase 1;Intensidad fase 1;Tension fase 2;Intensidad fase 2;Tension fase 3;Intensidad fase 3;Suma Intensidades\n");

        String v1 = readUnsignedShort(frame, result + 35) + ";";
        String i1 = readUnsignedShort(frame, result + 38) / 10.0 + ";";
        String v2 = readUnsignedShort(frame, result + 41) + ";";
        String i2 = readUnsignedShort(frame, result + 44) / 10.0 + ";";
        String v3 = readUnsignedShort(frame, result + 47) + ";";
        String i3 = readUnsignedShort(frame, result + 50) / 10.0 + ";";
        String it = readUnsignedShort(frame, result + 53) / 10.0 + "\n";

        reporter.append(formatDate(frame, result + 22) + ";");
        reporter.append(v1);
        reporter.append(i1);
        reporter.append(v2);
        reporter.append(i2);
        reporter.append(v3);
        reporter.append(i3);
        reporter.append(it);
        FileLogger.writeBoth(logDir, logFile, reporter.toString());
    }

    /**
     * Seven lines are written, one call each: totals as period 0, then periods 1 to 6 from the
     * same frame.
     */
    public static void writePeriods(byte[] frame, File logDir, File file) {
        StringBuilder cache;
        // Totales y periodos 1 a 6
        for (int a = 0; a <= 6; a++) {
            cache = buildPeriodRecord(a, frame);
            FileLogger.writeBoth(logDir, file, cache.toString());
        }
    }

}
