package comms;

import java.util.concurrent.ThreadLocalRandom;

/** The jitter of the config poller (kind 2): a random fraction of the poll interval. */
public final class BackoffPolicy {
    public final int kind;

    public BackoffPolicy(int kind) {
        this.kind = kind;
    }

    /** A fraction in [0, 1). */
    public Double nextFraction() {
        return ThreadLocalRandom.current().nextDouble();
    }
}
