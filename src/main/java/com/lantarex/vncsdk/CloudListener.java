/*
 * Wraps a native listener created from a cloud address, a shared key, a ConnectionHandler and a
 * Callback. Through Callback the caller answers filterConnection with a boolean for each peer
 * address, hears of listening failures with a retry delay, and follows status changes between
 * searching and online. The handle becomes 0 after destroy or takeNativePtr.
 */
package com.lantarex.vncsdk;

public final class CloudListener {
    long nativePtr;

    public enum Status {
        STATUS_SEARCHING,
        STATUS_ONLINE
    }

    private native long nativeCreate(String cloudAddress, String sharedKey, long connectionHandler, Callback callback);

    private native void nativeDestroy(long nativePtr);

    public long getNativePtr() {
        return this.nativePtr;
    }

    /**
     * Invoked from native code with this listener as the first argument of each method.
     */
    public interface Callback {
        boolean filterConnection(CloudListener cloudListener, String peerCloudAddress);

        void listeningFailed(CloudListener cloudListener, String error, int retryDelay);

        void listeningStatusChanged(CloudListener cloudListener, Status status);
    }

    static {
        Library.ensureLoaded();
    }

    /**
     * The handler is checked before anything native is created, so a missing or destroyed handler
     * fails without side effects. The address, key and callback are passed unchecked.
     */
    public CloudListener(String cloudAddress, String sharedKey, ConnectionHandler connectionHandler, Callback callback)
            throws Library.VncException {
        this.nativePtr = 0;
        if (connectionHandler == null) {
            throw new IllegalArgumentException("connectionHandler is a mandatory argument");
        }
        long connectionHandlerHandle = connectionHandler.getNativePtr();
        if (connectionHandlerHandle == 0) {
            throw new Library.DestroyedObjectException();
        }
        this.nativePtr = nativeCreate(cloudAddress, sharedKey, connectionHandlerHandle, callback);
        if (getNativePtr() == 0) {
            Library.throwVncException("CloudListener.<init>()");
        }
    }

    public void destroy() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativeDestroy(getNativePtr());
        this.nativePtr = 0;
    }

    public long takeNativePtr() {
        long oldNativePtr = this.nativePtr;
        this.nativePtr = 0;
        return oldNativePtr;
    }
}
