package app.connectivity;

import app.logging.EventLogger;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import java.io.IOException;
import java.net.DatagramPacket;

import okio.ByteString;

import okhttp3.WebSocket;

public final class RelayWorker implements Runnable {
    public final int kind;
    public final RelayBridge bridge;

    public RelayWorker(RelayBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        RelayBridge bridge;
        switch (this.kind) {
            case 0: {
                bridge = this.bridge;
                try {
                    bridge.sendRequest();
                    return;
                } catch (Throwable t) {
                    // The interrupt flag is restored first. The interruption is then handled like
                    // any other failure and a retry is scheduled.
                    if (t instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    bridge.scheduleRetry(t.getClass().getSimpleName(), "internal", null);
                    return;
                }
            }
            default: {
                bridge = this.bridge;
                // 65535 is the largest UDP datagram length. One buffer is reused for every packet,
                // so its data must be consumed before the next receive.
                byte[] buffer = new byte[65535];
                while (bridge.running) {
                    DatagramPacket packet = new DatagramPacket(buffer, 65535);
                    try {
                        bridge.socket.receive(packet);
                    } catch (IOException e) {
                        // Receive errors are logged only while running is still true. After an
                        // error the loop re-checks running and continues.
                        if (bridge.running) {
                            EventLogger.logWithTwoPairs(
                                Tag.NET, EventCode.VPN_STATE, Level.WARN, "ev", "bridge_udp_error", "cause", e.getClass().getSimpleName());
                        }
                        continue;
                    }
                    // The sender of the latest packet always becomes remoteAddress. This happens
                    // even when no relayRoute is set and the packet is dropped.
                    bridge.remoteAddress = packet.getSocketAddress();
                    WebSocket relayRoute = bridge.relayRoute;
                    if (relayRoute != null) {
                        ByteString bytes = ByteString.of(packet.getData(), packet.getOffset(), packet.getLength());
                        relayRoute.send(bytes);
                    }
                }
                return;
            }
        }
    }
}
