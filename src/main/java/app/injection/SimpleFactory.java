package app.injection;

import clock.AndroidDateTimeProvider;

import modules.AppModule;

import provision.ObjectFactory;

import scheduling.AndroidSchedulerProvider;

public final class SimpleFactory implements ObjectFactory {
    public final int index;
    public final AppModule module;

    public SimpleFactory(AppModule module, int index) {
        this.index = index;
        this.module = module;
    }

    @Override
    public final Object get() {
        // Index 0 yields a new date-time provider on each call; any other index yields a new
        // scheduler provider.
        switch (this.index) {
            case 0:
                // getClass() throws NullPointerException when module is null, so this line acts as
                // the null check.
                this.module.getClass();
                return new AndroidDateTimeProvider();
            default:
                this.module.getClass();
                return new AndroidSchedulerProvider();
        }
    }
}
