package app.connectivity;

import app.scheduling.DispatchTask;
import scheduling.AndroidSchedulerProvider;
import q3.m_2;

import u3.c;

public final class DeferredStartAction implements c {
    public final WireGuardService manager;

    public final m_2 emitter;

    public DeferredStartAction(WireGuardService manager, m_2 emitter) {
        this.manager = manager;
        this.emitter = emitter;
    }

    /**
     * Builds a DispatchTask for manager and emitter and passes it to the scheduler from
     * r3.b_2.a(). Nothing else runs inline in a().
     */
    @Override
    public final void a() {
        WireGuardService manager = this.manager;
        m_2 emitter = this.emitter;
        DispatchTask dispatchTask = new DispatchTask(13, manager, emitter);
        ((AndroidSchedulerProvider) manager.schedulers).getClass();
        q3.k_2 mainThread = r3.b_2.a();
        mainThread.b(dispatchTask);
    }
}
