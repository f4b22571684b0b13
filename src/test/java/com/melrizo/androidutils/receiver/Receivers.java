/*
 * Gives a receiver a context whose application context is an injector that does nothing, so a
 * receiver whose fields the test has set can call AndroidInjection without those fields being
 * overwritten.
 */
package com.melrizo.androidutils.receiver;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import dagger.android.AndroidInjector;
import dagger.android.HasAndroidInjector;

import org.robolectric.RuntimeEnvironment;

/** Robolectric's context for receivers whose @Inject fields the test set by hand. */
final class Receivers {
    private Receivers() {
    }

    /**
     * Other calls go through to the Robolectric application; only getApplicationContext is
     * redirected.
     */
    static Context context() {
        Application injected = new Injected();
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return injected;
            }
        };
    }

    private static final class Injected extends Application implements HasAndroidInjector {
        @Override
        public AndroidInjector<Object> androidInjector() {
            // Ignores every instance it is given, so no field is touched.
            return instance -> { };
        }
    }
}
