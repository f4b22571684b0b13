/*
 * Abstract wrapper for native messaging, with the pointer supplied by subclasses. sendMessage
 * forwards a byte array and a target Connection. setCallback registers a Callback whose
 * messageReceived gets the sender Connection and an ImmutableDataBuffer. A false native result
 * from either call becomes a VncException.
 */
package com.lantarex.vncsdk;

public abstract class MessagingManager
{
  static
  {
    Library.ensureLoaded();
  }

  public interface Callback
  {
    void messageReceived(MessagingManager messagingManager, Connection sender, ImmutableDataBuffer message);
  }

  public void sendMessage(byte[] message, Connection connection)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    // A null connection is sent as pointer 0 rather than rejected, while a destroyed connection
    // throws.
    long connectionPtr;
    if (connection != null)
    {
      connectionPtr = connection.getNativePtr();
      if (connectionPtr == 0)
      {
        throw new Library.DestroyedObjectException();
      }
    }
    else
    {
      connectionPtr = 0;
    }
    if (!nativeSendMessage(getNativePtr(), message, connectionPtr))
    {
      Library.throwVncException("MessagingManager.sendMessage()");
    }
  }

  public void setCallback(Callback callback)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    if (!nativeSetCallback(getNativePtr(), callback))
    {
      Library.throwVncException("MessagingManager.setCallback()");
    }
  }

  public abstract long getNativePtr();

// Private:

  private native boolean nativeSendMessage(long ptr, byte[] message, long connectionPtr);
  private native boolean nativeSetCallback(long ptr, Callback callback);
}
