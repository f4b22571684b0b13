/*
 * Immutable batch tying client info, a batch policy and a token to a list of events, stored as
 * passed without copies or checks.
 */
package transport.model;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.List;

public final class LogEventBatch {
    public static final int defaultCode = 0;
    public final ClientInfo clientInfo;
    public final BatchPolicy policy;
    public final String token;
    public final List events;

    static {
        DesugarCollections.unmodifiableList(new ArrayList<>());
    }

    /**
     * Parameter order differs from field order: events comes second, before policy and token.
     */
    public LogEventBatch(ClientInfo clientInfo, List events, BatchPolicy policy, String token) {
        this.clientInfo = clientInfo;
        this.events = events;
        this.policy = policy;
        this.token = token;
    }
}
