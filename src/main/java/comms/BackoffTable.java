package comms;

/**
 * Pauses of the secure link's health check once its restart rounds are spent, by stall level
 * (the last one holds for every later level).
 */
public final class BackoffTable {
    public static final long[] delaysSeconds = {60L, 300L, 900L, 3600L};
}
