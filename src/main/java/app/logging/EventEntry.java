/*
 * Immutable record of one pending event: its code, an optional key, and the first and last times
 * it was seen.
 */
package app.logging;

import com.melrizo.optlog.EventCode;

import kotlin.jvm.internal.Intrinsics;

public final class EventEntry {

    public final EventCode event;

    public final long firstSeenMs;

    public final String key;

    public final long lastSeenMs;

    public EventEntry(EventCode event, String key, long firstSeenMs, long lastSeenMs) {
        // Fails fast on a null event; key is not checked and may be null.
        Intrinsics.checkNotNullParameter(event, "event");
        this.event = event;
        this.key = key;
        this.firstSeenMs = firstSeenMs;
        this.lastSeenMs = lastSeenMs;
    }
}
