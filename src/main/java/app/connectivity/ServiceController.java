package app.connectivity;

import android.content.Context;

public abstract class ServiceController {
  public final Context context;
  public volatile boolean running;
  public volatile boolean restarting;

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
