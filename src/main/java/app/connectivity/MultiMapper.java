/*
 * A single Function1 whose kind picks the job. Kinds 0 to 5 log a network or tunnel event from a
 * Throwable or a backend state and return Unit. Kinds 6 and 7 format a byte or a segment record as
 * text, and any other kind formats a map entry. The argument is cast to the type its kind expects,
 * so a mismatch throws ClassCastException.
 */
package app.connectivity;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import java.util.Arrays;
import java.util.Map;

import app.logging.EventLogger;
import app.logging.SegmentMeta;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MultiMapper implements Function1 {
  public final int kind;

  public MultiMapper(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object obj) {
    Unit unit = Unit.INSTANCE;
    switch (this.kind) {
      case 0: {
        Throwable e = (Throwable) obj;
        EventLogger.logThreePairs(
            Tag.NET, EventCode.VPN_STATE, Level.ERROR,
            "to", "failed",
            "reason", "deprovision",
            "cause", e.getClass().getSimpleName());
        return unit;
      }
      case 1: {
        Throwable e = (Throwable) obj;
        // Logged at debug level without the cause, unlike the other error kinds.
        EventLogger.logWithTwoPairs(
            Tag.NET, EventCode.VPN_HEALTH, Level.DEBUG,
            "to", "stale",
            "reason", "confirm_stream_error");
        return unit;
      }
      case 2: {
        Throwable e = (Throwable) obj;
        EventLogger.logThreePairs(
            Tag.NET, EventCode.VPN_HEALTH, Level.WARN,
            "to", "stale",
            "reason", "stream_error",
            "cause", e.getClass().getSimpleName());
        return unit;
      }
      case 3: {
        Throwable e = (Throwable) obj;
        EventLogger.logThreePairs(
            Tag.NET, EventCode.VPN_STATE, Level.ERROR,
            "ev", "transport",
            "reason", "restart_failed",
            "cause", e.getClass().getSimpleName());
        return unit;
      }
      case 4: {
        com.wireguard.android.backend.Tunnel.State backendState =
            (com.wireguard.android.backend.Tunnel.State) obj;
        EventLogger.logTwoPairs(
            Tag.NET, EventCode.VPN_STATE, "ev", "backend", "to", backendState.toString());
        return unit;
      }
      case 5: {
        Throwable e = (Throwable) obj;
        EventLogger.logThreePairs(
            Tag.NET, EventCode.VPN_STATE, Level.WARN,
            "ev", "provision_retry",
            "reason", "timer_error", "cause", e.getClass().getSimpleName());
        return unit;
      }
      case 6: { // Hex formatting
        Byte b = (Byte) obj;
        // Gives two lowercase hex digits, with a Byte formatted as unsigned, so 10 gives "0a" and
        // -1 gives "ff".
        return String.format("%02x", Arrays.copyOf(new Object[] { b }, 1));
      }
      case 7: { // Segment listing line
        SegmentMeta segmentMeta = (SegmentMeta) obj;
        // Comma-joined fields: number 3, bytes 4096, createdMs 1000 and errors 0 give
        // "3,4096,1000,0".
        return segmentMeta.number + "," + segmentMeta.bytes + "," + segmentMeta.createdMs + "," + segmentMeta.errors;
      }
      default: { // Formats a map entry as "key : value"
        Map.Entry entry = (Map.Entry) obj;
        String k = (String) entry.getKey();
        Object v = entry.getValue();
        StringBuilder sb = new StringBuilder(k).append(" : ");
        // Only object arrays are expanded, so {"a","b"} under key ids gives "ids : [a, b]";
        // primitive arrays print with their default toString.
        if (v instanceof Object[]) {
          v = Arrays.toString((Object[]) v);
        }
        sb.append(v);
        return sb.toString();
      }
    }
  }
}
