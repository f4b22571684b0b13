/*
 * Moves log records from a shared RecordQueue into a growing byte buffer and hands that buffer to
 * a SegmentWriter. drainQueue takes records one at a time under the queue's lock and formats each
 * as one ASCII line. It appends the line to byteBuf and calls writeBuffer once bufferLen reaches
 * config.bufferBytes. flushBlocking drains inline when threadAlive is false; otherwise it raises
 * flushRequested and waits on waitLock for the flag to clear.
 */
package app.logging;

import android.os.SystemClock;


import com.melrizo.optlog.Level;

import logqueue.RecordQueue;

import sink.LogSink;

import java.io.OutputStream;
import java.util.Arrays;

import kotlin.Result;
import kotlin.ResultKt;

/** Drains queued records into a byte buffer and writes them to the current segment. */
public final class LogDrainer {
    public final LogConfig config;
    public final RecordQueue queue;
    public final SegmentWriter writer;
    public final EventBuckets logger;
    public final LogSink sink;
    public final StringBuilder lineBuf;
    public byte[] byteBuf;
    public int bufferLen;
    public long lastFlushElapsed;
    /**
     * Timestamp of the last drained record, handed to LineFormat.format along with the next
     * record.
     */
    public long lastTimeMs;
    public long lastRunElapsed;
    /**
     * ERROR-level records drained since the last writeBuffer; they are added to the writer's error
     * total only when the write succeeds.
     */
    public int errorCount;
    public volatile boolean threadAlive;
    public volatile boolean flushRequested;
    public final Object waitLock;
    public final Object flushLock;

    public LogDrainer(LogConfig config, RecordQueue queue, SegmentWriter writer, EventBuckets logger, LogSink sink) {
        this.config = config;
        this.queue = queue;
        this.writer = writer;
        this.logger = logger;
        this.sink = sink;
        this.lineBuf = new StringBuilder(512);
        // The 1024 bytes beyond bufferBytes give slack for the line that crosses the threshold, so
        // that line forces growth only if it overshoots by more than the slack.
        this.byteBuf = new byte[config.bufferBytes + 1024];
        this.waitLock = new Object();
        this.flushLock = new Object();
    }

    public final boolean drainQueue() {
        boolean anyWritten = false;
        while (true) {
            RecordQueue q = queue;
            LogRecord logRecord;
            synchronized (q.lock) {
                java.util.ArrayDeque<LogRecord> records = q.records;
                logRecord = records.pollFirst();
            }
            if (logRecord == null) {
                return anyWritten;
            }
            lineBuf.setLength(0);
            // Formats with the previous record's timestamp, because lastTimeMs is updated only
            // after this call.
            LineFormat.format(lineBuf, logRecord, 'S', lastTimeMs);
            lineBuf.append('\n');
            lastTimeMs = logRecord.timestampMs;
            if (logRecord.level == Level.ERROR) {
                errorCount++;
            }
            StringBuilder sb = lineBuf;
            int needed = bufferLen + sb.length();
            // Grows to at least double: with a 5120-byte array, bufferLen 5000 and a 200-char
            // line, needed is 5200 and the new length is max(5200, 10240) = 10240.
            if (needed > byteBuf.length) {
                byte[] copyOf = Arrays.copyOf(byteBuf, Math.max(needed, byteBuf.length * 2));
                byteBuf = copyOf;
            }
            int len = sb.length();
            for (int i = 0; i < len; i++) {
                char ch = sb.charAt(i);
                // Each char becomes exactly one byte: ASCII passes through and anything at or
                // above 0x80 becomes 63, the '?' byte, so the char count sized above is exact.
                byteBuf[bufferLen++] = (ch < 0 || ch >= 0x80) ? (byte) 63 : (byte) ch;
            }
            // The record goes back to the queue only after its text has been copied into byteBuf.
            queue.recycle(logRecord);
            if (bufferLen >= config.bufferBytes) {
                writeBuffer();
            }
            anyWritten = true;
        }
    }

    public final void writeBuffer() {
        if (bufferLen == 0) return;
        byte[] bufCopy = byteBuf;
        int errorsCopy = errorCount;
        SegmentWriter w = writer;
        OutputStream out = w.output;
        if (out != null) {
            Object result;
            try {
                out.write(bufCopy, 0, bufferLen);
                w.bytesWritten += (long) bufferLen;
                w.errors += errorsCopy;
                result = Boolean.TRUE;
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            Throwable e = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
            if (e != null) {
                String simpleName = e.getClass().getSimpleName();
                w.reporter.report("write", simpleName);
                result = Boolean.FALSE;
            }
            Boolean bool = (Boolean) result;
        }
        // The flush and the resets below run even when output is null or the write failed, so
        // those buffered bytes and that error count are discarded either way.
        w.flush();
        bufferLen = 0;
        errorCount = 0;
        lastFlushElapsed = SystemClock.elapsedRealtime();
    }

    public final void wakeFlusher() {
        synchronized (flushLock) {
            flushLock.notifyAll();
        }
    }

    public static void flushBlocking(LogDrainer drainer) {
        // With no live drainer thread, the caller performs the drain and the write on its own
        // thread.
        if (!drainer.threadAlive) {
            drainer.drainQueue();
            drainer.writeBuffer();
            return;
        }
        synchronized (drainer.flushLock) {
            drainer.flushRequested = true;
            drainer.flushLock.notifyAll();
        }
        long deadline = System.currentTimeMillis() + 2000L;
        synchronized (drainer.waitLock) {
            // Waits in 50 ms slices until flushRequested is cleared or 2000 ms pass; an
            // interruption is swallowed and the loop keeps waiting.
            while (drainer.flushRequested && System.currentTimeMillis() < deadline) {
                try {
                    drainer.waitLock.wait(50L);
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
            }
        }
    }
}
