/*
 * Builds the HTTP request for the polling transport. It turns the transport's secure flag, host,
 * port, path and query into a URI, copies method, data and body into a PollingRequest, and
 * attaches listeners so header events flow back through SocketEventListener.
 */
package network.socket;

import engine.TransportOptions;

import http.BodyFactory;

import ids.Timestamps;

import query.QueryStrings;

import requests.RequestOptions;

import util.StringBuilders;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class HttpPollingTransport extends PollingTransportBase {
    public static final Logger LOGGER = Logger.getLogger(HttpPollingTransport.class.getName());
    public static final boolean loggable = LOGGER.isLoggable(Level.FINE);

    public HttpPollingTransport(TransportOptions options) {
        super(options);
    }

    /**
     * Builds a polling request for the given options and registers the header listeners on it.
     */
    public final PollingRequest buildRequest(RequestOptions opts) {
        // A null argument is replaced with fresh options, so the URI and body are still written
        // somewhere.
        if (opts == null) {
            opts = new RequestOptions();
        }

        // When the transport has a query map, that same map is used, so the cache-bust entry below
        // is written into the transport's own field.
        Map<String, String> query = this.query;
        if (query == null) {
            query = new HashMap<>();
        }

        String schema = this.secure ? "https" : "http";

        if (this.addCacheBust) {
            query.put(this.cacheBustKey, Timestamps.next());
        }

        String queryString = QueryStrings.encode(query);

        int port = this.port;
        String portString = "";
        // The port is kept only when positive and not the scheme default. For example, https with
        // 443 or any port of 0 gives an empty string, while https with 8443 keeps it.
        if (port > 0
                && (("https".equals(schema) && port != 443)
                || ("http".equals(schema) && port != 80))) {
            portString = StringBuilders.prefixed(port, ":");
        }

        if (queryString.length() > 0) {
            queryString = "?" + queryString;
        }

        // A host containing a colon takes the other branch, which passes the host between "[" and
        // "]".
        boolean ipv6 = this.host.contains(":");
        opts.uri = org.bouncycastle.math.ec.a_2.e(StringBuilders.builderOf(schema, "://")
                .append(ipv6 ? org.bouncycastle.math.ec.a_2.b("[", this.host, "]") : this.host).append(portString),
                this.path, queryString);
        opts.body = this.body;

        final PollingRequest request = new PollingRequest();
        // A missing method defaults to GET.
        request.method = opts.method != null ? (String) opts.method : "GET";
        request.uri = (String) opts.uri;
        request.data = (String) opts.data;
        request.body = (BodyFactory) opts.body;

        // requestHeaders uses kind 1, which re-emits on this transport; responseHeaders uses kind
        // 0, which posts to the event queue.
        request.on("requestHeaders", new SocketEventListener(this, 1));
        request.on("responseHeaders", new SocketEventListener(this, 0));

        return request;
    }
}
