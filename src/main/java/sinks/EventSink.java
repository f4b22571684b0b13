package sinks;

import com.melrizo.optlog.EventCode;

/** Receives a deadline event that stayed open past its deadline. */
public interface EventSink {
    void report(EventCode event, String key, long overdueMs);
}
