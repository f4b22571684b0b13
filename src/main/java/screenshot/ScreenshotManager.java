package screenshot;

import android.media.projection.MediaProjection;

import capture.Screenshot;

import com.melrizo.androidutils.rx.screenshotty.ScreenshotSource;

import eu.mirivo.screenshotty.internal.ScreenshotDelegate;

import io.reactivex.Single;

/**
 * Takes screenshots of the display through a projection the caller already holds.
 */
public final class ScreenshotManager {
    public final ScreenshotDelegate delegate;

    public ScreenshotManager(ScreenshotDelegate delegate) {
        this.delegate = delegate;
    }

    /** Subscribe on the main thread; the capture itself runs on its own thread. */
    public final Single<Screenshot> makeScreenshot(MediaProjection mediaProjection) {
        return Single.create(new ScreenshotSource(this, mediaProjection));
    }
}
