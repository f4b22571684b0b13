/*
 * Wraps a native connector, built from a cloud address and shared key, that opens outgoing
 * connections to a target cloud id through a ConnectionHandler. Its handle is created in the
 * constructor, freed and zeroed by destroy, or handed off and zeroed by takeNativePtr. Every
 * method except getNativePtr and takeNativePtr throws DestroyedObjectException once the handle is
 * 0.
 */
package com.lantarex.vncsdk;

public final class CloudConnector {
    /**
     * Package-visible native handle, where 0 means destroyed or handed off.
     */
    long nativePtr;

    private native boolean nativeConnect(long nativePtr, String targetCloudId, long connectionHandler);

    private native long nativeCreate(String cloudAddress, String sharedKey);

    private native void nativeDestroy(long nativePtr);

    private native boolean nativeSetRelayBandwidthLimit(long nativePtr, int kilobytesPerSec);

    private native void nativeSetWaitForPeer(long nativePtr, boolean waitForPeer);

    public long getNativePtr() {
        return this.nativePtr;
    }

    static {
        Library.ensureLoaded();
    }

    /**
     * The address and key reach native code without checks here, and a 0 handle back becomes a
     * VncException.
     */
    public CloudConnector(String cloudAddress, String sharedKey) {
        this.nativePtr = 0;
        this.nativePtr = nativeCreate(cloudAddress, sharedKey);
        if (getNativePtr() == 0) {
            Library.throwVncException("CloudConnector.<init>()");
        }
    }

    /**
     * Checks run in a fixed order: this connector, then a null handler as an argument error, then
     * a handler whose handle is 0 as destroyed. A false native result becomes a VncException.
     */
    public void connect(String targetCloudId, ConnectionHandler connectionHandler) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        if (connectionHandler == null) {
            throw new IllegalArgumentException("connectionHandler is a mandatory argument");
        }
        long connectionHandlerHandle = connectionHandler.getNativePtr();
        if (connectionHandlerHandle == 0) {
            throw new Library.DestroyedObjectException();
        }
        boolean result = nativeConnect(getNativePtr(), targetCloudId, connectionHandlerHandle);
        if (!result) {
            Library.throwVncException("CloudConnector.connect()");
        }
    }

    public void destroy() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativeDestroy(getNativePtr());
        this.nativePtr = 0;
    }

    /**
     * The limit is passed unchecked, so only a false native result rejects it.
     */
    public void setRelayBandwidthLimit(int kilobytesPerSec) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        boolean result = nativeSetRelayBandwidthLimit(getNativePtr(), kilobytesPerSec);
        if (!result) {
            Library.throwVncException("CloudConnector.setRelayBandwidthLimit()");
        }
    }

    public void setWaitForPeer(boolean wait) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativeSetWaitForPeer(getNativePtr(), wait);
    }

    /**
     * Clears the handle without freeing the native connector, so the receiver takes over that
     * object.
     */
    public long takeNativePtr() {
        long oldNativePtr = this.nativePtr;
        this.nativePtr = 0;
        return oldNativePtr;
    }
}
