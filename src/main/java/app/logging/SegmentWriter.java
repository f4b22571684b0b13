/*
 * Owns the live cur.log stream and turns it into numbered archive segments. rotate closes the
 * stream, renames cur.log into the archived directory and reopens an empty cur.log. It then
 * records a SegmentMeta in the shared RingState, gzips the segment, evicts old segments and saves
 * the state. The byte and error counters for cur.log are added to by LogDrainer and reset on each
 * successful rotation. Failures are reported to the ErrorReporter under a step name instead of
 * being thrown.
 */
package app.logging;

import android.os.SystemClock;

import report.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPOutputStream;

import kotlin.Result;
import kotlin.ResultKt;

public final class SegmentWriter {
  /**
   * Segment 7 formats as 0007.log.gz; the uncompressed name uses %04d.log.
   */
  private static final String FILE_FMT = "%04d.log.gz";
  public final LogConfig config;
  public final RingState state;
  public final ErrorReporter reporter;
  public final File archiveDir;

  public FileOutputStream output;
  /**
   * Bytes written to cur.log since the last successful rotation; evict counts them against
   * ringBytes.
   */
  public long bytesWritten;
  public int errors;
  public long openedElapsedMs;

  public SegmentWriter(LogConfig config, RingState state, ErrorReporter reporter) {
    this.config = config;
    this.state = state;
    this.reporter = reporter;
    this.archiveDir = new File(config.dir, "archived");
  }

  /** Archived segment files that still exist on disk, in comparator order. */
  public final ArrayList<File> archivedFiles() {
    // sortedWith returns a new list, so state.archived keeps its own order.
    List<SegmentMeta> sorted =
        kotlin.collections.CollectionsKt.sortedWith(state.archived, new RecordComparator(2));
    ArrayList<File> out = new ArrayList<>();
    for (SegmentMeta m : sorted) {
      File f = new File(archiveDir, String.format(FILE_FMT, m.number));
      // Entries with no .gz file are skipped, including segments whose compression failed.
      if (f.isFile()) out.add(f);
    }
    return out;
  }

  // ---- eviction (oldest-tiebreak-fewest-errors) ----

  public final void evict() {
    long now = System.currentTimeMillis();
    // A retentionDays of 7 puts the cutoff 604,800,000 ms before now.
    long cutoff = now - config.retentionDays * 24L * 60 * 60 * 1000;
    while (!state.archived.isEmpty()) {
      boolean overBytes = bytesWritten + sumBytes(state.archived) > config.ringBytes;
      // The live file counts as one segment: with segments 5 and five archived entries, 5 + 1 = 6
      // exceeds the limit and one entry is evicted.
      boolean overCount = state.archived.size() + 1 > config.segments;
      // Age is judged on the first list entry only.
      boolean overAge = ((SegmentMeta) kotlin.collections.CollectionsKt.first(state.archived)).createdMs < cutoff;
      if (!overBytes && !overCount && !overAge) break;

      Iterator<SegmentMeta> it = state.archived.iterator();
      if (!it.hasNext()) throw new NoSuchElementException();
      long oldest = it.next().createdMs;
      // The victim is the entry with the smallest createdMs, and among ties the fewest errors
      // wins. For example, two entries at createdMs 1000 with 4 and 2 errors pick the one with 2.
      while (it.hasNext()) {
        long createdMs = it.next().createdMs;
        if (oldest > createdMs) oldest = createdMs;
      }
      List<SegmentMeta> candidates = new ArrayList<>();
      for (SegmentMeta m : state.archived) {
        if (m.createdMs == oldest) candidates.add(m);
      }
      // First candidate with the fewest errors wins.
      SegmentMeta victim = null;
      for (SegmentMeta m : candidates) {
        if (victim == null || victim.errors > m.errors) victim = m;
      }
      if (victim == null) victim = (SegmentMeta) kotlin.collections.CollectionsKt.first(state.archived);
      File dir = SegmentWriter.this.archiveDir;
      Object result;
      try {
        int number = victim.number;
        // Both names are deleted because a failed gzip leaves the .log file in place; File.delete
        // returns false rather than throwing when a file is absent.
        new File(dir, String.format("%04d.log.gz", Arrays.copyOf(new Object[]{Integer.valueOf(number)}, 1))).delete();
        File file = new File(dir, String.format("%04d.log", Arrays.copyOf(new Object[]{Integer.valueOf(victim.number)}, 1)));
        result = file.delete();
      } catch (Throwable th) {
        result = ResultKt.createFailure(th);
      }
      Throwable e = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
      if (e != null) {
        String simpleName = e.getClass().getSimpleName();
        this.reporter.report("evict", simpleName);
      }
      // The entry is dropped even if deletion failed, so each pass shrinks the list and the loop
      // ends, at the latest, when the list is empty.
      state.archived.remove(victim);
    }
  }

  // ---- flush / rotate / gzip ----

  public final void flush() {
    Object result;
    try {
        FileOutputStream fileOutputStream = this.output;
        if (fileOutputStream != null) {
            fileOutputStream.flush();
            result = kotlin.Unit.INSTANCE;
        } else {
            result = null;
        }
    } catch (Throwable th) {
        result = ResultKt.createFailure(th);
    }
    Throwable e = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
    if (e != null) {
        String simpleName = e.getClass().getSimpleName();
        this.reporter.report("flush", simpleName);
    }
  }

  public final Integer rotate() {
    long sizeBytes;
    Object result;
    File dest;
    // nextSegment advances only after the rename succeeds, so a failed rotation reuses this number
    // next time.
    int segNum = state.nextSegment;
    try {
      // Pending bytes are flushed and the stream closed before the rename, so the archived file is
      // complete.
      flush();
      OutputStream out = output;
      if (out != null) out.close();
      output = null;

      File destDir = archiveDir;
      try {
        dest = new File(destDir, String.format("%04d.log", Arrays.copyOf(new Object[]{Integer.valueOf(segNum)}, 1)));
        if (new File(config.dir, "cur.log").renameTo(dest)) {
          state.nextSegment = segNum + 1;
          sizeBytes = dest.length();
          int errorsThisSegment = errors;
          bytesWritten = 0L;
          errors = 0;
          // Passing false truncates, so the new live file starts empty, matching the counters just
          // zeroed.
          output = new FileOutputStream(new File(config.dir, "cur.log"), false);
          openedElapsedMs = SystemClock.elapsedRealtime();

          // Finalize archived segment metadata after the live file has restarted.
          long createdMs = System.currentTimeMillis();
          ArrayList<SegmentMeta> list = state.archived;
          // Recorded first with the uncompressed size; it is replaced below with the gzip size if
          // compression succeeds.
          list.add(new SegmentMeta(segNum, errorsThisSegment, sizeBytes, createdMs));

          Long gzSize = compressSegment(dest, segNum);
          if (gzSize != null) {
            List<SegmentMeta> archived = state.archived;
            Iterator<SegmentMeta> iterator = archived.iterator();
            int idx = 0;
            while (true) {
              if (!iterator.hasNext()) {
                idx = -1;
                break;
              }
              if (iterator.next().number == segNum) {
                break;
              }
              idx++;
            }
            if (idx >= 0) {
              SegmentMeta old = archived.get(idx);
              // SegmentMeta is immutable, so the entry is replaced by a copy carrying the
              // compressed size, built in the constructor's number, errors, bytes, createdMs
              // order.
              archived.set(idx, new SegmentMeta(old.number, old.errors, gzSize.longValue(), old.createdMs));
            }
          }
          // Runs after the counter reset, so the new, empty cur.log adds nothing to the byte
          // total.
          evict();
          state.save();
          result = segNum;
        } else {
          throw new IllegalStateException("rename failed");
        }
      } catch (Throwable th) {
        result = ResultKt.createFailure(th);
      }
    } catch (Throwable th2) {
      result = ResultKt.createFailure(th2);
    }
    Throwable e = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
    Integer archivedNumber = null;
    if (e != null) {
      String simpleName = e.getClass().getSimpleName();
      this.reporter.report("rotate", simpleName);
      // If the failure left output null, cur.log is reopened in append mode so later writes keep
      // reaching the live file.
      if (output == null) {
        try {
          File file = new File(config.dir, "cur.log");
          output = new FileOutputStream(file, true);
        } catch (Throwable th3) {
          ResultKt.createFailure(th3);
        }
      }
    } else {
      archivedNumber = (Integer) result;
    }
    // Null when the rotation failed; otherwise the number of the segment just archived.
    return archivedNumber;
  }

  public final Long compressSegment(File path, int number) {
    Object result;
    try {
        File file = new File(this.archiveDir, String.format(FILE_FMT, Arrays.copyOf(new Object[]{Integer.valueOf(number)}, 1)));
        FileInputStream input = new FileInputStream(path);
        try {
            GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(file), 8192);
            try {
                kotlin.io.ByteStreamsKt.copyTo(input, gz, 8192);
            } catch (Throwable th) {
                kotlin.io.CloseableKt.closeFinally(gz, th);
                throw th;
            }
            kotlin.io.CloseableKt.closeFinally(gz, null);
        } catch (Throwable th) {
            kotlin.io.CloseableKt.closeFinally(input, th);
            throw th;
        }
        kotlin.io.CloseableKt.closeFinally(input, null);
        // The uncompressed source is removed only after the gzip stream has closed without error,
        // so a failure keeps the .log file.
        path.delete();
        result = Long.valueOf(file.length());
    } catch (Throwable th) {
        result = ResultKt.createFailure(th);
    }
    Long size = null;
    Throwable failure = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
    if (failure == null) {
        size = (Long) result;
    } else {
        String simpleName = failure.getClass().getSimpleName();
        // A half-written archive is not kept as a segment.
        new File(this.archiveDir, String.format(FILE_FMT, number)).delete();
        this.reporter.report("gzip", simpleName);
    }
    return size;
  }

  private static long sumBytes(List<SegmentMeta> segs) {
    long sum = 0;
    for (SegmentMeta s : segs) sum += s.bytes;
    return sum;
  }
}
