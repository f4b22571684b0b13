package app.connectivity;

import android.bluetooth.le.AdvertiseCallback;

/** Runnable that restarts a Bluetooth controller after an advertising failure. */
public final class DelayedDispatch implements Runnable {
  public final int mode;
  public final Object target;
  public final int errorCode;

  /** Mode 0, the only mode, expects a BluetoothController target. */
  public DelayedDispatch(Object target, int errorCode, int mode) {
    this.mode = mode;
    this.target = target;
    this.errorCode = errorCode;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        BluetoothController controller = (BluetoothController) this.target;
        // Restarts only while a restart is pending and the advertiser failed with too many
        // advertisers or an internal error; other codes are dropped.
        if (controller.restartPending && (this.errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS
            || this.errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR)) {
          controller.restartAdapter();
          return;
        }
        return;
      default:
        return;
    }
  }
}
