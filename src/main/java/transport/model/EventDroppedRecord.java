/*
 * Immutable record of when an event was dropped and the reason, taking the timestamp as a raw long
 * value.
 */
package transport.model;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped$Reason;

public final class EventDroppedRecord {
    public final long timestamp;
    public final LogEventDropped$Reason reason;

    public EventDroppedRecord(long timestamp, LogEventDropped$Reason reason) {
        this.timestamp = timestamp;
        this.reason = reason;
    }
}
