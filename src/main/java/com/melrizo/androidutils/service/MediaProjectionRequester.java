package com.melrizo.androidutils.service;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Looper;

import callbacks.DefaultCallbacks;

import collections.CollectionUtils;

import com.melrizo.androidutils.ui.MediaProjectionRequestActivity;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.connectivity.CallbackAdapter2;
import app.connectivity.CallbackPair;
import app.connectivity.ServiceController;

import app.watchdog.WatchdogCallback;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.logging.EventLogger;

import mainthread.LooperScheduler;
import mainthread.MainThreadSchedulers;

import reactive.Single;
import reactive.SingleEmitter;
import reactive.SingleOnSubscribe;

import results.ScreenshotResult;

import schedulers.MainScheduler;

public final class MediaProjectionRequester implements SingleOnSubscribe {
    public final MediaProjectionController controller;
    public final ServiceController service;

    public MediaProjectionRequester(MediaProjectionController controller, ServiceController service) {
        this.controller = controller;
        this.service = service;
    }

    @Override
    public final void subscribe(SingleEmitter singleEmitter) throws IllegalAccessException {
        EventLogger.log(Tag.NET, EventCode.RC_STATE, Level.DEBUG, "ev", "projection_req", "cached", String.valueOf(controller.mediaProjection != null));
        if (!Intrinsics.areEqual(Looper.getMainLooper(), Looper.myLooper())) {
            throw new IllegalAccessException("The method can be called only on the main thread");
        }
        // An unregistered service gets an error and no projection request is started.
        if (CollectionUtils.indexOf(controller.services, service) == -1) {
            singleEmitter.onError(new Exception("The service isn't registered"));
        }
        else {
            MediaProjection projection = this.controller.mediaProjection;
            // From SDK 34 a cached projection is never handed out again. Every request goes
            // through a ScreenshotResult. Below 34 a cached projection is emitted directly.
            if (Build.VERSION.SDK_INT >= 34 || projection == null) {
                boolean exists = this.controller.screenshotResult != null;
                EventLogger.log(Tag.NET, EventCode.RC_STATE, Level.DEBUG,
                        "ev", "projection_start", "pending", String.valueOf(exists));
                ScreenshotResult res = this.controller.screenshotResult;
                // Only the first of several overlapping requests launches the activity. Later ones
                // attach to the same pending result.
                if (res == null) {
                    res = new ScreenshotResult(10);
                    Context ctx = this.controller.context;
                    Intent intent = new Intent(ctx, MediaProjectionRequestActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an
                    // Activity.
                    intent.addFlags(0x10000000);
                    ctx.startActivity(intent);
                    this.controller.screenshotResult = res;
                    // Any earlier watchdog is disposed so only one timer is live.
                    ConsumerSingleObserver observer = this.controller.pendingObserver;
                    if (observer != null)
                        DisposableHelper.dispose(observer);
                    // Watchdog fired on the main thread after 4 seconds
                    io.reactivex.internal.operators.single.g_2 timer = Single.timer(4L, TimeUnit.SECONDS, MainScheduler.DEFAULT);
                    LooperScheduler mainThread = MainThreadSchedulers.mainThread();
                    Single observable = new io.reactivex.internal.operators.single.e_2(timer, mainThread, 0);
                    WatchdogCallback watchdogCb = new WatchdogCallback(7, this.controller);
                    CallbackAdapter2 adapter = new CallbackAdapter2(watchdogCb, 3);
                    ConsumerSingleObserver consumer = new ConsumerSingleObserver<>(adapter, DefaultCallbacks.ON_ERROR);
                    observable.subscribe(consumer);
                    // Kept so that denyProjection and unregisterService can cancel the watchdog.
                    this.controller.pendingObserver = consumer;
                }
                MediaProjectionController$requestMediaProjection$1$1 successCb = new MediaProjectionController$requestMediaProjection$1$1(1,
                        singleEmitter, SingleEmitter.class, "onSuccess", "onSuccess(Ljava/lang/Object;)V", 0);
                MediaProjectionController$requestMediaProjection$1$2 errorCb = new MediaProjectionController$requestMediaProjection$1$2(1,
                        singleEmitter, SingleEmitter.class, "onError", "onError(Ljava/lang/Throwable;)V", 0);
                // A result that is already filled answers at once. Otherwise the callback pair is
                // queued until denyProjection or a success drains it.
                MediaProjection storedMa = (MediaProjection) res.mediaProjection;
                RuntimeException storedE = (RuntimeException) res.failure;
                if (storedMa != null) {
                    successCb.invoke(storedMa);
                } else if (storedE != null) {
                    errorCb.invoke(storedE);
                } else {
                    ArrayList pending = (ArrayList) res.pendingCallbacks;
                    CallbackPair pair = new CallbackPair();
                    pair.primaryCallback = successCb;
                    pair.fallbackCallback = errorCb;
                    pending.add(pair);
                }
            }
            else {
                singleEmitter.onSuccess(projection);
            }
        }
    }
}
