/*
 * Picks its output by the kind set in the constructor: kind 0 passes on the endpoint provider's
 * value, and kind 1 builds a DebounceWatchdog from four providers.
 */
package bindings;

import android.content.Context;

import app.connectivity.DebounceWatchdog;

import com.melrizo.androidutils.App;

import comms.UtilsAnalytics;

import javax.inject.Provider;

import scheduling.SchedulerProvider;

/**
 * Kind 0: the MDM socket's endpoint (the MdmUrlResolver), handed to the MDM service; kind 1: the
 * player watchdog.
 */
public final class DeviceServiceFactory implements Provider<Object> {
    private final int kind;
    private final Provider<?> first;
    private final Provider<?> second;
    private final Provider<?> third;
    private final Provider<?> fourth;

    /**
     * Stores the endpoint as first, because get for kind 0 reads only first.
     */
    public DeviceServiceFactory(Provider<?> scheduler, Provider<?> gson, Provider<?> signer, Provider<?> endpoint) {
        this.kind = 0;
        this.first = endpoint;
        this.second = scheduler;
        this.third = gson;
        this.fourth = signer;
    }

    public DeviceServiceFactory(Provider<?> context, Provider<?> scheduler, Provider<?> analytics, InstanceProvider app) {
        this.kind = 1;
        this.first = context;
        this.second = scheduler;
        this.third = analytics;
        this.fourth = app;
    }

    @Override
    public Object get() {
        if (kind == 0) {
            return first.get();
        }
        // A new watchdog is built on each get; fourth.get() is cast to App, so the
        // InstanceProvider passed in must yield one.
        return new DebounceWatchdog((Context) first.get(), (SchedulerProvider) second.get(),
                (UtilsAnalytics) third.get(), (App) fourth.get());
    }
}
