package app.connectivity;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import java.util.Arrays;
import java.util.Map;

import app.logging.EventLogger;
import app.logging.SegmentMeta;
import config.ConfigInput;
import elements.Element;
import functions.UnaryFunction;
import lazyutil.UnitValue;
import marked.Marked;
import sqlite.Cursor;
import text.TextHelper;

import kotlin.NotImplementedError;
import kotlin.collections.builders.SetBuilder;

/**
 * The kind picks the branch invoke runs, so the argument must have that branch's type or the cast
 * throws.
 */
public final class MultiMapper implements UnaryFunction {
  public final int kind;

  public MultiMapper(int i) {
    this.kind = i;
  }

  /**
   * Always selects kind 8; the argument is not kept.
   */
  public MultiMapper(androidx.room.e_2 database) {
    this.kind = 8;
  }

  @Override
  public final Object invoke(Object obj) {
    // Logging branches return Unit so every branch fits the same function shape.
    UnitValue unit = UnitValue.instance;
    switch (this.kind) {
      case 0: {
        Throwable e = (Throwable) obj;
        EventLogger.logThreePairs(
            Tag.NET, EventCode.VPN_STATE, Level.ERROR,
            "to", "failed",
            "reason", "deprovision",
            "cause", (e.getClass().getSimpleName()));
        return unit;
      }
      case 1: {
        Throwable e = (Throwable) obj;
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
            "cause", (e.getClass().getSimpleName()));
        return unit;
      }
      case 3: {
        Throwable e = (Throwable) obj;
        EventLogger.logThreePairs(
            Tag.NET, EventCode.VPN_STATE, Level.ERROR,
            "ev", "transport",
            "reason", "restart_failed",
            "cause", (e.getClass().getSimpleName()));
        return unit;
      }
      // Logs the backend tunnel state by its toString name.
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
            "reason", "timer_error", "cause", (e.getClass().getSimpleName()));
        return unit;
      }
      // Two lowercase hex digits per byte; negative bytes are taken as unsigned, e.g. 10 gives
      // "0a" and -1 gives "ff".
      case 6: { // Hex formatting
        Byte b = (Byte) obj;
        return String.format("%02x", Arrays.copyOf(new Object[] { b }, 1));
      }
      case 7: { // Segment listing line
        SegmentMeta segmentMeta = (SegmentMeta) obj;
        // Comma-separated with no header or escaping: number,bytes,createdMs,errors, e.g.
        // "3,1024,5000,0".
        return segmentMeta.number + "," + segmentMeta.bytes + "," + segmentMeta.createdMs + "," + segmentMeta.errors;
      }
      case 8:
        ConfigInput config = (ConfigInput) obj;
        throw new NotImplementedError();
      case 9: {
        Cursor cursor = (Cursor) obj;
        // Advances the cursor once and returns whether a row was there.
        return cursor.moveNext();
      }
      case 10: { // Collects the first column of every row into a set
        Cursor cursor = (Cursor) obj;
        SetBuilder setBuilder = new SetBuilder();
        while (cursor.moveNext()) {
          // The narrowing cast keeps the low 32 bits and duplicates collapse. An empty cursor
          // yields an empty set.
          setBuilder.add((int) cursor.getLong(0));
        }
        return androidx.datastore.preferences.protobuf.b0_2.d(setBuilder);
      }
      case 11: { // Keeps only Marked elements
        Element element = (Element) obj;
        if (element instanceof Marked) {
          return (Marked) element;
        }
        // Returns null for non-Marked elements, so callers must filter nulls.
        return null;
      }
      // Arrays print by element rather than identity, other values through toString, and null as
      // "null"; e.g. key "a" with {1, 2} gives "a : [1, 2]".
      default: { // Formats a map entry as "key : value"
        Map.Entry entry = (Map.Entry) obj;
        String k = (String) entry.getKey();
        Object v = entry.getValue();
        StringBuilder sb = TextHelper.prefixed(k, " : ");
        if (v instanceof Object[]) {
          v = Arrays.toString((Object[]) v);
        }
        sb.append(v);
        return sb.toString();
      }
    }
  }
}
