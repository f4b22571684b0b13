package app.listeners;

import hosting.Host;

import tasks.HostTask;

import java.util.Collections;
import java.util.Map;

public final class ErrorReporter {
    public final Host host;

    public ErrorReporter(Host host) {
        this.host = host;
    }

    public final void reportError(Exception exc) {
        Map map = Collections.emptyMap();
        Host host = this.host;
        // Posted to the host's queue instead of being handled here, and the extra data is always
        // empty.
        host.dispatcher.queue.post(new HostTask(host, exc, map, 4));
    }
}
