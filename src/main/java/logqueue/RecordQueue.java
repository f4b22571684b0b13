package logqueue;

import app.logging.LogRecord;

import java.util.ArrayDeque;

/**
 * Bounded queue between the loggers and the optlog writer thread. offer() stores a copy,
 * because callers reuse their thread-local record; recycle() returns a drained copy.
 */
public final class RecordQueue {
    public final Object lock = new Object();
    public final ArrayDeque<LogRecord> records = new ArrayDeque<>();
    private final ArrayDeque<LogRecord> free = new ArrayDeque<>();
    public final int capacity;

    public RecordQueue(int capacity) {
        this.capacity = capacity;
    }

    /** Returns false when the queue is full. */
    public boolean offer(LogRecord record) {
        synchronized (lock) {
            if (records.size() >= capacity) {
                return false;
            }
            LogRecord copy = free.isEmpty() ? new LogRecord() : free.removeFirst();
            copy.copyFrom(record);
            records.addLast(copy);
            return true;
        }
    }

    public void recycle(LogRecord record) {
        record.reset();
        synchronized (lock) {
            free.addLast(record);
        }
    }

    public boolean isEmpty() {
        synchronized (lock) {
            return records.isEmpty();
        }
    }
}
