package app.logging;

/** One archived segment as described by ring-state properties. */
public final class SegmentMeta {
    public final int number;
    public final long bytes;
    public final long createdMs;
    public final int errors;

    /**
     * Argument order is number, errors, bytes, createdMs, which differs from the field order;
     * rotate passes the error count second.
     */
    public SegmentMeta(int number, int errors, long bytes, long createdMs) {
        this.number = number;
        this.bytes = bytes;
        this.createdMs = createdMs;
        this.errors = errors;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SegmentMeta)) {
            return false;
        }
        SegmentMeta other = (SegmentMeta) o;
        if (number != other.number) {
            return false;
        }
        if (bytes != other.bytes) {
            return false;
        }
        if (createdMs != other.createdMs) {
            return false;
        }
        return errors == other.errors;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier fold; each long is reduced to int by xoring its high and low
        // halves.
        int result = number * 31;
        return ((result + (int) (bytes ^ bytes >>> 32)) * 31 + (int) (createdMs ^ createdMs >>> 32)) * 31 + errors;
    }

    @Override
    public final String toString() {
        return org.bouncycastle.math.ec.a_2.c(new StringBuilder("SegmentMeta(number=").append(number).append(", bytes=")
                .append(bytes).append(", createdMs=").append(createdMs).append(", errors="), errors, ")");
    }
}
