/*
 * Runs a firmware update from end to end: fetchManifest reads a JSON manifest over the shared
 * OkHttp client, downloadPackage stores the build's package in the package folder and checks its
 * length, verifySha256 checks its digest, and applyUpdate hands the file to UpdateEngine and
 * blocks until the engine reports back or 45 minutes pass. The apply phases ("applying", "staged",
 * "failed") are written to the adapter's SharedPreferences with a timestamp and then flushed.
 * Failures come back as Failed states from markFailed. compareVersions and isScratchOverlayMounted
 * are standalone helpers.
 */
package ota;

import android.content.SharedPreferences;
import android.os.UpdateEngine;

import callback.DoneListener;

import com.melrizo.androidutils.data.systemota.FirmwareBuild;
import com.melrizo.androidutils.data.systemota.FirmwareManifest;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import app.connectivity.MultiMapper;
import app.dispatch.MultiAdapter;
import app.mdm.OtaProgressListener;

import com.google.gson.Gson;

import app.logging.EventLogger;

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

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Firmware updates: fetch the manifest, download the OTA package, verify its SHA-256 and apply
 * it through [UpdateEngine]. Phase changes are persisted to the adapter's preferences and
 * logged through [EventLogger].
 */
public final class OtaInstaller {

    /**
     * The name must start with "ota-", end with ".zip" and have at least one character in between,
     * so "ota-1.2.zip" matches but "ota-.zip" does not; the download sweep deletes only files that
     * match, so other files in the folder survive.
     */
    public static final Regex OTA_NAME_PATTERN = new Regex("^ota-.+\\.zip$");

    public final String manifestUrl;

    public final Gson parser;

    public final OkHttpClient client;

    /**
     * @param manifestUrl URL returning a [FirmwareManifest] JSON body.
     */
    public OtaInstaller(final String manifestUrl) {
        this.manifestUrl = manifestUrl;

        // One Gson instance is kept and reused for every manifest parse.
        this.parser = new Gson();

        // 30 s and 60 s client timeouts.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(30L, unit);
        builder.readTimeout(60L, unit);
        // fetchManifest and downloadPackage share this client, so both run under the same connect
        // and read limits.
        this.client = builder.build();
    }

    /** The OTA package folder: the system property ota.package_dir, /data/ota_package by default. */
    public static File packageDir() {
        return new File(System.getProperty("ota.package_dir", "/data/ota_package"));
    }

    /**
     * Blocks the calling thread through the whole apply and returns Staged or Failed. The steps
     * run in this order: commit the applying record, bind, applyPayload, wait on the latch,
     * unbind, then read the error code.
     */
    public static State applyUpdate(FirmwareBuild build, File pkg, String backup, MultiAdapter adapter) throws InterruptedException {
        // The slot suffix from before the apply is stored as slot_before in both the applying and
        // the staged record and is logged with staged; it defaults to "" when the property is
        // unset.
        String slotBefore = Utils.getSystemProperty("ro.boot.slot_suffix", "");
        String version = build.getVersion();
        String incremental = build.getVersion();
        ((SharedPreferences) adapter.delegate).edit().putString("phase", "applying").putLong("phase_ts", System.currentTimeMillis()).putString("target_version", version).putString("target_incremental", incremental).putString("slot_before", slotBefore).commit();
        // The applying record is written with commit, which is synchronous, and then flushed, so
        // it is on disk before the engine is started.
        MultiAdapter.flush();

        // The latch and the one-element arrays go to the session's listeners, which give them a
        // writable slot that this method reads after the wait; errorCode keeps -1 until something
        // writes it.
        final CountDownLatch completion = new CountDownLatch(1);
        final int[] errorCode = new int[] { -1 };
        final int[] lastStatus = new int[] { Integer.MIN_VALUE };
        // Per-apply fresh session — see [ApplySession]. The engine forwards its callbacks to
        // [session.callback], which reaches the listeners holding the latch.
        final ApplySession session = new ApplySession(new OtaProgressListener(1, completion, lastStatus), new DoneListener(errorCode, completion));
        String payloadUrl = "file://" + pkg.getAbsolutePath();
        long offset = build.getPayloadOffset();
        long size = build.getPayloadSize();
        String[] headers = build.getPayloadHeaders().toArray(new String[0]);
        try {
            UpdateEngine engine = new UpdateEngine();
            // The callback is bound before applyPayload, so callbacks that fire once the payload
            // starts already have a receiver; the engine is stored on the session so that both
            // unbind paths can find it.
            engine.bind(session.callback);
            session.engine = engine;
            // The payload URL is logged only as its HMAC, while the size is logged in plain.
            EventLogger.logPairsWithLong(Tag.MDM, EventCode.OTA_PHASE, "to", "applying", "url", EventLogger.computeHmac("url", payloadUrl), "size", size);
            engine.applyPayload(payloadUrl, offset, size, headers);
            // Reached only when bind and applyPayload both return normally; any Throwable instead
            // records its simple class name as the session error.
            session.error = null;
        } catch (Throwable e) {
            session.error = e.getClass().getSimpleName();
            EventLogger.logThreePairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "apply", "cause", e.getClass().getSimpleName());
        }

        String binderError = session.error;
        boolean boundOk = binderError == null;
        if (!boundOk) {
            // For example, a thrown SecurityException gives "binder_error:SecurityException"; an
            // anonymous exception class has a blank simple name, so the reason is just
            // "binder_error". Binder failures are marked as not retryable.
            String reason = binderError != null && !StringsKt.isBlank(binderError) ? "binder_error:" + binderError : "binder_error";
            try {
                UpdateEngine curEngine = session.engine;
                if (curEngine != null) {
                    curEngine.unbind();
                }
            } catch (Throwable e) {
                // Unbind failures are ignored.
            }

            session.engine = null;
            return markFailed(adapter, reason, false);
        }

        // If UpdateEngine is killed or wedged, we must time out and transition to Failed.
        boolean completed = completion.await(45L, TimeUnit.MINUTES);
        // Unbind on both success and timeout.
        try {
            // The engine is unbound before the wait result is checked, so the binding is released
            // whether the latch opened or the wait timed out.
            UpdateEngine curEngine = session.engine;
            if (curEngine != null) {
                curEngine.unbind();
            }
        } catch (Throwable e) {
            // Unbind failures are ignored.
        }

        session.engine = null;
        if (!completed) {
            // A timeout is the one retryable result here, giving Failed("apply_timeout", true).
            return markFailed(adapter, "apply_timeout", true);
        }
        int code = errorCode[0];
        // Only a positive code fails, as a non-retryable "apply_error:N", so 20 gives
        // "apply_error:20"; a code of 0 or below, including the initial -1, goes on to the staged
        // record.
        if (code > 0) {
            return markFailed(adapter, "apply_error:" + code, false);
        }

        // The staged record rewrites the target and slot fields and removes any fail_reason left
        // by an earlier failure.
        String target = build.getVersion();
        String stagedIncremental = build.getVersion();
        ((SharedPreferences) adapter.delegate).edit().putString("phase", "staged").putLong("phase_ts", System.currentTimeMillis()).putString("target_version", target).putString("target_incremental", stagedIncremental).putString("slot_before", slotBefore).remove("fail_reason").commit();
        MultiAdapter.flush();
        EventLogger.logFourPairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "staged", "ver", build.getVersion(), "was", backup, "slot", slotBefore);
        return new Staged(build.getVersion());
    }

    /**
     * Reads the file through SHA-256 in 64 KiB chunks, so memory use stays the same whatever the
     * package size. Any exception, such as a missing file, a read error or an unknown algorithm,
     * is logged with its class name and returns false.
     */
    public static boolean verifySha256(File file, String expectedSha) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream input = new FileInputStream(file);
            try {
                byte[] buf = new byte[65536];
                while (true) {
                    int read = input.read(buf);
                    if (read < 0) {
                        break;
                    }
                    digest.update(buf, 0, read);
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(input, th);
                throw th;
            }
            // On the error path closeFinally closes the stream and rethrows the original
            // exception, attaching any close error to it as suppressed.
            CloseableKt.closeFinally(input, null);

            byte[] digestBytes = digest.digest();
            // The digest bytes are joined with an empty separator, prefix and postfix and no limit
            // (-1), each byte converted by MultiMapper; the comparison that follows ignores letter
            // case.
            String digestString = ArraysKt.joinToString(digestBytes, "", "", "", -1, "...", new MultiMapper(6));
            boolean matches = digestString.equalsIgnoreCase(expectedSha);
            if (!matches) {
                // A mismatch is logged as sha_mismatch, which is distinct from the cause entry
                // that the exception path writes.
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
        // Mode "rw" creates dst when it is missing and keeps any existing bytes, so the branch
        // below decides between appending and truncating.
        RandomAccessFile out = new RandomAccessFile(dst, "rw");
        try {
            if (append) {
                // Appending starts at the current end, so a 400-byte partial file receives the
                // rest of the data from offset 400.
                out.seek(out.length());
            } else {
                // Truncating first stops an older, longer file from leaving stale bytes after the
                // new content.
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
                CloseableKt.closeFinally(src, th);
                throw th;
            }
            CloseableKt.closeFinally(src, null);
        } catch (Throwable th) {
            CloseableKt.closeFinally(out, th);
            throw th;
        }
        CloseableKt.closeFinally(out, null);
    }

    /**
     * Returns the package file only when its length equals the build's size, and null otherwise;
     * every failure is logged and returns null rather than throwing.
     */
    public final File downloadPackage(FirmwareBuild build) {
        File pkgDir = packageDir();
        if (!pkgDir.exists()) {
            pkgDir.mkdirs();
        }

        File file = new File(pkgDir, "ota-" + build.getVersion() + ".zip");
        // The version becomes part of the file name, so this canonical check rejects a version
        // that would place the file outside the folder, such as one containing "../", before
        // anything is deleted or downloaded.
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
                    // Only regular files that match the pattern and are not the target are
                    // removed; a file's bytes count toward freed only when its delete succeeds.
                    if (f.isFile() && !f.getName().equals(keep) && OTA_NAME_PATTERN.matches(f.getName())) {
                        long s = f.length();
                        if (f.delete()) {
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
        // A leftover larger than the build's size cannot be a prefix of it, so it is deleted and
        // fetched again from zero; for example, with a size of 1000 and 1200 bytes on disk, the
        // file is deleted and existingBytes becomes 0.
        if (leftover.exists() && leftover.length() > cap) {
            leftover.delete();
        }
        if (freed > 0L) {
            EventLogger.logStringAndLong(Tag.RES, EventCode.DISK_EVICT, "what", "ota_pkg", "freedB", freed);
        }

        // The size is measured after that deletion; a file whose length exactly matches is
        // returned with no network call and no check of its contents.
        long existingBytes = file.exists() ? file.length() : 0L;
        if (existingBytes == build.getSizeBytes()) {
            return file;
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(build.getUrl());
        // For example, 400 bytes already on disk give the header "Range: bytes=400-".
        if (existingBytes > 0L) {
            // Resume the partial download.
            requestBuilder.addHeader("Range", "bytes=" + existingBytes + "-");
        }

        try {
            Request request = requestBuilder.build();
            Response response = this.client.newCall(request).execute();
            File result;
            try {
                ResponseBody body = response.body();
                // A missing body returns null without a log entry.
                if (body == null) {
                    result = null;
                } else if (!response.isSuccessful()) {
                    EventLogger.logPairsWithLong(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "download", "code", response.code());
                    result = null;
                } else {
                    // 206 means the server honoured the Range request, so append.
                    boolean append = response.code() == 206 && existingBytes > 0L;
                    copyToFile(file, body.byteStream(), append);

                    try {
                        // setReadable(true, false) grants read access to all users, not only the
                        // owner; a failure here is logged, but the download still counts.
                        file.setReadable(true, false);
                    } catch (Throwable e) {
                        EventLogger.logThreePairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "mark_readable", "cause", e.getClass().getSimpleName());
                    }

                    result = file;
                    // On a length mismatch the file stays on disk, so a later call that finds it
                    // smaller than the build's size resumes from its length.
                    if (file.length() != build.getSizeBytes()) {
                        EventLogger.logThreePairsTail(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "download", "reason", "size_mismatch", "gotB", file.length());
                        result = null;
                    }
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            CloseableKt.closeFinally(response, null);
            return result;
        } catch (Throwable e) {
            // Any exception, including an I/O error during the copy, is logged with its class name
            // and returns null.
            EventLogger.logThreePairsPlain(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "download", "cause", e.getClass().getSimpleName());
            return null;
        }
    }

    private static boolean isDirectChild(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before the parent is compared; an
            // IOException counts as not a child.
            return dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the parsed manifest or null. A non-2xx status or a missing or empty body is logged
     * with the status code, while network and JSON parse errors are logged with their class name.
     */
    public final FirmwareManifest fetchManifest() {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(this.manifestUrl);
            Request request = requestBuilder.build();
            Response response = this.client.newCall(request).execute();

            FirmwareManifest manifest;
            try {
                ResponseBody body = response.body();
                String json;
                if (body != null) {
                    // string() reads the whole body into memory.
                    json = body.string();
                } else {
                    json = null;
                }

                if (!response.isSuccessful() || json == null || json.length() == 0) {
                    EventLogger.logPairsWithLong(Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "manifest", "code", response.code());
                    manifest = null;
                } else {
                    manifest = this.parser.fromJson(json, FirmwareManifest.class);
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            CloseableKt.closeFinally(response, null);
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
        // Examples: "1.10" vs "1.9" gives 1 because 10 > 9; "1.2" vs "1.2.0" gives 0 because a
        // missing part counts as 0; a part such as "2b", or one outside the int range, parses as
        // 0.
        List parts1 = StringsKt.split(v1, new String[]{"."}, false, 0);
        List parts2 = StringsKt.split(v2, new String[]{"."}, false, 0);

        // The loop runs to the length of the longer list and returns at the first part that
        // differs.
        for (int i = 0; i < parts1.size() || i < parts2.size(); ++i) {
            String n1 = (String) CollectionsKt.getOrNull(parts1, i);
            int num1 = 0;
            if (n1 != null) {
                Integer i1 = StringsKt.toIntOrNull(n1);
                if (i1 != null) {
                    num1 = i1;
                }
            }

            String n2 = (String) CollectionsKt.getOrNull(parts2, i);
            int num2 = 0;
            if (n2 != null) {
                Integer i2 = StringsKt.toIntOrNull(n2);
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

    /**
     * Writes the failed phase, its timestamp and the reason with apply(), which queues the write
     * asynchronously, then flushes; target_version and the other fields from the applying record
     * are left in place.
     */
    public static Failed markFailed(
        MultiAdapter adapter,
        String reason,
        boolean retryable
    ) {
        ((SharedPreferences) adapter.delegate).edit().putString("phase", "failed").putLong("phase_ts", System.currentTimeMillis()).putString("fail_reason", reason).apply();
        MultiAdapter.flush();
        return new Failed(reason, retryable);
    }

    /**
     * Returns true when some /proc/mounts line is an overlay mount that mentions
     * /mnt/scratch/overlay; an unreadable file counts as no mounts and returns false.
     */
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
            String mount = (String) line;
            // The path may appear anywhere in the line, whether as the mount point or inside the
            // options.
            if (mount.startsWith("overlay ") && mount.contains("/mnt/scratch/overlay")) {
                return true;
            }
        }
        return false;
    }
}
