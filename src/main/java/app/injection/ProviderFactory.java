package app.injection;

import dagger.android.AndroidInjector;

import javax.inject.Provider;

public final class ProviderFactory implements Provider<AndroidInjector.Factory<?>> {
    public final int index;
    public final AppComponent component;

    public ProviderFactory(AppComponent appComponent, int index) {
        this.index = index;
        this.component = appComponent;
    }

    @Override
    public final AndroidInjector.Factory<?> get() {
        // Maps AppComponent's injector order onto InjectorFactory's order: 1
        // (RebootCompleteReceiver) becomes 4, 4 (SdCardReceiver) becomes 5, and 5
        // (MediaProjectionRequestActivity) becomes 1. Changing either order means updating this
        // table.
        switch (this.index) {
            case 0:
                return new InjectorFactory(this.component.self, 0);
            case 1:
                return new InjectorFactory(this.component.self, 4);
            case 2:
                return new InjectorFactory(this.component.self, 2);
            case 3:
                return new InjectorFactory(this.component.self, 3);
            case 4:
                return new InjectorFactory(this.component.self, 5);
            default:
                return new InjectorFactory(this.component.self, 1);
        }
    }
}
