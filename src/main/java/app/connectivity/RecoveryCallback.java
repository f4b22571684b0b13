/*
 * Callback for WifiRecovery chosen by kind: kind 0 runs a recovery attempt, and any other kind
 * handles a stream error.
 */
package app.connectivity;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.logging.EventLogger;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Tick and error callbacks for {@link WifiRecovery}. */
public final class RecoveryCallback implements Function1<Object, Object> {
  public final int kind;
  public final WifiRecovery owner;

  public RecoveryCallback(WifiRecovery wifiRecovery, int kind) {
    this.kind = kind;
    this.owner = wifiRecovery;
  }

  @Override
  public final Object invoke(Object obj) {
    switch (this.kind) {
      default: {
        Throwable e = (Throwable) obj;
        EventLogger.logWithTwoPairs(Tag.NET, EventCode.NET_STATE, Level.WARN, "ev", "wifi_recovery_error", "cause", e.getClass().getSimpleName());
        // The cause's class name is logged first, and only then is the owner's disposableSlot
        // cleared.
        this.owner.disposableSlot.clear();
        return Unit.INSTANCE;
      }
      case 0: {
        // Any Throwable from recoverWifi is logged here and is not rethrown to whatever invoked
        // this callback.
        try {
          this.owner.recoverWifi();
        } catch (Throwable e) {
          EventLogger.logWithTwoPairs(
              Tag.NET, EventCode.NET_STATE, Level.WARN,
              "ev", "wifi_recovery_error",
              "cause", e.getClass().getSimpleName());
        }
        return Unit.INSTANCE;
      }
    }
  }
}
