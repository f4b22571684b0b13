package device;

import android.os.Build;

/** The device's serial number. */
public final class SerialReader {
    /** Null when the app may not read it. */
    public static String read() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return null;
        }
    }
}
