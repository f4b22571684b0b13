/*
 * Keeps at most one listener per origin name in a concurrent map, built on the shared measurement
 * API. Only the names "fiam" and "clx" produce a listener.
 */
package app.services;

import callbacks.ClxListener;
import connector.ConnectorListener;
import filters.OriginFilter;
import guard.Guard;
import handles.ConnectorHandle;
import j$.util.concurrent.ConcurrentHashMap;
import sdk.MeasurementApi;

public final class ServiceRegistry implements ServiceConnector {
    public static volatile ServiceRegistry instance;
    public final MeasurementApi dependencies;
    public final ConcurrentHashMap services;

    public ServiceRegistry(MeasurementApi deps) {
        Guard.checkNotNull(deps);
        this.dependencies = deps;
        this.services = new ConcurrentHashMap<>();
    }

    // Registers a handler for the origin unless it is excluded or already has one.
    public final ConnectorHandle registerListener(String str, ConnectorListener callback) {
        if (!OriginFilter.excludedOrigins.contains(str)) {
            boolean empty = str.isEmpty();
            ConcurrentHashMap registered = services;
            // An empty name skips the duplicate check, but it still yields no handler, because it
            // matches neither known name.
            if (empty || !registered.containsKey(str) || registered.get(str) == null) {
                MeasurementApi deps = dependencies;
                Object handler;
                if ("fiam".equals(str)) {
                    handler = new ConnectorListener(deps, callback);
                } else if ("clx".equals(str)) {
                    handler = new ClxListener(deps, callback);
                } else {
                    handler = null;
                }
                if (handler != null) {
                    registered.put(str, handler);
                    // A handle is returned only when a new listener was stored. Excluded,
                    // duplicate and unknown origins all get null.
                    return new ConnectorHandle(4);
                }
            }
        }
        return null;
    }
}
