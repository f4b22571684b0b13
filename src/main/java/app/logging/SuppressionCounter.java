package app.logging;

/**
 * Per-event suppression counter.
 */
public final class SuppressionCounter {
    /**
     * drain() resets count, firstMs and lastMs but leaves this and createdMs.
     */
    public int index;

    public long createdMs;

    /** Number of times this event was suppressed */
    public int count;

    /** Timestamp of first suppression */
    public long firstMs;

    /** Timestamp of last suppression */
    public long lastMs;
}
