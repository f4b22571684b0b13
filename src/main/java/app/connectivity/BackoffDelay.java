package app.connectivity;

/** A health-check escalation step: pause the checks for this many seconds. */
public final class BackoffDelay {
    public final long seconds;

    public BackoffDelay(long seconds) {
        this.seconds = seconds;
    }
}
