package model;

/** Base of the UI watchdog's decisions (Heartbeat, MarkStallStart, Track, Reboot). */
public abstract class Variant {
    public final int kind;

    protected Variant(int kind) {
        this.kind = kind;
    }
}
