/*
 * Tests the optlog path: EventLogger writes through its sink, an OptLogger, into segment files
 * that are read back as ASCII text. An export content provider, gated on the DUMP permission,
 * streams a zip of the live segment and any rolled gzipped segments. The tests also cover burst
 * suppression of a repeated event code with a count summary, and the eight-hex-character keyed
 * pseudonyms from computeHmac and mask. Each test logs through the static EventLogger, so the sink
 * and its files are shared state that helpers inspect directly.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.melrizo.androidutils.App;
import com.melrizo.androidutils.receiver.OptLogExportProvider;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.FileSinkWriterAction;
import com.melrizo.optlog.OptLogger;
import com.melrizo.optlog.Tag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptLogTest {
    private static final Uri EXPORT = Uri.parse("content://com.melrizo.androidutils.optlog/export");

    private static OptLogger logger() {
        // The cast assumes the application has installed an OptLogger as the static sink.
        return (OptLogger) EventLogger.sink;
    }

    private static String currentLog() throws Exception {
        return new String(Files.readAllBytes(logger().findCurrentSegment().toPath()), StandardCharsets.US_ASCII);
    }

    /**
     * Collects each zip entry's text by name; entries ending in ".gz" are gunzipped first, so
     * rolled segments come back as plain log text.
     */
    private static Map<String, String> unzip(InputStream in) throws Exception {
        Map<String, String> out = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                // The GZIPInputStream is never closed, which keeps the enclosing zip stream open
                // for the next entry.
                InputStream entry = e.getName().endsWith(".gz") ? new GZIPInputStream(zip) : zip;
                entry.transferTo(b);
                out.put(e.getName(), b.toString(StandardCharsets.US_ASCII));
            }
        }
        return out;
    }

    @Test
    public void eventLoggerCallsAreWrittenToTheRing() throws Exception {
        // The value "reboot now" must appear as "reboot_now", so the space is written as an
        // underscore. The log must also hold a BOOT line with fmt=1.
        EventLogger.logTwoPairs(Tag.MDM, EventCode.MDM_CMD, "ev", "cmd_test", "what", "reboot now");
        String log = currentLog();
        assertTrue(log, log.contains(EventCode.BOOT.code + " S fmt=1"));
        assertTrue(log, log.contains(EventCode.MDM_CMD.code + " S ev=cmd_test what=reboot_now"));
    }

    @Test
    public void providerExportsAZipOfTheRingToACallerWithDump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The provider checks the caller for DUMP; without this grant the next test shows openFile
        // throwing SecurityException.
        shadowOf(app).grantPermissions("android.permission.DUMP");
        EventLogger.logSimple(Tag.RING, EventCode.LOG_STATE, "ev", "before_export");
        OptLogExportProvider provider = Robolectric.setupContentProvider(OptLogExportProvider.class);
        ParcelFileDescriptor pfd = provider.openFile(EXPORT, "r");
        Map<String, String> files = unzip(new ParcelFileDescriptor.AutoCloseInputStream(pfd));
        // The live segment is exported under the name "cur.log".
        assertTrue(files.get("cur.log"), files.get("cur.log").contains("ev=before_export"));
    }

    @Test
    public void providerRefusesACallerWithoutDump() {
        OptLogExportProvider provider = Robolectric.setupContentProvider(OptLogExportProvider.class);
        assertThrows(SecurityException.class, () -> provider.openFile(EXPORT, "r"));
    }

    @Test
    public void aRolledSegmentIsGzippedAndExportedBesideTheLiveOne() throws Exception {
        EventLogger.logSimple(Tag.RING, EventCode.LOG_STATE, "ev", "old_segment");
        // Flushing before rotate makes sure "old_segment" is in the segment being rolled, which
        // must then be exported gzipped as "0001.log.gz".
        LogDrainer.flushBlocking(logger().getWriter());
        logger().segments.rotate();
        EventLogger.logSimple(Tag.RING, EventCode.LOG_STATE, "ev", "new_segment");
        File zip = ((App) RuntimeEnvironment.getApplication()).getOptLogExport().exportLogs();
        assertNotNull(zip);
        Map<String, String> files = unzip(Files.newInputStream(zip.toPath()));
        assertTrue(files.toString(), files.get("0001.log.gz").contains("ev=old_segment"));
        assertTrue(files.toString(), files.get("cur.log").contains("ev=new_segment"));
    }

    @Test
    public void repeatsOfOneEventPastTheBurstAreSuppressedAndSummarised() throws Exception {
        // Fifteen events with one code: flap0 to flap9 are kept and the last five are dropped.
        // Running cleanUp writes the summary "ev=net.state n=5" for the five dropped events.
        for (int i = 0; i < 15; i++) {
            EventLogger.logSimple(Tag.NET, EventCode.NET_STATE, "ev", "flap" + i);
        }
        new FileSinkWriterAction(logger()).cleanUp();
        String log = currentLog();
        assertTrue(log, log.contains("ev=flap9"));
        assertTrue(log, !log.contains("ev=flap10"));
        assertTrue(log, log.contains("ev=net.state n=5"));
    }

    @Test
    public void pseudonymsAreStableEightHexCharsPerKeyAndValue() {
        // The pseudonym must be eight lowercase hex characters and equal mask's result for the
        // same pair. Both key and value feed it, so moving the split point ("ssido", "ffice")
        // gives a different result.
        String a = EventLogger.computeHmac("ssid", "office");
        assertTrue(a, a.matches("[0-9a-f]{8}"));
        assertEquals(a, EventLogger.mask("ssid", "office"));
        assertNotEquals(a, EventLogger.computeHmac("ssid", "home"));
        assertNotEquals(a, EventLogger.computeHmac("ssido", "ffice"));
    }
}
