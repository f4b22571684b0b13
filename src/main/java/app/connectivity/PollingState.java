package app.connectivity;

public final class PollingState {
    public final long intervalMs;
    public boolean enabled;
    public int retryCount;
    public int failureCount;
    public boolean dirty;
    public long lastUpdateTime;

    /**
     * intervalMs is fixed at 300000 ms (5 minutes). Polling starts enabled, and all counters start
     * at zero.
     */
    public PollingState() {
        this.intervalMs = 300000L;
        this.enabled = true;
    }
}
