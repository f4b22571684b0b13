package app.connectivity;

public final class Reject {
  public final String reason;

  public Reject(String reason) {
    this.reason = reason;
  }

  @Override public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Reject)) {
      return false;
    }
    Reject reject = (Reject) o;
    if (!p4.e_2.a(this.reason, reject.reason)) {
      return false;
    }
    return true;
  }

  /**
   * Hash uses only reason, matching equals; reason must be non-null or hashing throws.
   */
  @Override public final int hashCode() {
    return this.reason.hashCode();
  }

  @Override public final String toString() {
    return org.bouncycastle.math.ec.a_2.e(new StringBuilder("Reject(reason="), this.reason, ")");
  }
}
