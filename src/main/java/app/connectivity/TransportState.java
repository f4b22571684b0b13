package app.connectivity;

import com.melrizo.androidutils.service.Transport;

import java.util.function.Supplier;

public final class TransportState {
  public boolean probing;

  public long tcpHoldUntilMs;

  public long probeDeadlineMs;

  public final Supplier modeSetting;

  public final ConfigSupplier tcpFallbackAllowed;

  /**
   * Volatile so a transport switch is visible across threads; it starts as UDP.
   */
  public volatile Transport transport = Transport.UDP;

  public TransportState(Supplier modeSetting, ConfigSupplier configSupplier) {
    this.modeSetting = modeSetting;
    this.tcpFallbackAllowed = configSupplier;
  }
}
