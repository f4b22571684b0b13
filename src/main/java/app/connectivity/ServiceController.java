package app.connectivity;

import android.content.Context;

public abstract class ServiceController {
  public final Context context;
  public volatile boolean running;
  public volatile boolean restarting;
  /** Whether the device is online; the network watcher keeps it, and it counts as online until told otherwise. */
  public volatile boolean networkAvailable = true;

  public ServiceController(Context context) {
    this.context = context;
  }

  /**
   * Any start or stop clears restarting. Both flags are volatile so other threads see the change.
   */
  public void setRunning(boolean running) {
    this.running = running;
    restarting = false;
  }
}
