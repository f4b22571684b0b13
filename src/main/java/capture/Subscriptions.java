package capture;

public final class Subscriptions {
    /** Returned when the result was already there and the callback has run. */
    public static final Subscription EMPTY = new Subscription() {
    };

    private Subscriptions() {
    }
}
