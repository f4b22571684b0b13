/*
 * Adapts emitter callbacks for a transport. One kind re-emits request headers on the transport
 * directly, and every other kind posts a TaskDispatcher carrying this listener and the arguments
 * to the event queue.
 */
package network.socket;

import app.tasks.TaskDispatcher;

import emitter.EventCallback;

import events.EventQueue;

public final class SocketEventListener implements EventCallback {
    /**
     * Selects the branch in call; the value is fixed at construction.
     */
    public final int sourceId;
    public final HttpPollingTransport transport;

    public SocketEventListener(HttpPollingTransport httpPollingTransport, int i) {
        this.sourceId = i;
        this.transport = httpPollingTransport;
    }

    // kind 1 forwards the request headers to the transport, the others are dispatched on the event queue
    @Override
    public final void call(Object... args) {
        switch (this.sourceId) {
            case 0:
                // Kinds 0, 2, 3 and any other value post with codes 19, 20, 21 and 22
                // respectively.
                EventQueue.post(new TaskDispatcher(this, args, 19, false));
                return;
            case 1: {
                // Only args[0] is forwarded, so extra arguments are dropped and an empty args
                // array throws ArrayIndexOutOfBoundsException.
                Object[] headerArgs = {args[0]};
                transport.emit("requestHeaders", headerArgs);
                return;
            }
            case 2:
                EventQueue.post(new TaskDispatcher(this, args, 20, false));
                return;
            case 3:
                EventQueue.post(new TaskDispatcher(this, args, 21, false));
                return;
            default:
                EventQueue.post(new TaskDispatcher(this, args, 22, false));
                return;
        }
    }
}
