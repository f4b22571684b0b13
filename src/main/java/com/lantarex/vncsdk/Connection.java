/*
 * Wraps a native connection handle that this class never frees. Two Connection objects are equal
 * exactly when they hold the same handle.
 */
package com.lantarex.vncsdk;

public final class Connection {
    private final long nativePtr;

    public long getNativePtr() {
        return this.nativePtr;
    }

    public Connection(long nativePtr) {
        this.nativePtr = nativePtr;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (!(other instanceof Connection) || getNativePtr() != ((Connection) other).getNativePtr()) {
            return false;
        }
        return true;
    }

    /**
     * Uses the low 32 bits of the handle, which equal handles always share, as equals requires.
     */
    @Override // java.lang.Object
    public int hashCode() {
        return (int) this.nativePtr;
    }
}
