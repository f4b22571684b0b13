package app.core;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

/** The device's main display, for the MDM device report. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** The default display, or null when there is none. */
    public static Display getDisplay(Context context) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return manager != null ? manager.getDisplay(Display.DEFAULT_DISPLAY) : null;
    }

    /** The display's full resolution in pixels. */
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Context context, Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }
}
