/*
 * Runs MeterDownloader against a scripted TestMeter on USB and checks the report file it writes.
 * Replies are queued in the order the downloader asks for them, built by helpers that place texts,
 * dates, counters and record blocks at fixed frame offsets. run() waits for the thread, delivers
 * its handler messages and returns the single non-debug file in FileLogger.outputDir.
 */
package barcelona.develop.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import barcelona.develop.android.home.connection.UsbConnection;
import barcelona.develop.android.home.util.FileLogger;

public class MeterDownloaderTest extends AppTestBase {

    /**
     * Every msg.what and msg.obj the downloader posts, in order; these tell a failed run from a
     * finished one.
     */
    private final List<Integer> messages = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    private static byte[] getReply(int size) {
        byte[] reply = TestMeter.frame(size);
        // Every reply frame carries 0xC4 at index 12; the noData reply below is built without it.
        reply[12] = (byte) 0xC4;
        return reply;
    }

    private static byte[] text(String value) {
        byte[] reply = getReply(40);
        // Length byte at 17 and ASCII text from 18, so "12345678" fills bytes 18 to 25.
        reply[17] = (byte) value.length();
        System.arraycopy(value.getBytes(StandardCharsets.US_ASCII), 0, reply, 18, value.length());
        return reply;
    }

    private static void date(byte[] into, int at, int month, int day, int hour, int minute) {
        // Year as two bytes at "at", then month at +2, day at +3, hour at +5 and minute at +6; +4
        // and everything from +7 on keep what the buffer held.
        TestMeter.put(into, at, 2026, 2);
        into[at + 2] = (byte) month;
        into[at + 3] = (byte) day;
        into[at + 5] = (byte) hour;
        into[at + 6] = (byte) minute;
    }

    // A block of records copied into a frame from "at" on, with the frame's length byte ending it.
    private static byte[] block(byte[] records, int from, int count, int at, int last) {
        // The frame is 3 bytes longer than the end of the records; byte 15 is 1 only on the final
        // block of a transfer.
        byte[] reply = getReply(at + count + 3);
        System.arraycopy(records, from, reply, at, count);
        reply[15] = (byte) last;
        return reply;
    }

    // Three 48-byte records dated on the given day of December, one hour apart.
    private static byte[] records(int day) {
        byte[] records = new byte[3 * 48];
        for (int r = 0; r < 3; r++) {
            // Each record starts with 0x02 0x08 and is dated at offset 4 with hours 1 to 3; its
            // six values are 100*r+v, 5 bytes apart from offset 19, so record 2 holds 200 to 205.
            records[r * 48] = 0x02;
            records[r * 48 + 1] = 0x08;
            date(records, r * 48 + 4, 12, day, r + 1, 0);
            for (int v = 0; v < 6; v++)
                TestMeter.put(records, r * 48 + 19 + 5 * v, 100 * r + v, 4);
        }
        return records;
    }

    private File run(TestMeter meter, MeterProtocol protocol) throws Exception {
        meter.start();
        // A main-looper handler records what and obj; the idle() after join delivers what the
        // thread posted.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
                texts.add(String.valueOf(msg.obj));
            }
        };
        MeterDownloader downloader = new MeterDownloader(handler, protocol,
                new UsbConnection(context, c.b.a.b_2.b(context)), context);
        downloader.start();
        downloader.join(20000);
        idle();
        // outputDir is the folder FileLogger.createFile last used; debug logs are left out so that
        // only the report is counted.
        File[] reports = FileLogger.outputDir.listFiles((dir, name) -> !name.contains("debug"));
        assertEquals(1, reports.length);
        return reports[0];
    }

    private static MeterProtocol protocol() {
        MeterProtocol protocol = new MeterProtocol();
        // These flags are static, so every test sets all of them; the range is November 2026, read
        // as one page.
        MeterProtocol.loadCurveEnabled = true;
        MeterProtocol.closingsEnabled = true;
        MeterProtocol.eventsEnabled = false;
        MeterProtocol.instantEnabled = false;
        MeterProtocol.debugOn = false;
        protocol.dateFrom = LocalDateTime.of(2026, 11, 1, 0, 0);
        protocol.dateTo = LocalDateTime.of(2026, 12, 1, 0, 0);
        protocol.pageCount = 1;
        return protocol;
    }

    @Test
    public void historicDownloadWritesTheReport() throws Exception {
        TestMeter meter = TestMeter.onUsb();
        meter.getReplies.add(text("12345678"));
        meter.getReplies.add(text("XYZ2019ABC"));
        byte[] clock = getReply(40);
        // The clock reply dated 16/12/2026 09:30 must appear as "16/12/2026;09:30" in the report.
        date(clock, 18, 12, 16, 9, 30);
        meter.getReplies.add(clock);
        byte[] totals = getReply(40);
        totals[20] = 3;
        meter.getReplies.add(totals);

        byte[] curve = records(1);
        // The 144 curve bytes are split 96 + 48, and the second block is flagged last.
        meter.getReplies.add(block(curve, 0, 96, 22, 0));
        meter.getReplies.add(block(curve, 96, 48, 22, 1));

        byte[] closures = new byte[583];
        date(closures, 4, 11, 1, 0, 0);
        date(closures, 18, 12, 1, 0, 0);
        // Seven periods: value k of period p is 1000*p+k at 31+35k+5p, so each 35-byte group holds
        // one k for all seven periods, and the maximum 100+p is dated 1/11 to 7/11 at 12:15.
        // Totales is p = 0 and Periodo 6 is p = 6 in the report asserts.
        for (int p = 0; p <= 6; p++) {
            for (int k = 0; k < 12; k++)
                TestMeter.put(closures, 31 + 35 * k + 5 * p, 1000 * p + k, 4);
            TestMeter.put(closures, 451 + 19 * p, 100 + p, 4);
            date(closures, 457 + 19 * p, 11, p + 1, 12, 15);
        }
        byte[] found = getReply(40);
        found[20] = 1;
        meter.getReplies.add(found);
        // The 583 closure bytes go out as 231 + 245 + 107 in three frames whose records start at
        // 23, 9 and 22; the first frame also carries 0x81 0xF0 at 21 and 22.
        byte[] first = block(closures, 0, 231, 23, 0);
        first[21] = (byte) 0x81;
        first[22] = (byte) 0xF0;
        meter.getReplies.add(first);
        meter.getReplies.add(block(closures, 231, 245, 9, 0));
        meter.getReplies.add(block(closures, 476, 107, 22, 1));

        // quality settings and counters, then three events in two blocks
        for (int value : new int[] {230, 1050, 850, 3000, 190, 60, 120, 4, 5, 6}) {
            byte[] register = getReply(40);
            TestMeter.put(register, 17, value, 2);
            meter.getReplies.add(register);
        }
        byte[] count = getReply(40);
        TestMeter.put(count, 17, 3, 4);
        meter.getReplies.add(count);
        byte[] events = records(2);
        meter.getReplies.add(block(events, 0, 96, 22, 0));
        meter.getReplies.add(block(events, 96, 48, 22, 1));

        MeterProtocol protocol = protocol();
        protocol.cups = "ES00TEST";
        // Set after protocol(), which turns events off.
        MeterProtocol.eventsEnabled = true;
        File report = run(meter, protocol);
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);

        // The report is named after the CUPS and ends in "_ES00TEST.csv".
        assertTrue(report.getName().endsWith("_ES00TEST.csv"));
        assertTrue(text.contains("Intervalo medido entre 2026-11-01T00:00 y 2026-12-01T00:00\n"));
        assertTrue(text.contains("Celda identificacion de cliente :;ES00TEST"));
        assertTrue(text.contains("Indentificacion de equipo (No Serie) :;12345678"));
        assertTrue(text.contains("(fabricante, mod, año fabricación) :;XYZ2019ABC"));
        assertTrue(text.contains("Hora del equipo :;16/12/2026;09:30"));
        assertTrue(text.contains("FECHA;HORA;VactE;VactS;Vrea1;Vrea2;Vrea3;Vrea4\n"
                + "01/12/2026;01:00;0;1;2;3;4;5;\n01/12/2026;02:00;100;101;102;103;104;105;\n"
                + "01/12/2026;03:00;200;201;202;203;204;205;\n"));
        assertTrue(text.contains("HORA;Maximetro\nTotales;01/11/2026;00:00;01/12/2026;00:00;0;1;2;3;4;5;6;7;8;9;10;11;01/11/2026;12:15;100;\n"));
        assertTrue(text.contains("\nPeriodo 6;01/11/2026;00:00;01/12/2026;00:00;6000;6001;6002;6003;6004;6005;6006;6007;6008;6009;6010;6011;07/11/2026;12:15;106;\n"));
        assertTrue(text.contains("Valor nominal de tension (V) :230\nConsigna superior de tension (%) :10\n"));
        assertTrue(text.contains("Duracion minima de falta de tension (min) :3\n"));
        assertTrue(text.contains("Numero de veces tension sobre limites en cualquier fase :6\n"));
        assertTrue(text.contains("Numero de eventos en el log Finisehd Power Quality Event :3\n"));
        assertTrue(text.contains("02/12/2026;01:00;0;1;2;3;4;5;\n"));
        assertTrue(text.contains("02/12/2026;03:00;200;201;202;203;204;205;\n"));
        assertTrue(text.endsWith("Un producto de Acme Power\n"));
        assertEquals(1, meter.count(0x53));
        // A finished run ends with message 30; the failing runs below post 31 and never 30.
        assertEquals(Integer.valueOf(30), messages.get(messages.size() - 1));
    }

    @Test
    public void disconnectedModeEndsTheRunAndDebugLogIsExported() throws Exception {
        TestMeter meter = TestMeter.onUsb();
        // Setting the SNRM reply's control byte to 0x1F ends the run at the first exchange, with
        // one frame received and "HDLC Disconnected Mode" in the report.
        meter.snrmControl = 0x1F;
        MeterProtocol protocol = protocol();
        MeterProtocol.debugOn = true;
        File report = run(meter, protocol);

        assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("HDLC Disconnected Mode"));
        assertEquals(1, meter.received.size());
        assertTrue(messages.contains(31));
        assertFalse(messages.contains(30));
        File[] files = FileLogger.outputDir.listFiles();
        // With debugOn both files exist; the debug log opens with exportFile's "title number"
        // header line and holds the frames as toHex text.
        assertEquals(2, files.length);
        File debug = FileLogger.outputDir.listFiles((dir, name) -> name.contains("debug"))[0];
        String log = new String(Files.readAllBytes(debug.toPath()), StandardCharsets.UTF_8);
        assertTrue(log.startsWith("SMHistorics dfil 1\n"));
        assertTrue(log.contains(" 7E A0 1F 02 21 05 93 "));
    }

    @Test
    public void rejectedPasswordIsNotReportedAsAccepted() throws Exception {
        TestMeter meter = TestMeter.onUsb();
        meter.passwordResult = 1;
        run(meter, protocol());
        // The rejection must be reported with "X ", and the acceptance text with the check mark
        // must never be written.
        assertTrue(texts.contains("X " + context.getString(R.string.error_pass)));
        assertFalse(texts.contains("\u2713 " + context.getString(R.string.Pass)));
        assertTrue(messages.contains(31));
    }

    @Test
    public void noDataReplyMovesThePointerToTheNextRecord() throws Exception {
        TestMeter meter = TestMeter.onUsb();
        meter.getReplies.add(text("12345678"));
        meter.getReplies.add(text("XYZ2019ABC"));
        meter.getReplies.add(getReply(40));
        byte[] totals = getReply(40);
        totals[20] = 5;
        meter.getReplies.add(totals);
        byte[] curve = records(1);
        byte[] first = block(curve, 0, 48, 22, 0);
        // The first block holds one record and 0x12 at byte 18; after the noData frame, a 16-byte
        // request carrying 0x13, one more, at byte 11 must go out.
        first[18] = 0x12;
        first[19] = (byte) 0xFF;
        meter.getReplies.add(first);
        byte[] noData = TestMeter.frame(40);
        // The noData reply differs from getReply frames: it has 0x97 at byte 6 and nothing set at
        // 12.
        noData[6] = (byte) 0x97;
        meter.getReplies.add(noData);
        meter.getReplies.add(block(curve, 48, 96, 22, 1));
        MeterProtocol protocol = protocol();
        // With closings off, the curve is the last data this run asks for.
        MeterProtocol.closingsEnabled = false;
        run(meter, protocol);
        assertTrue(meter.received.stream().anyMatch(f -> f.length == 16 && f[11] == 0x13 && f[12] == 0));
    }

    @Test
    public void framesAreReadWhereTheirRecordsStart() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        MeterDownloader downloader = new MeterDownloader(handler, protocol(),
                new UsbConnection(context, c.b.a.b_2.b(context)), context);

        // records spanning frames after an SNRM reply that moved the payload two bytes on
        downloader.frameOffset = 2;
        byte[] block = getReply(60);
        block[23] = (byte) 0x81;
        block[25] = 0x02;
        // With frameOffset 2 the record start is read at 25 instead of 23, so the 0x02 from byte
        // 25 must lead pendingData on both the curve path and the event path.
        downloader.processDataBlock(block, true, true);
        assertEquals(0x02, downloader.pendingData[0]);
        // pendingData is cleared so that the event path's result is not mixed with the curve's.
        downloader.pendingData = new byte[0];
        downloader.storeEventBuffer(block, true, true);
        assertEquals(0x02, downloader.pendingData[0]);

        // nothing can be sent: the last reply is not taken again as the meter's clock
        downloader.frameOffset = 0;
        downloader.outputFile = FileLogger.createFile(context, "report");
        downloader.response = getReply(40);
        date(downloader.response, 18, 12, 16, 9, 30);
        downloader.readClock();
        assertTrue(MeterProtocol.aborted);
        // A length of 0 shows that no clock line was written from the leftover response.
        assertEquals(0, downloader.outputFile.length());
    }
}
