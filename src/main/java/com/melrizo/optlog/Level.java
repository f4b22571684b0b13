package com.melrizo.optlog;

/** Severity of an optlog record; ordinals 0..3 map to Logcat d, i, w, e. */
public enum Level {
    DEBUG(10, 'D'),
    NOTICE(20, 'N'),
    WARN(30, 'W'),
    ERROR(40, 'E');

    public final int severity;
    public final char letter;

    Level(int severity, char letter) {
        this.severity = severity;
        this.letter = letter;
    }
}
