/*
 * Adapts ScreenshotManager's screenshot call into a Single source: each subscription asks the
 * manager's delegate for a screenshot from the held MediaProjection and forwards its success or
 * error to the emitter.
 */
package com.melrizo.androidutils.rx.screenshotty;

import android.media.projection.MediaProjection;

import capture.Screenshot;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import screenshot.ScreenshotManager;

public final class ScreenshotSource implements SingleOnSubscribe<Screenshot> {
    public final ScreenshotManager screenshotManager;
    public final MediaProjection mediaProjection;

    public ScreenshotSource(ScreenshotManager screenshotManager, MediaProjection mediaProjection) {
        this.screenshotManager = screenshotManager;
        this.mediaProjection = mediaProjection;
    }

    @Override
    public final void subscribe(SingleEmitter<Screenshot> emitter) throws IllegalAccessException {
        // The forwarders wrap the emitter's onSuccess and onError methods, so the result and any
        // failure reach the subscriber unchanged.
        screenshotManager.delegate.makeScreenshot(this.mediaProjection).subscribe(
                new ScreenshotSuccessForwarder(1, emitter, SingleEmitter.class, "onSuccess",
                        "onSuccess(Ljava/lang/Object;)V", 0),
                new ScreenshotErrorForwarder(1, emitter, SingleEmitter.class, "onError",
                        "onError(Ljava/lang/Throwable;)V", 0));
    }
}
