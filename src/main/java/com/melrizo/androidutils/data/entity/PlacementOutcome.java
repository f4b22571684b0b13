/*
 * String constants for placement outcomes on a class that cannot be built from outside;
 * placementCommandStatus maps MOVED, ALREADY_IN_REGION and NO_HANDSHAKE to 2 and every other value
 * to 4.
 */
package com.melrizo.androidutils.data.entity;

/**
 * Values of PlacementResult.outcome.
 */
public final class PlacementOutcome {

    private PlacementOutcome() {
    }

    public static final String MOVED = "moved";
    public static final String ALREADY_IN_REGION = "already_in_region";
    public static final String NO_HANDSHAKE = "no_handshake";
    public static final String INACTIVE = "inactive";
    public static final String BUSY = "busy";
    public static final String ERROR = "error";
    public static final PlacementOutcome INSTANCE = new PlacementOutcome();
}
