package app.connectivity;

/**
 * Plain mutable counters with no volatile fields and no locking.
 */
public final class StallStats {
  public int backoffLevel;

  public int round;

  public long pausedUntilMs;
}
