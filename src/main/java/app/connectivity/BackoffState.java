/*
 * Mutable backoff record: the delay starts at the fixed initial delay, attempt starts at 1, and
 * armed stays false until it is set.
 */
package app.connectivity;

public final class BackoffState {
  public final long initialDelaySec;
  public long delaySec;
  public int attempt;
  public boolean armed;

  public BackoffState(long initialDelaySec) {
    this.initialDelaySec = initialDelaySec;
    this.delaySec = initialDelaySec;
    this.attempt = 1;
  }
}
