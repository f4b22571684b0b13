/*
 * Wraps a native annotation manager reached through a handle that subclasses supply via
 * getNativePtr. Each public method first checks that handle, throws DestroyedObjectException when
 * it is 0, and then forwards to the matching native method. Calls whose native side returns a
 * boolean turn false into a VncException through Library.throwVncException, while clearAll and the
 * void setters report nothing back. Pen position, colour and size and the fade and persist
 * durations are held on the native side, not in Java fields.
 */
package com.lantarex.vncsdk;

public abstract class AnnotationManager {
    /**
     * Returns the native handle. A value of 0 means the object is destroyed, and every method here
     * refuses to run.
     */
    public abstract long getNativePtr();

    /**
     * Receives the manager and the new availability when that availability changes.
     */
    public interface Callback {
        void availabilityChanged(AnnotationManager annotationManager, boolean available);
    }

    static {
        // Loads the native library before any native method of this class can run.
        Library.ensureLoaded();
    }

    /**
     * Checks this manager first and then the optional sender. A null sender is sent as handle 0,
     * but a non-null sender whose handle is 0 counts as destroyed.
     */
    public void clear(boolean clearAll, Connection sender) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        long senderPtr = 0;
        if (sender != null) {
            senderPtr = sender.getNativePtr();
            if (senderPtr == 0) {
                throw new Library.DestroyedObjectException();
            }
        }
        boolean result = nativeClear(getNativePtr(), clearAll, senderPtr);
        if (!result) {
            Library.throwVncException("AnnotationManager.clear()");
        }
    }

    public void clearAll(boolean forAll) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativeClearAll(getNativePtr(), forAll);
    }

    public int getFadeDuration() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        return nativeGetFadeDuration(getNativePtr());
    }

    public int getPenColor() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        return nativeGetPenColor(getNativePtr());
    }

    public int getPenSize() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        return nativeGetPenSize(getNativePtr());
    }

    public int getPersistDuration() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        return nativeGetPersistDuration(getNativePtr());
    }

    public boolean isAvailable() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        return nativeIsAvailable(getNativePtr());
    }

    /**
     * Sends one pen position together with penDown. A false native result raises a VncException.
     */
    public void movePenTo(int x, int y, boolean penDown) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        boolean result = nativeMovePenTo(getNativePtr(), x, y, penDown);
        if (!result) {
            Library.throwVncException("AnnotationManager.movePenTo()");
        }
    }

    /**
     * The callback is passed to native code without a null check, and a false result raises a
     * VncException.
     */
    public void setCallback(Callback callback) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        boolean result = nativeSetCallback(getNativePtr(), callback);
        if (!result) {
            Library.throwVncException("AnnotationManager.setCallback()");
        }
    }

    /**
     * The duration goes to native code unchecked, negatives included, and nothing is returned.
     */
    public void setFadeDuration(int sec) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativeSetFadeDuration(getNativePtr(), sec);
    }

    public void setPenColor(int colour) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativeSetPenColor(getNativePtr(), colour);
    }

    public void setPenSize(int size) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        // Masking with Integer.MIN_VALUE tests the sign bit. Any negative size such as -1 is
        // rejected before reaching native code, while 0 is allowed.
        if ((size & Integer.MIN_VALUE) != 0) {
            throw new IllegalArgumentException("size out of bounds");
        }
        nativeSetPenSize(getNativePtr(), size);
    }

    public void setPersistDuration(int sec) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativeSetPersistDuration(getNativePtr(), sec);
    }

    private native boolean nativeClear(long nativePtr, boolean clearAll, long senderPtr);

    private native void nativeClearAll(long nativePtr, boolean forAll);

    private native int nativeGetFadeDuration(long nativePtr);

    private native int nativeGetPenColor(long nativePtr);

    private native int nativeGetPenSize(long nativePtr);

    private native int nativeGetPersistDuration(long nativePtr);

    private native boolean nativeIsAvailable(long nativePtr);

    private native boolean nativeMovePenTo(long nativePtr, int x, int y, boolean penDown);

    private native boolean nativeSetCallback(long nativePtr, Callback callback);

    private native void nativeSetFadeDuration(long nativePtr, int sec);

    private native void nativeSetPenColor(long nativePtr, int colour);

    private native void nativeSetPenSize(long nativePtr, int size);

    private native void nativeSetPersistDuration(long nativePtr, int sec);
}
