/*
 * Wraps a native connector that opens direct TCP connections to a host and port and hands them to
 * a ConnectionHandler, with optional proxy settings. The handle is created without arguments and
 * follows the same life cycle as the other wrappers. destroy frees and zeroes it, takeNativePtr
 * hands it off and zeroes it, and any later call except getNativePtr and takeNativePtr throws
 * DestroyedObjectException.
 */
package com.lantarex.vncsdk;

public final class DirectTcpConnector {
    long nativePtr;

    private native boolean nativeConnect(long nativePtr, String targetHost, int port, long connectionHandler);

    private native long nativeCreate();

    private native void nativeDestroy(long nativePtr);

    private native boolean nativeSetProxySettings(long nativePtr, boolean noAutoDiscover, String address);

    public long getNativePtr() {
        return this.nativePtr;
    }

    static {
        Library.ensureLoaded();
    }

    public DirectTcpConnector() {
        this.nativePtr = 0;
        this.nativePtr = nativeCreate();
        if (getNativePtr() == 0) {
            Library.throwVncException("DirectTcpConnector.<init>()");
        }
    }

    /**
     * Checks run in this order: this connector, then a null handler, then a destroyed handler. The
     * host and port are passed unchecked, and a false native result raises a VncException.
     */
    public void connect(String targetHost, int port, ConnectionHandler connectionHandler) {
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
        boolean result = nativeConnect(getNativePtr(), targetHost, port, connectionHandlerHandle);
        if (!result) {
            Library.throwVncException("DirectTcpConnector.connect()");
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
     * Both values go to native code unchecked, and a false result raises a VncException.
     */
    public void setProxySettings(boolean noAutoDiscover, String address) {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }
        boolean result = nativeSetProxySettings(getNativePtr(), noAutoDiscover, address);
        if (!result) {
            Library.throwVncException("DirectTcpConnector.setProxySettings()");
        }
    }

    public long takeNativePtr() {
        long oldNativePtr = this.nativePtr;
        this.nativePtr = 0;
        return oldNativePtr;
    }
}
