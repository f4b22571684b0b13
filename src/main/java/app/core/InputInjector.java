package app.core;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * Injects key presses and touches into the system as if typed or tapped. InputManager.injectInputEvent is
 * hidden API and needs INJECT_EVENTS, which the platform grants to a platform-signed app.
 */
public final class InputInjector {
    /** InputManager.INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH */
    private static final int WAIT_FOR_FINISH = 2;

    public final Context context;

    public InputInjector(Context context) {
        this.context = context;
    }

    /** Sends a down and an up event of keyCode; throws when the system refuses either. */
    public void sendKey(int keyCode) throws Exception {
        InputManager inputManager = context.getSystemService(InputManager.class);
        Method inject = InputManager.class.getMethod("injectInputEvent", InputEvent.class, int.class);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(now, now, action, keyCode, 0);
            if (!(Boolean) inject.invoke(inputManager, event, WAIT_FOR_FINISH)) {
                throw new IllegalStateException("key " + keyCode + " refused");
            }
        }
    }

    /** Sends one touch-screen event, action at (x, y); throws when the system refuses it. */
    public void sendTouch(int action, float x, float y) throws Exception {
        InputManager inputManager = context.getSystemService(InputManager.class);
        Method inject = InputManager.class.getMethod("injectInputEvent", InputEvent.class, int.class);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        if (!(Boolean) inject.invoke(inputManager, event, WAIT_FOR_FINISH)) {
            throw new IllegalStateException("touch " + action + " refused");
        }
    }
}
