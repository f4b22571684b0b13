package app.connectivity;

/** Identity-only markers. */
public final class Sentinel {
  /**
   * No equals override, so the markers are told apart only by reference.
   */
  public static final Sentinel first = new Sentinel();

  public static final Sentinel second = new Sentinel();
}
