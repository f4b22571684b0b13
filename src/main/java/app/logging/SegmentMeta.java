/*
 * Immutable description of one archived segment, with value equality over all four fields. The
 * fields are its number, size in bytes, creation time in milliseconds and error count.
 */
package app.logging;

/** One archived segment as described by ring-state properties. */
public final class SegmentMeta {
    public final int number;
    public final long bytes;
    public final long createdMs;
    public final int errors;

    /**
     * Argument order is number, errors, bytes, createdMs, which differs from both the field order
     * and the text order parse reads.
     */
    public SegmentMeta(int number, int errors, long bytes, long createdMs) {
        this.number = number;
        this.bytes = bytes;
        this.createdMs = createdMs;
        this.errors = errors;
    }

    /** Parses "number,bytes,createdMs,errors", the form state.bin keeps; null when malformed. */
    public static SegmentMeta parse(String line) {
        // Example: "3,2048,1000,5" gives number 3, bytes 2048, createdMs 1000 and errors 5. split
        // drops trailing empty fields, so "3,2048,1000," has three fields and returns null, as
        // does any field out of its type's range.
        String[] f = line.split(",");
        if (f.length != 4) {
            return null;
        }
        try {
            return new SegmentMeta(Integer.parseInt(f[0]), Integer.parseInt(f[3]), Long.parseLong(f[1]), Long.parseLong(f[2]));
        } catch (NumberFormatException e) {
            return null;
        }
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
        int result = number * 31;
        // Folds each long's high and low halves together, as Long.hashCode does, so equal entries
        // hash alike.
        return ((result + (int) (bytes ^ bytes >>> 32)) * 31 + (int) (createdMs ^ createdMs >>> 32)) * 31 + errors;
    }

    @Override
    public final String toString() {
        return new StringBuilder("SegmentMeta(number=").append(number).append(", bytes=")
                .append(bytes).append(", createdMs=").append(createdMs).append(", errors=").append(errors).append(")").toString();
    }
}
