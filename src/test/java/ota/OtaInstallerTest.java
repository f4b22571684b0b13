/*
 * Goes through each OTA step: fetch the manifest, choose the build for the device, download with
 * resume, check the SHA-256, and hand the file to the update engine. A MockWebServer serves the
 * manifest and the package. setUp fills a fixed 10,000-byte package and works out its hash. It
 * points the package folder at a temporary directory through a system property. The resulting
 * phases and fail reasons are read from the MultiAdapter's preferences.
 */
package ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.dispatch.MultiAdapter;

import com.melrizo.androidutils.data.systemota.FirmwareBuild;
import com.melrizo.androidutils.data.systemota.FirmwareManifest;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shadows.ShadowUpdateEngine;
import state.State;
import util.Utils;

/** The OTA steps of WorkerCallable case 2, against a local server and the UpdateEngine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtaInstallerTest {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * Filled in setUp. The manifest's size, payloadSize and FILE_SIZE header all take their value
     * from its length.
     */
    private final byte[] pkg = new byte[10_000];
    private String sha;
    private File dir;
    private MultiAdapter phases;

    @Before
    public void setUp() throws Exception {
        // i % 251 gives a repeating, non-zero byte pattern, so a range that was cut off or shifted
        // would not match the expected bytes.
        for (int i = 0; i < pkg.length; i++) pkg[i] = (byte) (i % 251);
        StringBuilder hex = new StringBuilder();
        // Turns the digest into lowercase hex with two digits for each byte, as the manifest's
        // sha256 field holds it.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(pkg)) hex.append(String.format("%02x", b));
        sha = hex.toString();
        dir = tmp.newFolder("ota_package");
        // Makes the installer download into the temporary folder. tearDown clears the property.
        System.setProperty("ota.package_dir", dir.getPath());
        phases = new MultiAdapter(RuntimeEnvironment.getApplication());
        // The package honours "Range: bytes=N-" with a 206, as the management server does.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The manifest lists one build for another hardware family and one for this
                // device's ro.product.device, so the choice has to go by hardware.
                if (request.getPath().endsWith("manifest.json")) {
                    return new MockResponse().setBody("{\"manifestVersion\":3,\"builds\":["
                            + build("other", "9.0") + "," + build(Utils.getSystemProperty("ro.product.device", ""), "2.0.1") + "]}");
                }
                // The body starts at byte N of "Range: bytes=N-" and is sent as a 206. A request
                // with no Range header turns into the text "null", which fails the match, so the
                // whole package is sent as a 200.
                Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(request.getHeader("Range")));
                int from = range.matches() ? Integer.parseInt(range.group(1)) : 0;
                return new MockResponse().setResponseCode(from > 0 ? 206 : 200)
                        .setBody(new Buffer().write(Arrays.copyOfRange(pkg, from, pkg.length)));
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        System.clearProperty("ota.package_dir");
        ShadowUpdateEngine.failCode = 0;
    }

    private String build(String hw, String version) {
        return "{\"hwFamily\":\"" + hw + "\",\"version\":\"" + version + "\",\"sha256\":\"" + sha + "\",\"sizeBytes\":" + pkg.length
                + ",\"url\":\"" + server.url("/android-ota/ota-" + version + ".zip") + "\",\"payloadOffset\":0,\"payloadSize\":" + pkg.length
                + ",\"payloadHeaders\":[\"FILE_SIZE=" + pkg.length + "\"]}";
    }

    private FirmwareBuild deviceBuild() {
        // Only the manifest fetch uses this base URL. The later downloads use the URL found in the
        // build entry.
        FirmwareManifest manifest = new OtaInstaller(server.url("/android-ota/manifest.json").toString()).fetchManifest();
        return manifest.buildFor(Utils.getSystemProperty("ro.product.device", ""));
    }

    private SharedPreferences prefs() {
        return (SharedPreferences) phases.delegate;
    }

    @Test
    public void manifestToStagedPackage() throws Exception {
        FirmwareBuild build = deviceBuild();
        File file = new OtaInstaller("unused").downloadPackage(build);
        assertArrayEquals(pkg, Files.readAllBytes(file.toPath()));
        // The package is named ota-<version>.zip inside the folder from the system property.
        assertEquals(new File(dir, "ota-2.0.1.zip"), file);
        assertTrue(OtaInstaller.verifySha256(file, build.getSha256()));

        State result = OtaInstaller.applyUpdate(build, file, "1.0", phases);

        assertEquals(new Staged("2.0.1"), result);
        assertEquals("staged", phases.getPhase());
        assertEquals("2.0.1", prefs().getString("target_version", ""));
        assertEquals("file://" + file.getAbsolutePath() + " 0 " + pkg.length, ShadowUpdateEngine.lastPayload);
    }

    @Test
    public void versionChoice() {
        assertEquals("2.0.1", deviceBuild().getVersion());
        // The test expects an entry with a size of 1, a payloadSize of 0 and no headers to be
        // invalid.
        assertFalse(new FirmwareBuild("robolectric", "2.0", sha, 1, "u", 0, 0, List.of()).isValid());
        // The test expects parts to be compared as numbers, so 10 is greater than 9. A missing
        // part counts as 0, and the test expects "1.2.x" to compare equal to "1.2".
        assertEquals(1, OtaInstaller.compareVersions("1.10", "1.9"));
        assertEquals(-1, OtaInstaller.compareVersions("2.0", "2.0.1"));
        assertEquals(0, OtaInstaller.compareVersions("1.2", "1.2.0"));
        assertEquals(0, OtaInstaller.compareVersions("1.2.x", "1.2"));
    }

    @Test
    public void hashCheck() throws Exception {
        File file = tmp.newFile("ota-2.0.1.zip");
        Files.write(file.toPath(), pkg);
        // The hex check ignores case. A single flipped bit or a missing file makes it fail.
        assertTrue(OtaInstaller.verifySha256(file, sha.toUpperCase()));
        pkg[0] ^= 1;
        Files.write(file.toPath(), pkg);
        assertFalse(OtaInstaller.verifySha256(file, sha));
        assertFalse(OtaInstaller.verifySha256(new File(dir, "missing.zip"), sha));
        // WorkerCallable case 2 then records the rejection for a retry.
        assertEquals(new Failed("sha_mismatch", true), OtaInstaller.markFailed(phases, "sha_mismatch", true));
        assertEquals("sha_mismatch", prefs().getString("fail_reason", null));
    }

    @Test
    public void interruptedDownloadResumes() throws Exception {
        // Leaves the first 4000 bytes on disk, as an interrupted download would. It also adds an
        // older ota-*.zip and a file with a different name.
        Files.write(new File(dir, "ota-2.0.1.zip").toPath(), Arrays.copyOf(pkg, 4000));
        File stale = new File(dir, "ota-1.0.zip");
        File other = new File(dir, "notes.txt");
        Files.write(stale.toPath(), new byte[10]);
        Files.write(other.toPath(), new byte[10]);
        FirmwareBuild build = deviceBuild();
        // Takes the manifest request out of the queue, so the next recorded request is the package
        // download.
        server.takeRequest();

        File file = new OtaInstaller("unused").downloadPackage(build);

        assertEquals("bytes=4000-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(pkg, Files.readAllBytes(file.toPath()));
        // The resumed download is expected to delete the older ota-*.zip and keep files whose
        // names do not match.
        assertFalse(stale.exists());
        assertTrue(other.exists());
        // Complete on disk: no second download.
        assertEquals(file, new OtaInstaller("unused").downloadPackage(build));
        // Two requests are expected: the manifest and one ranged download. The second
        // downloadPackage call finds the complete file and makes no request.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void engineFailureIsRecorded() throws Exception {
        File file = new File(dir, "ota-2.0.1.zip");
        Files.write(file.toPath(), pkg);
        // A non-zero failCode makes the update engine report that code. The test expects it in the
        // reason as apply_error:7, marked not retryable.
        ShadowUpdateEngine.failCode = 7;

        State result = OtaInstaller.applyUpdate(deviceBuild(), file, "1.0", phases);

        assertEquals(new Failed("apply_error:7", false), result);
        assertEquals("failed", phases.getPhase());
        assertEquals("apply_error:7", prefs().getString("fail_reason", null));
    }
}
