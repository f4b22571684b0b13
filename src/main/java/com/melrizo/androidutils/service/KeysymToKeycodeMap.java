package com.melrizo.androidutils.service;

import android.view.KeyEvent;

import java.util.HashMap;

/** X11 keysyms mapped to Android key codes. */
public final class KeysymToKeycodeMap extends HashMap<Integer, Integer> {
    /**
     * Keysyms not listed have no entry, so get returns null for them.
     */
    public KeysymToKeycodeMap() {
        put(65360, KeyEvent.KEYCODE_HOME); // Home
        put(65307, KeyEvent.KEYCODE_BACK); // Escape
        put(65362, KeyEvent.KEYCODE_DPAD_UP); // Up
        put(65364, KeyEvent.KEYCODE_DPAD_DOWN); // Down
        put(65363, KeyEvent.KEYCODE_DPAD_RIGHT); // Right
        put(65361, KeyEvent.KEYCODE_DPAD_LEFT); // Left
        put(65293, KeyEvent.KEYCODE_ENTER); // Return
    }
}
