package capturehooks;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;

import capture.CaptureState;

import eu.mirivo.screenshotty.util.MakeScreenshotFailedException;

/**
 * Turns the first frame the mirror display delivers into a bitmap of width x height and hands it
 * (or the failure) to the state on the main thread.
 */
public final class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {
    public final CaptureState state;
    public final int width;
    public final int height;
    private boolean processed;

    public ImageAvailableHandler(CaptureState state, int width, int height) {
        this.state = state;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (processed) {
            return;
        }
        processed = true;
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null) {
                fail(new MakeScreenshotFailedException("ImageReader::acquireLatestImage returned null"));
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            int pixelStride = plane.getPixelStride();
            // Rows may be padded past the display width; the padding is cut off again below.
            int rowPadding = plane.getRowStride() - pixelStride * width;
            Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(plane.getBuffer());
            Bitmap bitmap = rowPadding == 0 ? padded : Bitmap.createBitmap(padded, 0, 0, width, height);
            state.mainHandler.post(() -> state.onCaptured(bitmap));
        } catch (Exception e) {
            fail(new MakeScreenshotFailedException(e));
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    private void fail(MakeScreenshotFailedException failure) {
        state.mainHandler.post(() -> state.onFailed(failure));
    }
}
