/*
 * Creates a native buffer from a byte array and adds destroy and takeNativePtr to the
 * ImmutableDataBuffer base, whose nativePtr field it clears.
 */
package com.lantarex.vncsdk;

public final class DataBuffer extends ImmutableDataBuffer {
    private native void nativeDestroy(long nativePtr);

    private static native long nativeCreate(byte[] bytes);

    static {
        Library.ensureLoaded();
    }

    /**
     * The base constructor receives the native handle, and a 0 handle becomes a VncException.
     */
    public DataBuffer(byte[] bytes) {
        super(nativeCreate(bytes));
        if (getNativePtr() == 0) {
            Library.throwVncException("DataBuffer.<init>()");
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
