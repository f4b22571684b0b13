/*
 * Static entry point for choosing where native data is stored: in a caller-supplied Callback, a
 * file, or a named registry node. Each create call forwards to native code and turns a false
 * result into a VncException, while destroyStore reports nothing.
 */
package com.lantarex.vncsdk;

public final class DataStore {
    private static native boolean nativeCreateCustomStore(Callback callback);

    private static native boolean nativeCreateFileStore(String filename);

    private static native boolean nativeCreateRegistryStore(String nodeName);

    private static native void nativeDestroyStore();

    public interface Callback {
        DataBuffer get(String key);

        void put(String key, ImmutableDataBuffer value);
    }

    static {
        Library.ensureLoaded();
    }

    /**
     * Callback.get returns a DataBuffer for a key, and put receives an ImmutableDataBuffer. The
     * callback is passed to native code as given.
     */
    public static void createCustomStore(Callback callback) {
        boolean result = nativeCreateCustomStore(callback);
        if (!result) {
            Library.throwVncException("DataStore.createCustomStore()");
        }
    }

    public static void createFileStore(String filename) {
        boolean result = nativeCreateFileStore(filename);
        if (!result) {
            Library.throwVncException("DataStore.createFileStore()");
        }
    }

    public static void createRegistryStore(String nodeName) {
        boolean result = nativeCreateRegistryStore(nodeName);
        if (!result) {
            Library.throwVncException("DataStore.createRegistryStore()");
        }
    }

    public static void destroyStore() {
        nativeDestroyStore();
    }

    /**
     * Private constructor, since the class has only static methods.
     */
    private DataStore() {
    }
}
