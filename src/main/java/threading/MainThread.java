package threading;

import android.os.Handler;
import android.os.Looper;

/** The handler of the main thread, where the BLE servers and the controller do their work. */
public final class MainThread {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThread() {
    }
}
