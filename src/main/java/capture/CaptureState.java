package capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import app.screenshot.ScreenshotResult;

import eu.mirivo.screenshotty.util.MakeScreenshotFailedException;

/**
 * State of the screenshot delegate: the capture under way and its thread. The results are handed
 * over on the main thread.
 */
public final class CaptureState {
    public Context context;
    public Handler mainHandler;
    /** The result of the capture under way; null when none is. */
    public ScreenshotResult<Screenshot> pendingResult;
    public HandlerThread handlerThread;

    public final void onFailed(MakeScreenshotFailedException failure) {
        ScreenshotResult<Screenshot> callback = pendingResult;
        // Delivered at most once: the callback is cleared right after, so a later result
        // for the same capture is not reported.
        if (callback != null) {
            callback.setFailure(failure);
        }
        pendingResult = null;
        stopThread();
    }

    public final void onCaptured(Bitmap bitmap) {
        Screenshot screenshot = new Screenshot(bitmap);
        ScreenshotResult<Screenshot> callback = pendingResult;
        // Same one-shot delivery and worker shutdown as the failure case, here with the
        // captured bitmap.
        if (callback != null) {
            callback.setScreenshot(screenshot);
        }
        pendingResult = null;
        stopThread();
    }

    private void stopThread() {
        HandlerThread thread = handlerThread;
        if (thread != null) {
            try {
                // quitSafely lets messages already queued finish before the looper stops;
                // interrupt then wakes the thread if it is blocked.
                thread.quitSafely();
                thread.interrupt();
            } catch (Exception ignored) {
            }

            handlerThread = null;
        }
    }
}
