package app.logging;

import com.melrizo.optlog.EventCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects per-event suppression counts and drains them as summaries.
 */
public final class SuppressionTracker {
    public final int maxEntries;
    public final long windowMs;
    public final long flushIntervalMs;
    public final Object lock;
    public final HashMap<EventCode, SuppressionCounter> counters;

    public SuppressionTracker(int maxEntries, long windowMs, long flushIntervalMs) {
        this.maxEntries = maxEntries;
        this.windowMs = windowMs;
        this.flushIntervalMs = flushIntervalMs;
        this.lock = new Object();
        this.counters = new HashMap<>();
    }

    /**
     * Drain all pending suppressions and return summary records.
     * Counters with pending suppressions are reset.
     *
     * @return List of [SuppressedSummary] records representing suppressed events
     */
    public final ArrayList<SuppressedSummary> drain() {
        // Counters are zeroed in place, not removed, so the map never shrinks through drain.
        synchronized (this.lock) {
            ArrayList<SuppressedSummary> result = new ArrayList<>();
            // HashMap order is unspecified, so summaries come back in no stable order.
            for (Map.Entry<EventCode, SuppressionCounter> entry : this.counters.entrySet()) {
                EventCode event = entry.getKey();
                SuppressionCounter counter = entry.getValue();
                // Counters with no suppressions since the last drain yield nothing. An empty map
                // gives an empty list.
                if (counter.count > 0) {
                    result.add(new SuppressedSummary(event, counter.count, counter.firstMs, counter.lastMs));
                    counter.count = 0;
                    counter.firstMs = 0L;
                    counter.lastMs = 0L;
                }
            }
            return result;
        }
    }
}
