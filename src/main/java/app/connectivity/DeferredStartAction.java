package app.connectivity;

import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Cancellable;

public final class DeferredStartAction implements Cancellable {
    public final SecureLinkController manager;

    public final SingleEmitter emitter;

    public DeferredStartAction(SecureLinkController manager, SingleEmitter emitter) {
        this.manager = manager;
        this.emitter = emitter;
    }

    /**
     * Posts clearPlacement(emitter) to the main thread. Nothing else runs inline in cancel().
     */
    @Override
    public final void cancel() {
        SecureLinkController manager = this.manager;
        SingleEmitter emitter = this.emitter;
        AndroidSchedulers.mainThread().scheduleDirect(() -> manager.clearPlacement(emitter));
    }
}
