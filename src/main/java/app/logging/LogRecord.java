package app.logging;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;

/**
 * Structured log record — stateful, reusable, with inline storage.
 *
 * Design:
 * - Inline storage: keys/values arrays allocated per-instance, no side pools
 * - Reusable: reset() before reuse
 *
 * Inline storage parallel arrays:
 * - keys: String attribute keys
 * - values: String values (null if numeric)
 * - longValues: long numeric values
 * - longFlags: true if longValues[i] is valid, false if values[i] is valid
 */
public final class LogRecord {

    /** Event code */
    public EventCode event;

    /** Severity level of this log record. */
    public Level level = Level.NOTICE;

    /** Timestamp from SystemClock.elapsedRealtime() */
    public long timestampMs;

    /** Number of attributes currently set */
    public int size;

    /** Inline storage: attribute keys */
    public final String[] keys = new String[20];

    /** Inline storage: String values (null for numeric attributes) */
    public final String[] values = new String[20];

    /** Inline storage: numeric values (valid when longFlags[i] == true) */
    public final long[] longValues = new long[20];

    /** Inline storage: flags indicating which storage array contains valid data */
    public final boolean[] longFlags = new boolean[20];

    /**
     * Add a String attribute.
     * No-op if capacity is reached.
     */
    public final void putString(String k, String v) {
        // Attributes beyond the 20th are dropped silently. A duplicate key is appended, never
        // replaced.
        if (size >= 20) return;
        keys[size] = k;
        values[size] = v;
        longFlags[size] = false;
        size++;
    }

    /**
     * Add a numeric attribute.
     * No-op if capacity is reached.
     */
    public final void putLong(long v, String k) {
        // Argument order is value, then key.
        if (size >= 20) return;
        keys[size] = k;
        longValues[size] = v;
        longFlags[size] = true;
        size++;
    }

    /**
     * Reset record for pool reuse.
     * Clears all strings to allow GC, but keeps numeric values.
     */
    public final void reset() {
        event = null;
        level = Level.NOTICE;
        timestampMs = 0;
        // Clear strings to allow GC (longValues need no clearing - size controls validity)
        for (int i = 0; i < size; i++) {
            keys[i] = null;
            values[i] = null;
            longFlags[i] = false;
        }
        size = 0;
    }

    /**
     * Copy all fields from another record.
     */
    public final void copyFrom(LogRecord other) {
        this.event = other.event;
        this.level = other.level;
        this.timestampMs = other.timestampMs;
        // Only the first size slots are copied. Any higher slots keep old data, hidden by size.
        this.size = other.size;
        for (int i = 0; i < size; i++) {
            this.keys[i] = other.keys[i];
            this.values[i] = other.values[i];
            this.longValues[i] = other.longValues[i];
            this.longFlags[i] = other.longFlags[i];
        }
    }

}
