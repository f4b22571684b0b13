/*
 * Creates a native UDP listener at construction from a port, an address, a ConnectionHandler's
 * native pointer and a Callback passed through unchecked, whose filterConnection receives an
 * address and a port. The pointer lifecycle matches DirectUdpConnector: destroy frees and zeroes
 * it, and takeNativePtr hands it over and zeroes it.
 */
package com.lantarex.vncsdk;

public final class DirectUdpListener
{
  static
  {
    Library.ensureLoaded();
  }

  public interface Callback
  {
    boolean filterConnection(DirectUdpListener listener, String address, int port);
  }

  public DirectUdpListener(int port, String address, ConnectionHandler connectionHandler, Callback callback)
  {
    if (connectionHandler == null)
    {
      throw new IllegalArgumentException("connectionHandler is a mandatory argument");
    }
    // The handler is checked before nativeCreate, so no native listener is made for a destroyed
    // handler.
    long handlerPtr = connectionHandler.getNativePtr();
    if (handlerPtr == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    else
    {
      nativePtr = nativeCreate(port, address, handlerPtr, callback);
      if (getNativePtr() == 0)
      {
        Library.throwVncException("DirectUdpListener.<init>()");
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

  private native long nativeCreate(int port, String address, long handlerPtr, Callback callback);
  private native void nativeDestroy(long ptr);

  long nativePtr;
}
