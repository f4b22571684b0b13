package com.melrizo.optlog;

/** Subsystem of a log call. */
public enum Tag {
    BOOT, CFG, MDM, NET, PERIPH, PROC, RES, RING
}
