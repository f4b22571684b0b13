package app.connectivity;

public final class Track extends model.Variant {
  public final long totalStallSec;

  public final int thresholdIndex;

  /**
   * Argument order is index then seconds, the reverse of the field order.
   */
  public Track(int thresholdIndex, long totalStallSec) {
    super(12);
    this.totalStallSec = totalStallSec;
    this.thresholdIndex = thresholdIndex;
  }

  @Override public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Track)) {
      return false;
    }
    Track other = (Track) o;
    if (this.totalStallSec != other.totalStallSec) {
      return false;
    }
    if (this.thresholdIndex != other.thresholdIndex) {
      return false;
    }
    return true;
  }

  @Override public final int hashCode() {
    long value = this.totalStallSec;
    // Long hash of seconds times 31 plus index; e.g. 600 s with index 1 gives 18601.
    return (((int) (value ^ (value >>> 32))) * 31) + this.thresholdIndex;
  }

  @Override public final String toString() {
    return "Track(totalStallSec=" + this.totalStallSec + ", newThresholdIndex=" +
        this.thresholdIndex + ")";
  }
}
