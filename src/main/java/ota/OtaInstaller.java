package ota;

import P4.A_2;
import P4.D_2;
import P4.t_2;
import P4.u_2;
import P4.v_2;

import android.content.SharedPreferences;
import android.os.UpdateEngine;

import b4.i_2;
import b4.k_2;

import callback.DoneListener;

import com.melrizo.androidutils.data.systemota.FirmwareBuild;
import com.melrizo.androidutils.data.systemota.FirmwareManifest;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import app.dispatch.MultiAdapter;

import e2.u0_2;

import format.HexFormatter;

import http.RequestBuilder;

import json.JsonParser;

import app.logging.EventLogger;

import progress.CompletionListener;

import state.State;

import util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.collections.EmptyList;
import kotlin.text.Regex;

import v4.l_2;
import v4.m_2;

/**
 * Firmware updates: fetch the manifest, download the OTA package, verify its SHA-256 and apply
 * it through [UpdateEngine]. Phase changes are persisted to the adapter's preferences and
 * logged through [EventLogger].
 */
public final class OtaInstaller {

    /**
     * Matches "ota-1.2.zip" but not "ota-.zip", because .+ needs at least one character.
     */
    public static final Regex OTA_NAME_PATTERN = new Regex("^ota-.+\\.zip$");

    public final String manifestUrl;

    public final JsonParser parser;

    public final u_2 client;

    /**
     * @param manifestUrl URL returning a [FirmwareManifest] JSON body.
     */
    public OtaInstaller(final String manifestUrl) {
        this.manifestUrl = manifestUrl;

        JsonParser jsonParser = new JsonParser();
        this.parser = jsonParser;

        // 30 s and 60 s client timeouts.
        t_2 builder = new t_2();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.v = Q4.b_2.b("timeout", 30L, unit);
        builder.a(60L, unit);
        this.client = new u_2(builder);
    }

    public static State applyUpdate(FirmwareBuild build, File pkg, String backup, MultiAdapter adapter) throws InterruptedException {
        // Read before applying, so both the staged and the failed records keep the slot that was
        // booted at apply time.
        String slotBefore = Utils.getSystemProperty("ro.boot.slot_suffix", "");
        String version = build.getVersion();
        String incremental = build.getVersion();
        ((SharedPreferences) adapter.prefs).edit().putString("phase", "applying").putLong("phase_ts", System.currentTimeMillis()).putString("target_version", version).putString("target_incremental", incremental).putString("slot_before", slotBefore).commit();
        // commit() plus flush puts "applying" on disk before the engine starts, so it survives an
        // apply that never returns.
        MultiAdapter.flush();

        final CountDownLatch completion = new CountDownLatch(1);
        // Stays -1 until the done listener stores the engine's code.
        final int[] errorCode = new int[] { -1 };
        // MIN_VALUE marks that no status update has arrived yet.
        final int[] lastStatus = new int[] { Integer.MIN_VALUE };
        // Per-apply fresh session — see [ApplySession]. The engine forwards its callbacks to
        // [session.callback], which reaches the listeners holding the latch.
        final ApplySession session = new ApplySession(new CompletionListener(1, completion, lastStatus), new DoneListener(13, errorCode, completion));
        String payloadUrl = "file://" + pkg.getAbsolutePath();
        long offset = build.getPayloadOffset();
        long size = build.getPayloadSize();
        String[] array = build.getPayloadHeaders().toArray(new String[0]);
        try {
            UpdateEngine engine = new UpdateEngine();
            // Bound before applyPayload so no engine callback is missed. The engine is stored only
            // after bind returns.
            engine.bind(session.callback);
            session.engine = engine;
            EventLogger.logPairsWithLong(Tag.MDM, EventCode.OTA_PHASE, "to", "applying", "url", EventLogger.computeHmac("url", payloadUrl), "size", size);
            engine.applyPayload(payloadUrl, offset, size, array);
            session.error = null;
        } catch (Throwable e) {
            session.error = e.getClass().getSimpleName();
            EventLogger.logThreePairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "apply", "cause", e.getClass().getSimpleName());
        }

        String binderError = session.error;
        boolean boundOk = binderError == null;
        if (!boundOk) {
            // For example, a RemoteException gives "binder_error:RemoteException".
            String reason = binderError != null && !v4.e_2.a0(binderError) ? "binder_error:" + binderError : "binder_error";
            try {
                UpdateEngine curEngine = session.engine;
                if (curEngine != null) {
                    curEngine.unbind();
                }
            } catch (Throwable e) {
                // Unbind failures are ignored.
            }

            session.engine = null;
            // Binder failures are persisted as non-retryable.
            return markFailed(adapter, reason, false);
        }

        // If UpdateEngine is killed or wedged, we must time out and transition to Failed.
        boolean completed = completion.await(45L, TimeUnit.MINUTES);
        // Unbind on both success and timeout.
        try {
            UpdateEngine curEngine = session.engine;
            if (curEngine != null) {
                curEngine.unbind();
            }
        } catch (Throwable e) {
            // Unbind failures are ignored.
        }

        session.engine = null;
        if (!completed) {
            return markFailed(adapter, "apply_timeout", true);
        }
        // Read only after the latch opened. Only a positive code is turned into a failure here.
        int code = errorCode[0];
        if (code > 0) {
            // For example, code 7 gives "apply_error:7".
            return markFailed(adapter, "apply_error:" + code, false);
        }

        String target = build.getVersion();
        String incremental2 = build.getVersion();
        adapter.getClass();
        ((SharedPreferences) adapter.prefs).edit().putString("phase", "staged").putLong("phase_ts", System.currentTimeMillis()).putString("target_version", target).putString("target_incremental", incremental2).putString("slot_before", slotBefore).remove("fail_reason").commit();
        MultiAdapter.flush();
        EventLogger.logFourPairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "staged", "ver", build.getVersion(), "was", backup, "slot", slotBefore);
        return new Staged(build.getVersion());
    }

    /**
     * Never throws. A missing file, a read error or a mismatch all return false and are logged.
     */
    public static boolean verifySha256(File file, String expectedSha) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream input = new FileInputStream(file);
            try {
                // Reads 64 KiB at a time, so memory use does not grow with package size.
                byte[] buf = new byte[65536];
                while (true) {
                    int read = input.read(buf);
                    if (read < 0) {
                        break;
                    }
                    digest.update(buf, 0, read);
                }
            } catch (Throwable th) {
                u0_2.h(input, th);
                throw th;
            }
            u0_2.h(input, null);

            byte[] digestBytes = digest.digest();
            String digestString = i_2.Y(digestBytes, "", null, null, new HexFormatter(28), 30);
            boolean matches = m_2.O(digestString, expectedSha);
            if (!matches) {
                EventLogger.logThreePairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "verify", "reason", "sha_mismatch");
            }
            return matches;
        } catch (Throwable e) {
            EventLogger.logThreePairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "verify", "cause", e.getClass().getSimpleName());
            return false;
        }
    }

    // 64kB stream-copy. Closes both the source stream and the destination file.
    public static void copyToFile(File dst, InputStream src, boolean append) throws IOException {
        RandomAccessFile out = new RandomAccessFile(dst, "rw");
        try {
            if (append) {
                // Appends after the existing bytes, matching a resumed Range response.
                out.seek(out.length());
            } else {
                // Truncates first, so rewriting a 10 MB file with 4 MB does not leave 6 MB of old
                // tail.
                out.setLength(0L);
            }

            byte[] buf = new byte[65536];
            try {
                while (true) {
                    int n = src.read(buf);
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                }
            } catch (Throwable th) {
                u0_2.h(src, th);
                throw th;
            }
            u0_2.h(src, null);
        } catch (Throwable th) {
            u0_2.h(out, th);
            throw th;
        }
        u0_2.h(out, null);
    }

    public final File downloadPackage(FirmwareBuild build) {
        File pkgDir = new File("/data/ota_package");
        if (!pkgDir.exists()) {
            pkgDir.mkdirs();
        }

        File file = new File(pkgDir, "ota-" + build.getVersion() + ".zip");
        // The version comes from the manifest. A version such as "../x" would resolve outside
        // pkgDir and is rejected.
        if (!isDirectChild(pkgDir, file)) {
            EventLogger.logThreePairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "download", "reason", "bad_version");
            return null;
        }
        String keep = file.getName();
        long cap = build.getSizeBytes();

        // Wipe other ota-*.zip in pkgDir. A failed sweep keeps the bytes freed so far.
        long freed = 0L;
        try {
            File[] all = pkgDir.listFiles();
            if (all != null) {
                for (int i = 0; i < all.length; ++i) {
                    File f = all[i];
                    // The target's own file is kept so a partial download can resume. Only files
                    // matching OTA_NAME_PATTERN are removed.
                    if (f.isFile() && !p4.e_2.a(f.getName(), keep) && OTA_NAME_PATTERN.a(f.getName())) {
                        long s = f.length();
                        if (f.delete()) {
                            // Counts only files actually deleted.
                            freed += s;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Stop sweeping on the first failure.
        }

        // Drop a leftover package that is larger than the target.
        File leftover = new File(pkgDir, keep);
        // A file longer than the target size cannot be a prefix of it, so it is dropped and the
        // download restarts from zero.
        if (leftover.exists() && leftover.length() > cap) {
            leftover.delete();
        }
        if (freed > 0L) {
            EventLogger.logStringAndLong(Tag.RES, EventCode.DISK_EVICT, "what", "ota_pkg", "freedB", freed);
        }

        long existingBytes = file.exists() ? file.length() : 0L;
        // Returns a complete-sized file without any network call. Its hash is not checked here.
        if (existingBytes == build.getSizeBytes()) {
            return file;
        }

        RequestBuilder requestBuilder = new RequestBuilder(3);
        requestBuilder.url(build.getUrl());
        if (existingBytes > 0L) {
            // Resume the partial download.
            requestBuilder.addHeader("Range", "bytes=" + existingBytes + "-");
        }

        try {
            v_2 request = requestBuilder.build();
            A_2 response = new T4.i_2(this.client, request, false).e();
            File result;
            try {
                D_2 body = response.g;
                // A missing body returns null without a log entry.
                if (body == null) {
                    result = null;
                } else if (!response.g()) {
                    EventLogger.logPairsWithLong(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "download", "code", response.d);
                    result = null;
                } else {
                    // 206 means the server honoured the Range request, so append.
                    boolean append = response.d == 206 && existingBytes > 0L;
                    copyToFile(file, body.k().Y(), append);

                    try {
                        // Readable by all users. A failure is logged but does not fail the
                        // download.
                        file.setReadable(true, false);
                    } catch (Throwable e) {
                        EventLogger.logThreePairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "mark_readable", "cause", e.getClass().getSimpleName());
                    }

                    result = file;
                    // The final length must equal the manifest size. A short file stays for the
                    // next resume, and a longer one is removed on the next call.
                    if (file.length() != build.getSizeBytes()) {
                        EventLogger.logThreePairsTail(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "download", "reason", "size_mismatch", "gotB", file.length());
                        result = null;
                    }
                }
            } catch (Throwable th) {
                u0_2.h(response, th);
                throw th;
            }
            u0_2.h(response, null);
            return result;
        } catch (Throwable e) {
            // Network, copy and parse errors all end here as null.
            EventLogger.logThreePairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "download", "cause", e.getClass().getSimpleName());
            return null;
        }
    }

    private static boolean isDirectChild(File dir, File file) {
        try {
            // True only when the canonical parent is dir itself, so nested paths and ".." escapes
            // fail. An IOException also counts as outside.
            return dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    public final FirmwareManifest fetchManifest() {
        try {
            RequestBuilder requestBuilder = new RequestBuilder(3);
            requestBuilder.url(this.manifestUrl);
            v_2 request = requestBuilder.build();
            A_2 response = new T4.i_2(this.client, request, false).e();

            FirmwareManifest manifest;
            try {
                D_2 body = response.g;
                String json;
                if (body != null) {
                    json = body.q();
                } else {
                    json = null;
                }

                // A non-success status or an empty body returns null and logs the HTTP code. Parse
                // errors fall through to the outer catch.
                if (!response.g() || json == null || json.length() == 0) {
                    EventLogger.logPairsWithLong(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "manifest", "code", response.d);
                    manifest = null;
                } else {
                    manifest = (FirmwareManifest) this.parser.fromJson(FirmwareManifest.class, json);
                }
            } catch (Throwable th) {
                u0_2.h(response, th);
                throw th;
            }
            u0_2.h(response, null);
            return manifest;
        } catch (Throwable e) {
            EventLogger.logThreePairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "manifest", "cause", e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Numeric compare of dot-separated version strings. Missing or non-numeric parts count as 0.
     * Returns -1, 0 or 1.
     */
    public static int compareVersions(final String v1, final String v2) {
        List parts1 = v4.e_2.i0(v1, new String[]{"."});
        List parts2 = v4.e_2.i0(v2, new String[]{"."});

        // Runs to the longer list. For example, "1.2" vs "1.2.0" gives 0 and "1.10" vs "1.9" gives
        // 1.
        for (int i = 0; i < parts1.size() || i < parts2.size(); ++i) {
            String n1 = (String) k_2.U(i, parts1);
            int num1 = 0;
            if (n1 != null) {
                Integer i1 = l_2.L(n1);
                if (i1 != null) {
                    num1 = i1;
                }
            }

            String n2 = (String) k_2.U(i, parts2);
            int num2 = 0;
            if (n2 != null) {
                Integer i2 = l_2.L(n2);
                if (i2 != null) {
                    num2 = i2;
                }
            }

            if (num1 < num2) {
                return -1;
            }
            if (num1 > num2) {
                return 1;
            }
        }

        return 0;
    }

    public static Failed markFailed(
        MultiAdapter adapter,
        String reason,
        boolean retryable
    ) {
        ((SharedPreferences) adapter.prefs).edit().putString("phase", "failed").putLong("phase_ts", System.currentTimeMillis()).putString("fail_reason", reason).apply();
        MultiAdapter.flush();
        return new Failed(reason, retryable);
    }

    public static boolean isScratchOverlayMounted() {
        Collection mounts;
        try {
            mounts = Utils.readLines(new File("/proc/mounts"));
        } catch (Throwable e) {
            // Unreadable mounts count as none.
            mounts = EmptyList.INSTANCE;
        }

        if (mounts.isEmpty()) {
            return false;
        }
        for (Object line : mounts) {
            String it = (String) line;
            // A line must pass both the "overlay " check and the "/mnt/scratch/overlay" check.
            if (m_2.S(it, "overlay ", false) && v4.e_2.T(it, "/mnt/scratch/overlay", false)) {
                return true;
            }
        }
        return false;
    }
}
