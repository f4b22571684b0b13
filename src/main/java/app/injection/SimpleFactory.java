package app.injection;

import com.google.gson.Gson;

import modules.AppModule;

import javax.inject.Provider;

import scheduling.AndroidSchedulerProvider;

public final class SimpleFactory implements Provider<Object> {
    public final int index;
    public final AppModule module;

    public SimpleFactory(AppModule module, int index) {
        this.index = index;
        this.module = module;
    }

    @Override
    public final Object get() {
        // Index 0 yields a new Gson on each call; any other index yields a new
        // scheduler provider.
        switch (this.index) {
            case 0:
                // getClass() throws NullPointerException when module is null, so this line acts as
                // the null check.
                this.module.getClass();
                return new Gson();
            default:
                this.module.getClass();
                return new AndroidSchedulerProvider();
        }
    }
}
