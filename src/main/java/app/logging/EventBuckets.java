/*
 * Collects pending event entries, keyed by event code and key, in a LinkedHashMap guarded by lock.
 * flushOlderThan removes every entry whose firstSeenMs has been reached and hands each to the
 * EventSink. minRemainingMs tells a caller how long until the earliest entry becomes due. Both
 * methods read the map under the same lock, so a flush and a query never see it half-modified.
 */
package app.logging;


import com.melrizo.optlog.EventCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;


import sinks.EventSink;

public final class EventBuckets {

    /**
     * Keyed by bucketKey(event, key), with EventEntry values kept in insertion order.
     */
    public final LinkedHashMap buckets;

    public final Object lock;

    public final int maxEntries = 64;

    public final EventSink sink;

    public EventBuckets(EventSink sink) {
        this.sink = sink;
        this.lock = new Object();
        this.buckets = new LinkedHashMap();
    }

    /**
     * Joins the code and the key with '#', e.g. code 7 with key "wifi" gives "7#wifi"; a null key
     * is rendered as the text "null".
     */
    public static String bucketKey(EventCode eventCode, String key) {
        return eventCode.code + "#" + key;
    }

    /**
     * Takes every entry first seen at or before nowMs and reports it with nowMs minus its last-seen
     * time.
     */
    public final void flushOlderThan(long nowMs) {
        ArrayList list;
        LinkedHashMap linkedHashMap = this.buckets;
        // Entries are selected and removed while holding the lock, but the sink is called after it
        // is released, so a slow sink does not block other users of the map.
        synchronized (this.lock) {
            Iterable collection = linkedHashMap.values();
            list = new ArrayList();
            for (Object eventEntry : collection) {
                if (((EventEntry) eventEntry).firstSeenMs <= nowMs) {
                    list.add(eventEntry);
                }
            }
            for (EventEntry eventEntry : (ArrayList<EventEntry>) list) {
                // The key is rebuilt from the entry's own fields, so removal relies on each entry
                // having been stored under bucketKey(event, key).
                linkedHashMap.remove(EventBuckets.bucketKey(eventEntry.event, eventEntry.key));
            }
        }
        for (EventEntry eventEntry : (ArrayList<EventEntry>) list) {
            // Example: at nowMs 10,000 an entry last seen at 9,400 is reported with 600.
            this.sink.report(eventEntry.event, eventEntry.key, nowMs - eventEntry.lastSeenMs);
        }
    }

    /**
     * Empty map gives Long.MAX_VALUE; otherwise the smallest value derived from firstSeenMs minus
     * nowMs.
     */
    public final long minRemainingMs(long nowMs) {
        long remaining;
        LinkedHashMap linkedHashMap = this.buckets;
        synchronized (this.lock) {
            Iterator iterator = linkedHashMap.values().iterator();
            Long min;
            if (!iterator.hasNext()) {
                min = null;
            } else {
                // Differences are clamped at zero, so an entry already due yields 0. With nowMs
                // 8,000 and firstSeenMs values 5,000 and 12,000, the candidates are 0 and 4,000,
                // and 0 is returned.
                min = Math.max(((EventEntry) iterator.next()).firstSeenMs - nowMs, 0L);
                while (iterator.hasNext()) {
                    Long candidate = Math.max(((EventEntry) iterator.next()).firstSeenMs - nowMs, 0L);
                    if (min.compareTo(candidate) > 0) {
                        min = candidate;
                    }
                }
            }
            // Long.MAX_VALUE stands for "nothing pending", so a caller can treat it as an
            // unbounded wait.
            remaining = min != null ? min.longValue() : Long.MAX_VALUE;
        }
        return remaining;
    }
}
