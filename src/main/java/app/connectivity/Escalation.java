package app.connectivity;

/** Identity-only markers. */
public final class Escalation {
  /**
   * No equals override, so the markers are told apart only by reference.
   */
  public static final Escalation RESTART = new Escalation();

  public static final Escalation REPROVISION = new Escalation();
}
