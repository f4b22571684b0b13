package eu.mirivo.screenshotty.internal;

import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import capture.CaptureState;
import capturehooks.ImageAvailableHandler;
import capturehooks.ProjectionStopCallback;
import display.DisplayInfo;
import kotlin.jvm.internal.Intrinsics;

import eu.mirivo.screenshotty.util.MakeScreenshotFailedException;

/**
 * Runs on the capture thread: mirrors the display into an ImageReader of the display's size. The
 * frame, or the failure, reaches the state on the main thread.
 */
public final class CaptureTask implements Runnable {
    public final CaptureState state;
    public final MediaProjection projection;
    public final DisplayInfo displayInfo;
    public final Handler handler;

    public CaptureTask(CaptureState state, MediaProjection projection, DisplayInfo displayInfo, Handler handler) {
        this.state = state;
        this.projection = projection;
        this.displayInfo = displayInfo;
        this.handler = handler;
    }

    @Override
    public final void run() {
        MediaProjection publicProjection = this.projection;
        DisplayInfo publicCaptureDimens = this.displayInfo;
        int imageWidth = publicCaptureDimens.width;
        Handler publicHandler = this.handler;
        CaptureState captureState = this.state;
        captureState.getClass();
        ImageReader imageReader = null;
        VirtualDisplay virtualDisplay = null;
        Exception failure = null;

        try {
            int imageHeight = publicCaptureDimens.height;
            // Format 1 is PixelFormat.RGBA_8888; up to 2 images can be held at once.
            ImageReader newReader = ImageReader.newInstance(imageWidth, imageHeight, 1, 2);
            Intrinsics.checkNotNullExpressionValue(newReader, "newInstance(...)");
            newReader.setOnImageAvailableListener(new ImageAvailableHandler(captureState, imageWidth, imageHeight), publicHandler);
            imageReader = newReader;
        } catch (Exception e7) {
            failure = e7;
        }
        if (failure == null) {
            VirtualDisplay displayName2 = null;
            try {
                Surface surface2 = imageReader.getSurface();
                Intrinsics.checkNotNullExpressionValue(surface2, "getSurface(...)");
                // From API 34 a projection needs a callback before its display is made.
                ProjectionStopCallback stopCallback = new ProjectionStopCallback(publicProjection, imageReader, null);
                publicProjection.registerCallback(stopCallback, publicHandler);
                // Flag 16 is auto-mirror, so the virtual display shows the default
                // display's content into the reader's surface.
                displayName2 = publicProjection.createVirtualDisplay("screenshotty", publicCaptureDimens.width, publicCaptureDimens.height, publicCaptureDimens.densityDpi, 16, surface2, null, publicHandler);
                Intrinsics.checkNotNullExpressionValue(displayName2, "createVirtualDisplay(...)");
                stopCallback.virtualDisplay = displayName2;
                // On success nothing is posted here; the result comes later through the
                // image listener.
                return;
            } catch (Exception e3) {
                failure = e3;
                virtualDisplay = displayName2;
            }
        }
        // Release the display before closing the reader it renders into; errors during
        // cleanup are ignored so the failure is still reported.
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception e4) {
            }
        }
        if (imageReader != null) {
            try {
                imageReader.close();
            } catch (Exception e5) {
            }
        }
        MakeScreenshotFailedException makeScreenshotFailedException2 = new MakeScreenshotFailedException(failure);
        Handler resultHandler = (Handler) captureState.mainHandler;
        // Failure is reported on the main handler, which also clears the
        // callback and stops the worker thread.
        resultHandler.post(() -> captureState.onFailed(makeScreenshotFailedException2));
    }
}
