/*
 * Reacts to WebSocket lifecycle events for a RelayBridge that carries datagrams over the socket.
 * On open it records the socket as the bridge's route and the connect time, and logs how many
 * failures were counted while the drop counter was enabled. On close or failure it clears the
 * route only if it still points to this socket, takes and clears the connect time, and asks the
 * bridge to schedule a retry with a reason. Binary frames are sent on as UDP packets to the
 * bridge's remote address.
 */
package network.socket;

import app.connectivity.PollingState;
import app.connectivity.RelayBridge;

import app.logging.EventLogger;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import kotlin.jvm.internal.Intrinsics;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.NoRouteToHostException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public final class TransportCallback extends WebSocketListener {
    // host is a RelayBridge (kind 1); kind 0, a copy of engine.io's WebSocket listener, is left out
    public final int callbackKind;
    /**
     * Cast to RelayBridge in every handler except the text onMessage, so any instance must be
     * built with a RelayBridge host to open, close, fail or receive bytes.
     */
    public final Object host;

    public TransportCallback(int callbackKind, Object host) {
        super();
        this.callbackKind = callbackKind;
        this.host = host;
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        // The switch has only a default branch, so every callbackKind runs this code.
        switch (this.callbackKind) {
            default:
                Integer drops = null;
                // A bridge that stopped running closes the new socket with code 1000 and does not
                // keep it as its route.
                if (!((RelayBridge) this.host).running) {
                    webSocket.close(1000, null);
                    return;
                }
                ((RelayBridge) this.host).relayRoute = webSocket;
                RelayBridge relayBridge = (RelayBridge) this.host;
                // Milliseconds taken from nanoTime, a monotonic clock, rather than the wall clock.
                relayBridge.connectedAt = Long.valueOf(System.nanoTime() / 1000000L);
                PollingState pollingState = ((RelayBridge) this.host).dropCounter;
                // Reading and resetting under the counter's lock means each failure is reported
                // once. For example, enabled with failureCount 3 gives drops 3 and leaves the
                // counter disabled at 0.
                synchronized (pollingState) {
                    if (pollingState.enabled) {
                        pollingState.enabled = false;
                        drops = pollingState.failureCount;
                        pollingState.failureCount = 0;
                    }
                }
                // WARN is logged only when the counter was enabled; otherwise DEBUG with drops 0.
                Level level = drops != null ? Level.WARN : Level.DEBUG;
                EventLogger.logWithLong(
                        Tag.NET,
                        EventCode.VPN_STATE,
                        level,
                        "ev",
                        "bridge_connected",
                        "drops",
                        drops != null ? drops.intValue() : 0
                );
                break;
        }
    }

    @Override
    public final void onClosed(WebSocket webSocket, int code, String reason) {
        switch (this.callbackKind) {
            default:
                Intrinsics.checkNotNullParameter(reason, "reason");
                // For example, a normal close with code 1000 gives the reason "closed_1000".
                String closeReason = "closed_" + code;
                // The route is cleared only if it is this socket, so a newer socket that already
                // replaced it stays in place.
                if (((RelayBridge) this.host).relayRoute == webSocket) {
                    ((RelayBridge) this.host).relayRoute = null;
                }
                // connectedAt is taken and cleared before scheduling, so it is passed only once. A
                // later close or failure sees null.
                Long connectedAt = ((RelayBridge) this.host).connectedAt;
                ((RelayBridge) this.host).connectedAt = null;
                ((RelayBridge) this.host).scheduleRetry(closeReason, "closed", connectedAt);
                break;
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        switch (callbackKind) {
            // Only kind 1 reacts to text frames, closing the socket with code 1000; other kinds
            // ignore them.
            case 1 -> webSocket.close(1000, null);
        }
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable exc, Response response) {
        switch (this.callbackKind) {
            default:
                String simpleName = exc.getClass().getSimpleName();
                Integer httpCode;
                if (response != null) {
                    httpCode = response.code();
                } else {
                    httpCode = null;
                }
                // An HTTP response code wins over the exception type, so a 403 gives "http_403".
                // SocketException is checked last because ConnectException and
                // NoRouteToHostException extend it and would otherwise be reported as "reset".
                String failureKind = httpCode != null ? "http_" + httpCode : exc instanceof UnknownHostException ? "dns"
                        : exc instanceof NoRouteToHostException ? "no_route"
                                : exc instanceof ConnectException ? "refused"
                                        : exc instanceof SocketTimeoutException ? "timeout"
                                                : exc instanceof SSLException ? "tls"
                                                        : exc instanceof EOFException ? "eof"
                                                                : exc instanceof SocketException ? "reset"
                                                                        : "other";
                if (((RelayBridge) this.host).relayRoute == webSocket) {
                    ((RelayBridge) this.host).relayRoute = null;
                }
                // Same take-and-clear as in onClosed, so the connect time reaches at most one
                // scheduleRetry call.
                Long connectedAt = ((RelayBridge) this.host).connectedAt;
                ((RelayBridge) this.host).connectedAt = null;
                ((RelayBridge) this.host).scheduleRetry(simpleName, failureKind, connectedAt);
                break;
        }
    }

    @Override
    public final void onMessage(WebSocket webSocket, ByteString byteString) {
        switch (this.callbackKind) {
            default:
                // Frames arriving before a remote address is known are dropped.
                SocketAddress socketAddress = ((RelayBridge) this.host).remoteAddress;
                if (socketAddress != null) {
                    byte[] bytes = byteString.toByteArray();
                    // A failed send is swallowed and that frame is lost; the socket stays open.
                    try {
                        ((RelayBridge) this.host).socket.send(new DatagramPacket(bytes, bytes.length, socketAddress));
                        return;
                    } catch (IOException e) {
                        return;
                    }
                }
                return;
        }
    }
}
