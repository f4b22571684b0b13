package app.logging;

public final class ThrottleState {

    public boolean active;

    public int count;

    public int errors;

    public long firstSeenMs;

    public long idleMs;

    public long lastEndMs;

    public long lastSeenMs;

    public long lastStartMs;

    public long maxTsMs;

    public long minTsMs;

    public long peakMs;

    public long sumMs;

    public long totalMs;

    /**
     * 21600000 ms = 6 h.
     */
    public final long windowMs = 21600000;

    /**
     * Min and max start at the extremes so the first timestamp sets both; -1 means no start or end
     * yet.
     */
    public ThrottleState() {
        this.minTsMs = Long.MAX_VALUE;
        this.maxTsMs = Long.MIN_VALUE;
        this.lastStartMs = -1L;
        this.lastEndMs = -1L;
    }
}
