package app.logging;


import com.melrizo.optlog.EventCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;


import sinks.EventSink;

/**
 * Pending event entries keyed by code and key under one lock; the sink is called outside it.
 */
public final class EventBuckets {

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
     * Code, "#", then key, e.g. code "A1" with key "wifi" gives "A1#wifi".
     */
    public static String bucketKey(EventCode eventCode, String str) {
        return eventCode.code + "#" + str;
    }

    /**
     * Takes every entry first seen at or before j10 and reports it with j10 minus its last-seen
     * time.
     */
    public final void flushOlderThan(long j10) {
        ArrayList list;
        LinkedHashMap linkedHashMap = this.buckets;
        synchronized (this.lock) {
            Iterable collection = linkedHashMap.values();
            list = new ArrayList();
            for (Object eventEntry : collection) {
                if (((EventEntry) eventEntry).firstSeenMs <= j10) {
                    list.add(eventEntry);
                }
            }
            // Removal recomputes the key, so it only hits entries stored under bucketKey(event,
            // key).
            for (EventEntry eventEntry : (ArrayList<EventEntry>) list) {
                linkedHashMap.remove(EventBuckets.bucketKey(eventEntry.event, eventEntry.key));
            }
        }
        // Reported after the lock is released, so a slow sink cannot block writers.
        for (EventEntry eventEntry : (ArrayList<EventEntry>) list) {
            this.sink.report(eventEntry.event, eventEntry.key, j10 - eventEntry.lastSeenMs);
        }
        list.size();
    }

    /**
     * Empty map gives Long.MAX_VALUE; otherwise the smallest value derived from firstSeenMs minus
     * j10.
     */
    public final long minRemainingMs(long j10) {
        long j102;
        LinkedHashMap linkedHashMap = this.buckets;
        synchronized (this.lock) {
            Iterator iterator3 = linkedHashMap.values().iterator();
            Long version;
            if (!iterator3.hasNext()) {
                version = null;
            } else {
                version = Math.max(((EventEntry) iterator3.next()).firstSeenMs - j10, 0L);
                while (iterator3.hasNext()) {
                    Long longValue = Math.max(((EventEntry) iterator3.next()).firstSeenMs - j10, 0L);
                    if (version.compareTo(longValue) > 0) {
                        version = longValue;
                    }
                }
            }
            j102 = version != null ? version.longValue() : Long.MAX_VALUE;
        }
        return j102;
    }
}
