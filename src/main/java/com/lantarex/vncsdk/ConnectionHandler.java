/*
 * Base for connection handlers, exposing the native handle that connectors and listeners pass to
 * native code.
 */
package com.lantarex.vncsdk;

public abstract class ConnectionHandler {
    public abstract long getNativePtr();
}
