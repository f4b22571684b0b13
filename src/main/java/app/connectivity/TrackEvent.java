/*
 * Device event carrying a new track count and elapsed seconds; two events are equal only when both
 * values match.
 */
package app.connectivity;

import reactive.DeviceEvent;

public final class TrackEvent extends DeviceEvent {
  public final long elapsedSec;

  public final int newTrackCount;

  /**
   * Arguments come count first, then elapsed seconds, the reverse of the field and toString order.
   */
  public TrackEvent(int newTrackCount, long elapsedSec) {
    this.elapsedSec = elapsedSec;
    this.newTrackCount = newTrackCount;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TrackEvent)) {
      return false;
    }
    TrackEvent other = (TrackEvent) o;
    long elapsedSec = other.elapsedSec;
    if (this.elapsedSec != elapsedSec) {
      return false;
    }
    return newTrackCount == other.newTrackCount;
  }

  @Override
  public final int hashCode() {
    long elapsedSec = this.elapsedSec;
    // Long hash of elapsedSec, times 31, plus the count: elapsedSec 10 and count 2 give 10*31+2 =
    // 312.
    return (int) (elapsedSec ^ elapsedSec >>> 32) * 31 + newTrackCount;
  }

  @Override
  public final String toString() {
    return "Track(elapsedSec=" + elapsedSec + ", newTrackCount=" + newTrackCount + ")";
  }
}
