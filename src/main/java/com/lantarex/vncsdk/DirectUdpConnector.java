/*
 * Wraps a native UDP connector held by the pointer in nativePtr. The constructor creates it, and
 * connect passes a host, a port and a ConnectionHandler's pointer to native code. destroy frees
 * the pointer and takeNativePtr hands it over, and both leave the field at zero. Every call first
 * checks for a zero pointer and throws DestroyedObjectException if it finds one, while a native
 * false or zero result becomes a VncException.
 */
package com.lantarex.vncsdk;

public final class DirectUdpConnector
{
  static
  {
    Library.ensureLoaded();
  }

  public DirectUdpConnector()
  {
    nativePtr = nativeCreate();
    if (getNativePtr() == 0)
    {
      Library.throwVncException("DirectUdpConnector.<init>()");
    }
  }

  public void connect(java.lang.String host, int port, ConnectionHandler connectionHandler)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    if (connectionHandler == null)
    {
      throw new IllegalArgumentException("connectionHandler is a mandatory argument");
    }
    // The handler must still hold its own native pointer; a destroyed handler is rejected here
    // before any native call is made.
    long handlerPtr = connectionHandler.getNativePtr();
    if (handlerPtr == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    else
    {
      if (!nativeConnect(getNativePtr(), host, port, handlerPtr))
      {
        Library.throwVncException("DirectUdpConnector.connect()");
      }
    }
  }

  public void destroy()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    else
    {
      nativeDestroy(getNativePtr());
      nativePtr = 0;
    }
  }

  public long getNativePtr()
  {
    return nativePtr;
  }

  public long takeNativePtr()
  {
    final long p = nativePtr;
    nativePtr = 0;
    return p;
  }

// Private:

  private native long nativeCreate();
  private native boolean nativeConnect(long ptr, String host, int port, long handlerPtr);
  private native void nativeDestroy(long ptr);

  long nativePtr;
}
