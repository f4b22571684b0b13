package capturehooks;

import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;

/** Releases the mirror display and its reader when the projection stops. */
public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final MediaProjection projection;
    public final ImageReader imageReader;
    /** Set once the display exists; the callback is registered before it is made. */
    public VirtualDisplay virtualDisplay;

    public ProjectionStopCallback(MediaProjection projection, ImageReader imageReader, VirtualDisplay virtualDisplay) {
        this.projection = projection;
        this.imageReader = imageReader;
        this.virtualDisplay = virtualDisplay;
    }

    @Override
    public void onStop() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        imageReader.close();
        projection.unregisterCallback(this);
    }
}
