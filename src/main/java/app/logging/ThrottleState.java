/*
 * Mutable holder for memory-sampling state within a 21,600,000 ms (6 hour) window. The constructor
 * seeds minAvail and maxAvail at the opposite extremes so the first sample replaces both. It also
 * sets lastRollPss and lastRollGfx to -1.
 */
package app.logging;

public final class ThrottleState {

    public boolean started;

    public int count;

    public int trimCount;

    public long windowStartMs;

    public long nativeHeap;

    public long lastRollGfx;

    public long pss;

    public long lastRollPss;

    public long maxAvail;

    public long minAvail;

    public long gfx;

    public long sumAvail;

    public long dalvik;

    public final long windowMs = 21600000;

    public ThrottleState() {
        // Long.MAX_VALUE as the starting minimum means any real reading is smaller and is taken.
        this.minAvail = Long.MAX_VALUE;
        this.maxAvail = Long.MIN_VALUE;
        // -1 marks that no previous roll value exists yet.
        this.lastRollPss = -1L;
        this.lastRollGfx = -1L;
    }
}
