package app.connectivity;

/** Runnable that restarts a Bluetooth controller after an advertising failure. */
public final class DelayedDispatch implements Runnable {
  public final int mode;
  public final Object target;
  public final int arg;

  /** Mode 0, the only mode, expects a BluetoothController target. */
  public DelayedDispatch(Object target, int arg, int mode) {
    this.mode = mode;
    this.target = target;
    this.arg = arg;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        BluetoothController controller = (BluetoothController) this.target;
        // Restarts only while a restart is pending and arg is 2 or 4; other codes are dropped.
        if (controller.restartPending && (this.arg == 2 || this.arg == 4)) {
          controller.restartAdapter();
          return;
        }
        return;
      default:
        return;
    }
  }
}
