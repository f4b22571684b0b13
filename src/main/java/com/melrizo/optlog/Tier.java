package com.melrizo.optlog;

/** Logging tier: RAISED events pass only while EventLogger.minTier is RAISED. */
public enum Tier {
    DEFAULT, RAISED
}
