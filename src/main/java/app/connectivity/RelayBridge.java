package app.connectivity;

import app.logging.EventLogger;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

import network.socket.TransportCallback;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * The secure link's TCP relay ("wsrelay"): the tunnel sends its UDP to a local socket, whose
 * datagrams go as binary frames over a WebSocket to the relay URL (signed X-Wg-* headers), and
 * the frames that come back go to the tunnel as datagrams. A dropped WebSocket is reopened.
 */
public final class RelayBridge {
    public static final Lazy<OkHttpClient> sharedClient = LazyKt.lazy(() -> new OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build());
    static final long RETRY_SECONDS = 5L;

    public final String url;
    public final ConfigSupplier headers;
    /** Drops since the last connect: TransportCallback logs and resets it on open. */
    public final PollingState dropCounter = new PollingState();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, new NamedThreadFactory(0));
    public volatile DatagramSocket socket;
    public volatile boolean running;
    public volatile WebSocket relayRoute;
    /** When the open WebSocket connected (ms of the monotonic clock). */
    public volatile Long connectedAt;
    /** The tunnel's address, which the relayed frames go to. */
    public volatile SocketAddress remoteAddress;

    public RelayBridge(String url, ConfigSupplier headers) {
        this.url = url;
        this.headers = headers;
    }

    /** Opens the local socket (on loopback, a free port) and the WebSocket. */
    public void start() throws SocketException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        running = true;
        executor.execute(new RelayWorker(this, 1));
        executor.execute(new RelayWorker(this, 0));
    }

    /** The local port the tunnel's endpoint points at. */
    public int port() {
        return socket.getLocalPort();
    }

    public void sendRequest() {
        if (!running) {
            return;
        }
        Request.Builder request = new Request.Builder().url(url);
        for (Map.Entry<?, ?> header : ((Map<?, ?>) headers.get()).entrySet()) {
            request.header((String) header.getKey(), (String) header.getValue());
        }
        sharedClient.getValue().newWebSocket(request.build(), new TransportCallback(1, this));
    }

    /** Counts the drop and reopens the WebSocket in a few seconds. */
    public void scheduleRetry(String cause, String reason, Long connectedAt) {
        if (!running) {
            return;
        }
        synchronized (dropCounter) {
            dropCounter.enabled = true;
            dropCounter.failureCount++;
        }
        long upMs = connectedAt != null ? System.nanoTime() / 1000000L - connectedAt : -1L;
        EventLogger.logThreePairsAndLong(Tag.NET, EventCode.VPN_STATE, Level.DEBUG, "ev", "bridge_drop", "reason", reason, "cause", cause, "up_ms", upMs);
        executor.schedule(new RelayWorker(this, 0), RETRY_SECONDS, TimeUnit.SECONDS);
    }

    public void stop() {
        running = false;
        WebSocket route = relayRoute;
        if (route != null) {
            route.close(1000, null);
        }
        socket.close();
        executor.shutdownNow();
    }
}
