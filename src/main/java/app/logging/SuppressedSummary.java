package app.logging;

import com.melrizo.optlog.EventCode;

/**
 * Summary of suppressed events.
 *
 * @property event The event that was suppressed
 * @property count Number of times suppressed since last summary
 * @property firstMs Timestamp of first suppression
 * @property lastMs Timestamp of last suppression
 */
public final class SuppressedSummary {
    public final EventCode event;
    public final int count;
    public final long firstMs;
    public final long lastMs;

    public SuppressedSummary(EventCode event, int count, long firstMs, long lastMs) {
        this.event = event;
        this.count = count;
        this.firstMs = firstMs;
        this.lastMs = lastMs;
    }

    /**
     * Events are compared by reference, not with equals().
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SuppressedSummary)) {
            return false;
        }
        SuppressedSummary suppressedSummary = (SuppressedSummary) other;
        return this.event == suppressedSummary.event && this.count == suppressedSummary.count && this.firstMs == suppressedSummary.firstMs && this.lastMs == suppressedSummary.lastMs;
    }

    /**
     * The usual 31-multiplier combination; each long is folded by XOR of its high and low halves.
     * The event must be non-null here.
     */
    @Override
    public final int hashCode() {
        // For count 1 this is (event.hashCode() * 31 + 1) * 31 before the timestamps are added.
        int hash = ((this.event.hashCode() * 31) + this.count) * 31;
        long first = this.firstMs;
        int combined = (hash + ((int) (first ^ (first >>> 32)))) * 31;
        long last = this.lastMs;
        return combined + ((int) (last ^ (last >>> 32)));
    }

    @Override
    public final String toString() {
        return "Suppressed(event=" + this.event + ", count=" + this.count + ", firstMs=" + this.firstMs + ", lastMs=" + this.lastMs + ")";
    }
}
