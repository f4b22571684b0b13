package app.logging;

import com.melrizo.optlog.EventCode;

import kotlin.jvm.internal.Intrinsics;

public final class EventEntry {

    public final EventCode event;

    public final long firstSeenMs;

    public final String key;

    public final long lastSeenMs;

    /**
     * event must be non-null; key may be null, and both times are stored as given.
     */
    public EventEntry(EventCode eventCode, String str, long j10, long j11) {
        Intrinsics.checkNotNullParameter(eventCode, "event");
        this.event = eventCode;
        this.key = str;
        this.firstSeenMs = j10;
        this.lastSeenMs = j11;
    }
}
