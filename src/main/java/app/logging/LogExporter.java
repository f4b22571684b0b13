/*
 * Bundles log files into a zip under dir/export. exportLogs names the archive by app tag and UTC
 * time, then calls writeArchive. writeArchive first adds the archived segments, then the current
 * segment, into a ".part" file, renames it to the final name, and then prunes old exports.
 * runWithTimeout runs an export on a single background thread and waits at most 60 seconds.
 * pendingZip holds the target file only while exportLogs is running.
 */
package app.logging;

import app.connectivity.NamedThreadFactory;

import app.core.ActionHandler;

import com.melrizo.optlog.OptLogger;

import java.util.TimeZone;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Result;

import kotlin.jvm.internal.Intrinsics;

public final class LogExporter {

    public final String appTag;

    public final File dir;

    public final ExecutorService executor;

    public final OptLogger log;

    /**
     * Holds the target zip while an export is in progress and is null otherwise; exportLogs clears
     * it in a finally block.
     */
    public final AtomicReference pendingZip;

    /** Number of newest export zips kept by pruneOldExports. */
    public static final int KEPT_EXPORTS = 3;

    public LogExporter(OptLogger log, File dir, String appTag) {
        this.log = log;
        this.dir = dir;
        this.appTag = appTag;
        this.pendingZip = new AtomicReference(null);
        // A single worker thread, so exports submitted through runWithTimeout run one after
        // another.
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    }

    /**
     * Returns how many entries were written. Non-files, salt.bin and any file whose name was
     * already seen in this same call are skipped. For example, [a.log, other/a.log, salt.bin] adds
     * 1. Each entry uses only the file's base name, so directory structure is not kept.
     */
    public static int addFilesToZip(ZipOutputStream zipOutputStream, List list) throws IOException {
        HashSet hashSet = new HashSet();
        int added = 0;
        for (File file : (List<File>) list) {
            // Each name goes in once; the salt file is never exported.
            if (file.isFile() && hashSet.add(file.getName()) && !Intrinsics.areEqual(file.getName(), "salt.bin")) {
                zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    // Copies with a 16 KiB buffer; if the copy throws, the input stream is closed
                    // with that error attached and the error propagates, which aborts the whole
                    // zip.
                    kotlin.io.ByteStreamsKt.copyTo(fileInputStream, zipOutputStream, 16384);
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        kotlin.io.CloseableKt.closeFinally(fileInputStream, th);
                    }
                }
                // Closes the input stream on success before the entry is closed and counted.
                kotlin.io.CloseableKt.closeFinally(fileInputStream, null);
                zipOutputStream.closeEntry();
                added++;
            }
        }
        return added;
    }

    /**
     * Returns the published zip, or null if there is no directory, the export folder cannot be
     * created, nothing was added, or writing failed.
     */
    public final File exportLogs() {
        File dir = this.dir;

        if (dir == null) {
            return null;
        }

        File exportDir = new File(dir, "export");
        if (!exportDir.isDirectory() && !exportDir.mkdirs()) {
            return null;
        }

        List list = log.segments.archivedFiles();

        long now = System.currentTimeMillis();

        SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

        // Formatting in UTC makes the timestamp independent of the device's time zone, and
        // Locale.US keeps the digits ASCII.
        stampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String stamp = stampFormat.format(new Date(now));

        Intrinsics.checkNotNullExpressionValue(stamp, "format(...)");

        File zipFile = new File(exportDir, "optlog-" + appTag + "-" + stamp + ".zip");

        // The archive is built under this temporary name so the final name appears only once the
        // zip is complete.
        File part = new File(exportDir, zipFile.getName() + ".part");

        AtomicReference pendingZip = this.pendingZip;

        pendingZip.set(zipFile);

        try {
            return writeArchive(exportDir, list, zipFile, part);
        } finally {
            // Cleared even if writeArchive throws.
            pendingZip.set(null);
        }
    }

    /**
     * Blocks the caller for up to 60,000 ms and returns whatever the handler returns. An exception
     * from the export or the handler arrives wrapped in ExecutionException.
     */
    public final Object runWithTimeout(ActionHandler handler) throws InterruptedException, ExecutionException, TimeoutException {
        Future future;
        // A failed export reaches the handler as null.
        future = this.executor.submit(() -> handler.invoke(exportLogs()));

        try {
            return future.get(60000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Cancels with interruption so the worker thread is not left running the timed-out
            // export, then rethrows the timeout.
            future.cancel(true);

            throw e;
        }
    }

    /**
     * Makes two passes. The first deletes .zip and .part files whose last change is more than 24
     * hours old. The second lists the folder again and keeps only the KEPT_EXPORTS newest zips;
     * for example, five zips leave the three newest.
     */
    public final void pruneOldExports(File exportDir) {
        long now = System.currentTimeMillis();
        long cutoff = now - 86400000L;

        // Archives and leftover parts older than a day go first.
        File[] entries = exportDir.listFiles();

        int i = 0;
        if (entries != null) {
            int iLength = entries.length;
            while (i < iLength) {
                File zf = entries[i];
                if (zf.isFile()) {
                    String nm = zf.getName();
                    Intrinsics.checkNotNullExpressionValue(nm, "getName(...)");
                    // Files ending in neither ".zip" nor ".part" are left alone.
                    if (!nm.endsWith(".zip")) {
                        String partNm = zf.getName();
                        Intrinsics.checkNotNullExpressionValue(partNm, "getName(...)");
                        if (!partNm.endsWith(".part")) {
                            i++;
                            continue;
                        }
                    }
                    if (zf.lastModified() < cutoff) {
                        zf.delete();
                    }
                }
                i++;
            }
        }

        // The folder is listed again so that files deleted in the first pass are not counted among
        // the survivors.
        File[] survivors = exportDir.listFiles();

        if (survivors != null) {
            ArrayList arrayList = new ArrayList();
            int j = 0;
            int length = survivors.length;
            while (j < length) {
                Object element = survivors[j];
                File zfSurv = (File) element;
                if (zfSurv.isFile()) {
                    String nm2 = zfSurv.getName();
                    Intrinsics.checkNotNullExpressionValue(nm2, "getName(...)");
                    if (nm2.endsWith(".zip")) {
                        arrayList.add(element);
                    }
                }
                j++;
            }

            // Newest first; whatever is left past the kept ones is deleted.
            List sorted = kotlin.collections.CollectionsKt.sortedWith((Iterable) arrayList, new RecordComparator(1));

            if (sorted != null) {
                Iterable stale = kotlin.collections.CollectionsKt.drop(sorted, KEPT_EXPORTS);

                if (stale != null) {
                    Iterator iterator = stale.iterator();
                    while (iterator.hasNext()) {
                        File next = (File) iterator.next();
                        next.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns finalZip on success and null otherwise. Any Throwable, including IOException or a
     * failed rename, is caught and turned into a failure value instead of being thrown.
     */
    public final File writeArchive(File exportDir, List segments, File finalZip, File partZip) {
        Object archive = finalZip;

        try {
            // The stream goes to partZip, so a half-written archive never carries the final name.
            ZipOutputStream outStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(partZip), 8192));
            int rolledAdded;
            int currentAdded;
            try {
                rolledAdded = addFilesToZip(outStream, segments);
                // The current segment is added after the archived files, in a separate call with
                // its own set of seen names.
                File currentSegment = log.findCurrentSegment();
                currentAdded = addFilesToZip(outStream, currentSegment != null ? java.util.Collections.singletonList(currentSegment) : java.util.Collections.emptyList());
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    kotlin.io.CloseableKt.closeFinally(outStream, th);
                }
            }
            kotlin.io.CloseableKt.closeFinally(outStream, null);
            // An empty archive is discarded and null is returned, and no pruning takes place.
            if (rolledAdded + currentAdded == 0) {
                partZip.delete();
                return null;
            }
            // Any file already at the final name is removed first so that the rename has a free
            // target.
            if (finalZip.exists()) {
                finalZip.delete();
            }
            // A failed rename throws into the catch below, which leads to the part file being
            // deleted and null being returned.
            if (!partZip.renameTo(finalZip)) {
                throw new IllegalStateException("could not publish " + finalZip.getName());
            }
            // Old exports are pruned only after a new one has been published.
            pruneOldExports(exportDir);
        } catch (Throwable th) {
            archive = kotlin.ResultKt.createFailure(th);
        }

        // On failure the half-written part file is removed.
        Object result = null;
        if (!(archive instanceof Result.Failure)) {
            result = archive;
        } else {
            partZip.delete();
        }
        return (File) result;
    }
}
