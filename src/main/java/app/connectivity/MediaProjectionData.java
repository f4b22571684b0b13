package app.connectivity;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;

/** The screen-capture projection of the VNC session and the display that mirrors the screen. */
public final class MediaProjectionData {
    public final MediaProjection projection;
    public final VirtualDisplay display;

    public MediaProjectionData(MediaProjection projection, VirtualDisplay display) {
        this.projection = projection;
        this.display = display;
    }
}
