package app.connectivity;

public final class Reboot extends model.Variant {
  public final long totalStallSec;

  public Reboot(long totalStallSec) {
    super(12);
    this.totalStallSec = totalStallSec;
  }

  @Override public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Reboot)) {
      return false;
    }
    Reboot other = (Reboot) o;
    if (this.totalStallSec != other.totalStallSec) {
      return false;
    }
    return true;
  }

  @Override public final int hashCode() {
    long value = this.totalStallSec;
    // Same fold as Long.hashCode; values under 2^32 hash to themselves, e.g. 300 gives 300.
    return (int) ((value >>> 32) ^ value);
  }

  @Override public final String toString() {
    return "Reboot(totalStallSec=" + this.totalStallSec + ")";
  }
}
