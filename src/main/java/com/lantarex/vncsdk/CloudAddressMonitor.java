/*
 * Wraps a native monitor, created on a CloudConnector, that reports through Callback the
 * availability of a set of cloud addresses and when monitoring pauses. The handle lives in
 * nativePtr: the constructor fills it, destroy frees it and sets it to 0, and takeNativePtr hands
 * it off and also leaves 0. After either of the last two, every method except getNativePtr and
 * takeNativePtr throws DestroyedObjectException.
 */
package com.lantarex.vncsdk;

public final class CloudAddressMonitor {
    /**
     * Package-visible native handle, which is 0 once the monitor is destroyed or handed off.
     */
    long nativePtr;

    public enum Availability {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN_AVAILABILITY
    }

    public interface Callback {
        void availabilityChanged(CloudAddressMonitor cloudAddressMonitor, String cloudAddress, Availability availability);

        void monitorPaused(CloudAddressMonitor cloudAddressMonitor);
    }

    private native long nativeCreate(long connector, String[] addresses, Callback callback);

    private native void nativeDestroy(long nativePtr);

    private native void nativePause(long nativePtr);

    private native void nativeResume(long nativePtr);

    private native void nativeSetPauseOnConnect(long nativePtr, boolean pauseOnConnect);

    public long getNativePtr() {
        return this.nativePtr;
    }

    static {
        Library.ensureLoaded();
    }

    /**
     * A null connector is an argument error, and a connector whose handle is 0 counts as
     * destroyed. The addresses and callback are passed unchecked, and a 0 handle from nativeCreate
     * becomes a VncException.
     */
    public CloudAddressMonitor(CloudConnector connector, String[] addresses, Callback callback) {
        this.nativePtr = 0;
        if (connector == null) {
            throw new IllegalArgumentException("connector is a mandatory argument");
        }
        long connectorHandle = connector.getNativePtr();
        if (connectorHandle == 0) {
            throw new Library.DestroyedObjectException();
        }
        this.nativePtr = nativeCreate(connectorHandle, addresses, callback);
        if (getNativePtr() == 0) {
            Library.throwVncException("CloudAddressMonitor.<init>()");
        }
    }

    public void destroy() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativeDestroy(getNativePtr());
        this.nativePtr = 0;
    }

    public void pause() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativePause(getNativePtr());
    }

    public void resume() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativeResume(getNativePtr());
    }

    public void setPauseOnConnect(boolean pauseOnConnect) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativeSetPauseOnConnect(getNativePtr(), pauseOnConnect);
    }

    /**
     * Returns the handle and clears it without freeing the native object, so the receiver takes
     * over that object and this wrapper then acts as destroyed.
     */
    public long takeNativePtr() {
        long oldNativePtr = this.nativePtr;
        this.nativePtr = 0;
        return oldNativePtr;
    }
}
