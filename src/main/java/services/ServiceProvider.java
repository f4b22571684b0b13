/*
 * Every get() resolves both providers and constructs a new object. Kind 0 gives a
 * MediaProjectionController and any other kind gives a WifiRecovery.
 */
package services;

import android.content.Context;

import app.connectivity.WifiRecovery;

import com.melrizo.androidutils.service.MediaProjectionController;

import javax.inject.Provider;

import scheduling.SchedulerProvider;

/** Kind 0: the one MediaProjectionController the services share; kind 1: the Wi-Fi recovery. */
public final class ServiceProvider implements Provider<Object> {
    private final Provider<?> context;
    private final Provider<?> scheduler;
    private final int kind;

    public ServiceProvider(Provider<?> context, Provider<?> scheduler, int kind) {
        this.context = context;
        this.scheduler = scheduler;
        this.kind = kind;
    }

    @Override
    public Object get() {
        // Both providers are read before the kind is checked, so both are resolved whichever
        // object is built.
        Context ctx = (Context) context.get();
        SchedulerProvider schedulers = (SchedulerProvider) scheduler.get();
        return kind == 0 ? new MediaProjectionController(ctx, schedulers) : new WifiRecovery(ctx, schedulers);
    }
}
