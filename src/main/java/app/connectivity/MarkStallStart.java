package app.connectivity;

public final class MarkStallStart extends model.Variant {
  public final long stallStartMs;

  /**
   * Uses variant kind 12, like the other stall messages.
   */
  public MarkStallStart(long stallStartMs) {
    super(12);
    this.stallStartMs = stallStartMs;
  }

  @Override public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MarkStallStart)) {
      return false;
    }
    MarkStallStart other = (MarkStallStart) o;
    if (this.stallStartMs != other.stallStartMs) {
      return false;
    }
    return true;
  }

  @Override public final int hashCode() {
    long value = this.stallStartMs;
    // Folds the high and low 32 bits like Long.hashCode; e.g. 0x100000001 gives 1 ^ 1 = 0.
    return (int) ((value >>> 32) ^ value);
  }

  @Override public final String toString() {
    return "MarkStallStart(stallStartMs=" + this.stallStartMs + ")";
  }
}
