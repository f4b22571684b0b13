package app.connectivity;

/**
 * Plain mutable counters with no volatile fields and no locking.
 */
public final class StallStats {
  public int stallCount;

  public int rebootCount;

  public long lastStallMs;
}
