/*
 * Opens and writes a WebSocket transport for the engine. doOpen lets listeners fill the request
 * headers, builds a ws or wss URL from host, port, path and query, and connects through the
 * client, keeping the connection in socket until doClose closes it. write marks the transport
 * unwritable and hands packets one at a time to the parser, each with a callback that shares a
 * remaining count and a completion task.
 */
package network.socket;

import builders.RequestBuilder;

import callbacks.MultiCallback;

import engine.BaseTransport;
import engine.TransportOptions;

import headers.HeadersBuilder;

import http.CapabilityCache;
import http.HttpRequest;

import ids.Timestamps;

import io.socket.engineio.client.Transport$ReadyState;

import packets.EnginePacket;

import query.QueryStrings;

import runnables.IndexedRunnable;

import kotlin.jvm.internal.Intrinsics;

import util.StringBuilders;

import ws.WebSocketConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

public final class WebSocketTransport extends BaseTransport {
    public static final Logger LOGGER = Logger.getLogger(HttpPollingTransport.class.getName());
    /**
     * Set by doOpen and reset to null by doClose.
     */
    public WebSocketConnection socket;

    public WebSocketTransport(TransportOptions options) {
        super(options);
    }

    @Override
    public final void doClose() {
        // Nulling the field after closing with 1000 makes a second doClose a no-op.
        WebSocketConnection connection = this.socket;
        if (connection != null) {
            connection.close(1000, "");
            this.socket = null;
        }
    }

    @Override
    public final void doOpen() {
        // Listeners fill this case-insensitive map; each value must be a list of strings, and each
        // string is added as its own header line.
        TreeMap headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        emit("requestHeaders", headers);
        RequestBuilder builder = new RequestBuilder(3);
        // An existing query map is used directly, so the cache-bust entry lands in the transport's
        // field.
        Map<String, String> map = this.query;
        if (map == null) {
            map = new HashMap<>();
        }
        String schema = this.secure ? "wss" : "ws";
        int port = this.port;
        String portString = "";
        // The port appears only when positive and not the default: 443 for wss or 80 for ws.
        if (port > 0 && (("wss".equals(schema) && port != 443)
                || ("ws".equals(schema) && port != 80))) {
            portString = StringBuilders.prefixed(port, ":");
        }
        if (this.addCacheBust) {
            map.put(this.cacheBustKey, Timestamps.next());
        }
        String queryString = QueryStrings.encode(map);
        if (queryString.length() > 0) {
            queryString = "?" + queryString;
        }
        boolean ipv6 = this.host.contains(":");
        // Path and query are appended directly after host and port to form the full URL.
        builder.url(StringBuilders.builderOf(schema, "://")
                .append(ipv6 ? org.bouncycastle.math.ec.a_2.b("[", this.host, "]") : this.host).append(portString)
                .append(this.path).append(queryString).toString());
        for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
            for (String value : (List<String>) entry.getValue()) {
                String key = (String) entry.getKey();
                // A null header name or value fails this check before the request is built.
                Intrinsics.checkNotNull(key, "name");
                Intrinsics.checkNotNull(value, "value");
                ((HeadersBuilder) builder.headers).add(key, value);
            }
        }
        HttpRequest request = builder.build();
        // The callback gets kind 0 and this transport as its host.
        TransportCallback callback = new TransportCallback(0, this);
        this.socket = ((CapabilityCache) client).connect(request, callback);
    }

    @Override
    public final void write(EnginePacket[] packets) {
        // Writing is blocked here; the loop itself never sets writable back.
        this.writable = false;
        final IndexedRunnable done = new IndexedRunnable(11, this);
        // A one-element array, so every MultiCallback built in the loop shares the same mutable
        // count, starting at the number of packets.
        final int[] remaining = {packets.length};
        for (final EnginePacket packet : packets) {
            Transport$ReadyState state = this.readyState;
            // The loop stops at the first packet seen while the transport is neither OPENING nor
            // OPEN, so later packets are not handed to the parser.
            if (state != Transport$ReadyState.OPENING && state != Transport$ReadyState.OPEN) {
                break;
            }
            io.socket.engineio.parser.a_2.b(packet, new MultiCallback(this, remaining, done, 5));
        }
    }
}
