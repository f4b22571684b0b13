/*
 * Runs each media projection request against the shared MediaProjectionController state. An
 * unregistered service gets an error. Below API 34 a cached projection is emitted at once.
 * Otherwise the request joins a pending consent result, or starts one by launching the consent
 * activity and arming a four-second watchdog that calls denyProjection. Subscribers are answered
 * through forwarders attached to that shared result.
 */
package com.melrizo.androidutils.service;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Looper;

import com.melrizo.androidutils.ui.MediaProjectionRequestActivity;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.connectivity.ServiceController;
import app.screenshot.ScreenshotResult;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import app.logging.EventLogger;

public final class MediaProjectionRequester implements SingleOnSubscribe<MediaProjection> {
    public final MediaProjectionController controller;
    public final ServiceController service;

    public MediaProjectionRequester(MediaProjectionController controller, ServiceController service) {
        this.controller = controller;
        this.service = service;
    }

    @Override
    public final void subscribe(SingleEmitter<MediaProjection> emitter) throws IllegalAccessException {
        // Logged before the thread check, so it appears even when the check throws.
        EventLogger.log(Tag.NET, EventCode.RC_STATE, Level.DEBUG, "ev", "projection_req", "cached", String.valueOf(controller.mediaProjection != null));
        if (!Intrinsics.areEqual(Looper.getMainLooper(), Looper.myLooper())) {
            throw new IllegalAccessException("The method can be called only on the main thread");
        }
        // The membership check uses indexOf, so a service is recognised only after registerService
        // has added it.
        if (CollectionsKt.indexOf(controller.services, service) == -1) {
            emitter.onError(new Exception("The service isn't registered"));
        }
        else {
            MediaProjection projection = this.controller.mediaProjection;
            // On API 34 and above a cached projection is never reused; e.g. SDK 33 with a cached
            // projection emits it at once, while SDK 34 always goes through the consent result.
            if (Build.VERSION.SDK_INT >= 34 || projection == null) {
                boolean exists = this.controller.screenshotResult != null;
                EventLogger.log(Tag.NET, EventCode.RC_STATE, Level.DEBUG,
                        "ev", "projection_start", "pending", String.valueOf(exists));
                ScreenshotResult<MediaProjection> res = this.controller.screenshotResult;
                // A request arriving while a prompt is pending reuses its result, so only one
                // activity is launched.
                if (res == null) {
                    res = new ScreenshotResult<>();
                    Context ctx = this.controller.context;
                    Intent intent = new Intent(ctx, MediaProjectionRequestActivity.class);
                    // NEW_TASK is required because the context may not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                    this.controller.screenshotResult = res;
                    // Any earlier watchdog is disposed so only the newest one can time out the
                    // prompt.
                    ConsumerSingleObserver observer = this.controller.pendingObserver;
                    if (observer != null)
                        DisposableHelper.dispose(observer);
                    // Watchdog fired on the main thread after 4 seconds
                    Single<Long> timer = Single.timer(4L, TimeUnit.SECONDS, Schedulers.computation());
                    Scheduler mainThread = AndroidSchedulers.mainThread();
                    Single<Long> observable = timer.observeOn(mainThread);
                    MediaProjectionController timedOut = this.controller;
                    ConsumerSingleObserver<Long> consumer = new ConsumerSingleObserver<>(
                            tick -> timedOut.denyProjection(new RuntimeException("Request timeout")), Functions.ON_ERROR_MISSING);
                    observable.subscribe(consumer);
                    // Stored so denyProjection or unregisterService can cancel it.
                    this.controller.pendingObserver = consumer;
                }
                ProjectionSuccessForwarder successCb = new ProjectionSuccessForwarder(1,
                        emitter, SingleEmitter.class, "onSuccess", "onSuccess(Ljava/lang/Object;)V", 0);
                ProjectionErrorForwarder errorCb = new ProjectionErrorForwarder(1,
                        emitter, SingleEmitter.class, "onError", "onError(Ljava/lang/Throwable;)V", 0);
                // Each subscriber attaches its own forwarders, so one outcome of the shared result
                // reaches all waiting emitters.
                res.subscribe(successCb, errorCb);
            }
            else {
                emitter.onSuccess(projection);
            }
        }
    }
}
