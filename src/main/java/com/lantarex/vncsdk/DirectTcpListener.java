/*
 * Wraps a native listener on a TCP port and optional local address that is given a
 * ConnectionHandler and a Callback. The Callback's filterConnection receives the peer address and
 * port and returns a boolean. The handle becomes 0 after destroy or takeNativePtr.
 */
package com.lantarex.vncsdk;

public final class DirectTcpListener {
    long nativePtr;

    private native long nativeCreate(int port, String localAddress, long connectionHandler, Callback callback);

    private native void nativeDestroy(long nativePtr);

    public long getNativePtr() {
        return this.nativePtr;
    }

    public interface Callback {
        boolean filterConnection(DirectTcpListener directTcpListener, String address, int port);
    }

    static {
        Library.ensureLoaded();
    }

    /**
     * The handler is checked before the native listener is created. The port, address and callback
     * are passed unchecked, and a 0 handle back becomes a VncException.
     */
    public DirectTcpListener(int port, String localAddress, ConnectionHandler connectionHandler, Callback callback) {
        this.nativePtr = 0;
        if (connectionHandler == null) {
            throw new IllegalArgumentException("connectionHandler is a mandatory argument");
        }
        long connectionHandlerHandle = connectionHandler.getNativePtr();
        if (connectionHandlerHandle == 0) {
            throw new Library.DestroyedObjectException();
        }
        this.nativePtr = nativeCreate(port, localAddress, connectionHandlerHandle, callback);
        if (getNativePtr() == 0) {
            Library.throwVncException("DirectTcpListener.<init>()");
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
     * Clears the handle without freeing the native listener, so the receiver takes over that
     * object.
     */
    public long takeNativePtr() {
        long oldNativePtr = this.nativePtr;
        this.nativePtr = 0;
        return oldNativePtr;
    }
}
