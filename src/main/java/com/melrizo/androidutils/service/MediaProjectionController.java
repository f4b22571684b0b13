/*
 * Owns the one MediaProjection shared by registered services, along with the pending consent
 * request and its timeout watchdog. Services register and unregister here; requestMediaProjection
 * builds a Single whose work is done by MediaProjectionRequester, which reads and writes this
 * object's fields. When the last service unregisters, the projection is stopped and pending state
 * dropped. denyProjection fails a pending request. All these entry points check for the main
 * thread, which serialises access to the shared fields.
 */
package com.melrizo.androidutils.service;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Looper;

import kotlin.collections.CollectionsKt;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.connectivity.ServiceController;
import app.screenshot.ScreenshotResult;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Single;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.util.LinkedHashSet;
import java.util.Objects;

import app.logging.EventLogger;

import scheduling.SchedulerProvider;

public final class MediaProjectionController {
    public final Context context;
    /**
     * Registered ServiceController instances; only members may request the projection.
     */
    public final LinkedHashSet services;
    public final SchedulerProvider schedulerProvider;
    /**
     * Cached projection, reused by requests below API 34.
     */
    public MediaProjection mediaProjection;
    /**
     * Result shared by every request waiting on the same consent prompt; null when none is
     * pending.
     */
    public ScreenshotResult<MediaProjection> screenshotResult;
    /**
     * The timeout watchdog for the pending prompt, kept so it can be disposed.
     */
    public ConsumerSingleObserver pendingObserver;

    public MediaProjectionController(Context context, SchedulerProvider schedulerProvider) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(schedulerProvider);
        this.context = context;
        this.schedulerProvider = schedulerProvider;
        this.services = new LinkedHashSet();
    }

    /**
     * Called by the watchdog on timeout; it fails every subscriber of the pending result and then
     * clears both the result and the watchdog.
     */
    public final void denyProjection(RuntimeException runtimeException) {
        try {
            // Logged before the thread check, so even a wrong-thread call leaves a log entry.
            EventLogger.log(Tag.NET, EventCode.RC_STATE, Level.ERROR, "to", "projection_denied", "cause", runtimeException.getClass().getSimpleName());
            if (!Intrinsics.areEqual(Looper.getMainLooper(), Looper.myLooper())) {
                throw new IllegalAccessException("The method can be called only on the main thread");
            }
            ScreenshotResult<MediaProjection> result = this.screenshotResult;
            if (result != null) {
                result.setFailure(runtimeException);
            }

            this.screenshotResult = null;
            ConsumerSingleObserver consumer = this.pendingObserver;
            if (consumer != null) {
                DisposableHelper.dispose(consumer);
            }
            this.pendingObserver = null;
        } catch (Throwable thrown) {
            // The checked IllegalAccessException from the thread check leaves through sneakyThrow
            // undeclared.
            throw sneakyThrow(thrown);
        }
    }

    public final void registerService(ServiceController service) {
        try {
            Intrinsics.checkNotNullParameter(service, "service");
            if (!Intrinsics.areEqual(Looper.getMainLooper(), Looper.myLooper())) {
                throw new IllegalAccessException("The method can be called only on the main thread");
            }
            // Registering the same service twice has no effect.
            if (CollectionsKt.indexOf(services, service) == -1) {
                services.add(service);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void unregisterService(ServiceController service) {
        try {
            Intrinsics.checkNotNullParameter(service, "service");
            if (!Intrinsics.areEqual(Looper.getMainLooper(), Looper.myLooper())) {
                throw new IllegalAccessException("The method can be called only on the main thread");
            }

            LinkedHashSet set = this.services;
            set.remove(service);
            // Only removing the last service stops the projection and discards the pending result
            // and watchdog.
            if (set.isEmpty()) {
                MediaProjection mediaProjection = this.mediaProjection;
                if (mediaProjection != null) {
                    mediaProjection.stop();
                }
                this.mediaProjection = null;
                this.screenshotResult = null;
                ConsumerSingleObserver observer = this.pendingObserver;
                if (observer != null) {
                    DisposableHelper.dispose(observer);
                }
                this.pendingObserver = null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Main thread only. Emits the shared projection, asking the user for consent when needed.
     */
    public final Single<MediaProjection> requestMediaProjection(ServiceController service) {
        // The requester's work is deferred to subscription, so subscribe on the main thread or the
        // thread check fails.
        return Single.create(new MediaProjectionRequester(this, service));
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is unchecked, so the throwable passes through unwrapped.
        throw (T) thrown;
    }
}
