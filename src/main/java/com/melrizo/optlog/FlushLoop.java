/*
 * Runs as the background loop of a LogDrainer, reading and writing the drainer's fields directly.
 * Each pass drains the queue, writes the buffer when it is full or has gone unflushed past
 * flushIdleMs, and answers a flush request once the queue is empty by writing and waking the
 * waiters on waitLock. It then rotates the segment when it is large enough and either too big or
 * too old, runs cleanup at least every 900000 ms, and sleeps on flushLock until the next deadline
 * when a drain returned false. The loop ends when threadAlive turns false.
 */
package com.melrizo.optlog;

import android.os.SystemClock;


import app.logging.LogConfig;
import app.logging.LogDrainer;
import app.logging.SegmentWriter;

public final class FlushLoop implements Runnable {
    public final LogDrainer target;

    public FlushLoop(LogDrainer logDrainer) {
        this.target = logDrainer;
    }

    @Override
    public final void run() {
        LogDrainer logDrainer = this.target;
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Throwable e) {
            // The thread keeps its priority.
        }
        while (logDrainer.threadAlive) {
            boolean drained = logDrainer.drainQueue();
            long now = SystemClock.elapsedRealtime();
            // A full buffer is written at once. A partly filled one is written only after
            // flushIdleMs has passed since the last flush.
            if (logDrainer.bufferLen >= logDrainer.config.bufferBytes) {
                logDrainer.writeBuffer();
            } else if (logDrainer.bufferLen > 0 && now - logDrainer.lastFlushElapsed >= logDrainer.config.flushIdleMs) {
                logDrainer.writeBuffer();
            }
            // Waiters are woken only after the queue is empty and the buffer written, so a flush
            // request covers everything queued before it.
            if (logDrainer.flushRequested && logDrainer.queue.isEmpty()) {
                logDrainer.writeBuffer();
                logDrainer.flushRequested = false;
                synchronized (logDrainer.waitLock) {
                    logDrainer.waitLock.notifyAll();
                }
            }
            SegmentWriter writer = logDrainer.writer;
            long written = writer.bytesWritten;
            LogConfig config = writer.config;
            // Rotation needs at least minSegmentBytes, plus either segmentBytes reached or the
            // segment older than maxSegmentAgeMs. The buffer is written first so that its bytes
            // land in the segment being closed.
            if (written >= config.minSegmentBytes && (written >= config.segmentBytes || SystemClock.elapsedRealtime() - writer.openedElapsedMs >= writer.config.maxSegmentAgeMs)) {
                logDrainer.writeBuffer();
                logDrainer.writer.rotate();
                logDrainer.sink.cleanUp();
                logDrainer.lastRunElapsed = now;
            } else if (now - logDrainer.lastRunElapsed >= 900000) {
                logDrainer.sink.cleanUp();
                logDrainer.lastRunElapsed = now;
            }
            logDrainer.logger.flushOlderThan(now);
            if (!drained) {
                // Sleeps until the earliest deadline, and for at least 1 ms. With buffered bytes
                // the first deadline is the time left until flushIdleMs after the last flush,
                // otherwise it is flushIdleMs. That value is then capped by the logger's
                // minRemainingMs and by flushIdleMs. For example, flushIdleMs 1000, a last flush
                // 600 ms ago and minRemainingMs 5000 give min(400, min(5000, 1000)) = 400 ms. An
                // overdue flush gives a negative value, which is raised to 1.
                long waitMs = Math.max(Math.min(logDrainer.bufferLen > 0 ? (logDrainer.lastFlushElapsed + logDrainer.config.flushIdleMs) - now : logDrainer.config.flushIdleMs, Math.min(logDrainer.logger.minRemainingMs(now), logDrainer.config.flushIdleMs)), 1L);
                // The condition is checked again under flushLock so that a flush request or a new
                // entry arriving after the drain does not wait out the full timeout.
                synchronized (logDrainer.flushLock) {
                    // Sleep only while running, no flush is pending and the queue is empty.
                    if (logDrainer.threadAlive && !logDrainer.flushRequested && logDrainer.queue.isEmpty()) {
                        try {
                            logDrainer.flushLock.wait(waitMs);
                        } catch (Throwable e) {
                            // An interrupted wait goes round the loop again.
                        }
                    }
                }
            }
        }
    }
}
