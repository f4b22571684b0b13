package app.injection;

import android.content.Context;

import bindings.InstanceProvider;

import kotlin.jvm.internal.Intrinsics;

import com.melrizo.androidutils.App;

import app.core.AesDecryptor;

import modules.AppModule;

import javax.inject.Provider;

import screenshot.ScreenshotManager;

import app.connectivity.AppHolder;

public final class ServiceFactory implements Provider<Object> {
    public final int index;
    public final InstanceProvider module;

    public ServiceFactory(InstanceProvider appInstance, int index) {
        this.index = index;
        this.module = appInstance;
    }

    @Override
    public final Object get() {
        // The index picks the product: 0 an AesDecryptor, 1 the App itself, 2 a ScreenshotManager
        // on the application context, and any other value an AppHolder. Every case except 1
        // creates a new object per call.
        switch (this.index) {
            case 0: {
                App app = (App) this.module.instance;
                Intrinsics.checkNotNullParameter(app, "app");
                return new AesDecryptor(app);
            }
            case 1: {
                App app = (App) this.module.instance;
                Intrinsics.checkNotNullParameter(app, "app");
                return app;
            }
            case 2: {
                App app = (App) this.module.instance;
                Intrinsics.checkNotNullParameter(app, "app");
                Context applicationContext = app.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                return new ScreenshotManager(new eu.mirivo.screenshotty.internal.ScreenshotDelegate(applicationContext));
            }
            // Unlike the other cases, app is not null-checked here.
            default: {
                App app = (App) this.module.instance;
                return new AppHolder(app);
            }
        }
    }

    public ServiceFactory(AppModule appModule, InstanceProvider appInstance, int index) {
        this.index = index;
        this.module = appInstance;
    }
}
