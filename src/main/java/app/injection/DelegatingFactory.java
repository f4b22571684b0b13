package app.injection;

import android.content.Context;
import android.os.PowerManager;

import bindings.InstanceProvider;

import kotlin.jvm.internal.Intrinsics;

import com.melrizo.androidutils.App;

import comms.AppApiKey;

import app.core.AesDecryptor;

import modules.AppModule;

import javax.inject.Provider;

import app.connectivity.VncServerSession;

/**
 * The constructor fixes index: 0 for the three-argument one, 1 for the two-argument one. get()
 * casts upstream to match, so upstream must be an InstanceProvider for 0 and a ServiceFactory for
 * 1.
 */
public final class DelegatingFactory implements Provider<Object> {
    public final Provider<?> upstream;
    public final Provider<?> provider;
    public final int index;

    public DelegatingFactory(ServiceFactory appFactory, Provider<?> powerManagerProvider) {
        this.index = 1;
        this.upstream = appFactory;
        this.provider = powerManagerProvider;
    }

    @Override
    public final Object get() {
        switch (this.index) {
            case 0:
                App app = (App) ((InstanceProvider) this.upstream).instance;
                AesDecryptor decrypt = (AesDecryptor) this.provider.get();

                Intrinsics.checkNotNullParameter(app, "app");
                Intrinsics.checkNotNullParameter(decrypt, "aesUtil");
                return new AppApiKey(app, decrypt);
            default:
                // The ServiceFactory must return a Context and provider must yield a PowerManager,
                // or these casts throw.
                Context context = (Context) ((ServiceFactory) this.upstream).get();
                return new VncServerSession(context, (PowerManager) this.provider.get());
        }
    }

    public DelegatingFactory(AppModule module, InstanceProvider appInstance, Provider<?> aesUtilProvider) {
        this.index = 0;
        this.upstream = appInstance;
        this.provider = aesUtilProvider;
    }
}
