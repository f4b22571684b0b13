package app.connectivity;

public final class Heartbeat extends model.Variant {
  /**
   * Both share kind 12 and have no equals, so compare them by reference.
   */
  public static final Heartbeat start = new Heartbeat(12);

  public static final Heartbeat stop = new Heartbeat(12);

  public Heartbeat(int kind) {
    super(kind);
  }
}
