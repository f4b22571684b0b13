/*
 * Device event for a reboot, equal to another only when elapsedSec matches.
 */
package app.connectivity;

import reactive.DeviceEvent;

public final class RebootEvent extends DeviceEvent {
  public final long elapsedSec;

  public RebootEvent(long elapsedSec) {
    this.elapsedSec = elapsedSec;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RebootEvent)) {
      return false;
    }
    RebootEvent other = (RebootEvent) o;
    return elapsedSec == other.elapsedSec;
  }

  @Override
  public final int hashCode() {
    long elapsedSec = this.elapsedSec;
    // Folds the long as Long.hashCode does: elapsedSec 4294967301 becomes 4294967300 after the xor
    // with its high half 1, which is 4 as an int.
    return (int) (elapsedSec ^ elapsedSec >>> 32);
  }

  @Override
  public final String toString() {
    return "Reboot(elapsedSec=" + elapsedSec + ")";
  }
}
