package app.connectivity;

import com.melrizo.androidutils.service.Transport;

import comms.BackoffPolicy;

public final class TransportState {
  public boolean connected;

  public long lastSeenAt;

  public long startedAt;

  public final BackoffPolicy settings;

  public final ConfigSupplier sink;

  /**
   * Volatile so a transport switch is visible across threads; it starts as UDP.
   */
  public volatile Transport transport = Transport.UDP;

  public TransportState(BackoffPolicy backoffPolicy, ConfigSupplier configSupplier) {
    this.settings = backoffPolicy;
    this.sink = configSupplier;
  }
}
