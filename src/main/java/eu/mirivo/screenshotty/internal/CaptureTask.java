package eu.mirivo.screenshotty.internal;

import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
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
        int imageWidth = displayInfo.width;
        ImageReader imageReader = null;
        VirtualDisplay virtualDisplay = null;
        Exception failure = null;

        try {
            int imageHeight = displayInfo.height;
            // Up to 2 images can be held at once.
            ImageReader newReader = ImageReader.newInstance(imageWidth, imageHeight, PixelFormat.RGBA_8888, 2);
            Intrinsics.checkNotNullExpressionValue(newReader, "newInstance(...)");
            newReader.setOnImageAvailableListener(new ImageAvailableHandler(state, imageWidth, imageHeight), handler);
            imageReader = newReader;
        } catch (Exception e) {
            failure = e;
        }
        if (failure == null) {
            VirtualDisplay display = null;
            try {
                Surface surface = imageReader.getSurface();
                Intrinsics.checkNotNullExpressionValue(surface, "getSurface(...)");
                // From API 34 a projection needs a callback before its display is made.
                ProjectionStopCallback stopCallback = new ProjectionStopCallback(projection, imageReader, null);
                projection.registerCallback(stopCallback, handler);
                // Auto-mirror: the virtual display shows the default display's content into the
                // reader's surface.
                display = projection.createVirtualDisplay("screenshotty", displayInfo.width, displayInfo.height, displayInfo.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, handler);
                Intrinsics.checkNotNullExpressionValue(display, "createVirtualDisplay(...)");
                stopCallback.virtualDisplay = display;
                // On success nothing is posted here; the result comes later through the
                // image listener.
                return;
            } catch (Exception e) {
                failure = e;
                virtualDisplay = display;
            }
        }
        // Release the display before closing the reader it renders into; errors during
        // cleanup are ignored so the failure is still reported.
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception ignored) {
            }
        }
        if (imageReader != null) {
            try {
                imageReader.close();
            } catch (Exception ignored) {
            }
        }
        MakeScreenshotFailedException exception = new MakeScreenshotFailedException(failure);
        // Failure is reported on the main handler, which also clears the
        // callback and stops the worker thread.
        state.mainHandler.post(() -> state.onFailed(exception));
    }
}
