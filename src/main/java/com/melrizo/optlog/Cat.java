package com.melrizo.optlog;

/** Event category; X marks deadline events (EventLogger.recordDeadlineEvent). */
public enum Cat {
    NONE, X
}
