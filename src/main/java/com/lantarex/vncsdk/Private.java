/*
 * Static pass-throughs to native internals: stepping the event loop for a timeout, forcing cloud
 * data relay, reading and writing named parameters, reading a viewer's receive stream position,
 * writing to the logger, and setting a cloud deployment from signed bytes. Only getParameter and
 * setParameter turn native failure into a VncException, and getReceiveStreamPos validates its
 * Viewer first.
 */
package com.lantarex.vncsdk;

public final class Private
{
  static
  {
    Library.ensureLoaded();
  }

  public static void eventLoopStep(int milliseconds)
  {
    nativeEventLoopStep(milliseconds);
  }

  public static void forceCloudDataRelay()
  {
    nativeForceCloudDataRelay();
  }

  public static String getParameter(String name)
  {
    String out = nativeGetParameter(name);
    // A null result is the failure signal; throwVncException always throws, so null is never
    // returned.
    if (out == null)
    {
      Library.throwVncException("Private.getParameter()");
    }
    return out;
  }

  public static int getReceiveStreamPos(Viewer viewer)
  {
    if (viewer == null)
    {
      throw new IllegalArgumentException("viewer is a mandatory argument");
    }
    long viewerPtr = viewer.getNativePtr();
    // A destroyed viewer, whose pointer is 0, is rejected before the native call.
    if (viewerPtr == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    else
    {
      return nativeGetReceiveStreamPos(viewerPtr);
    }
  }

  public static void loggerWrite(Logger.Level level, String componenet, String message)
  {
    nativeLoggerWrite(level, componenet, message);
  }

  public static void setCloudDeployment(byte[] signedString)
  {
    nativeSetCloudDeployment(signedString);
  }

  public static void setParameter(String name, String value)
  {
    if (!nativeSetParameter(name, value))
    {
      Library.throwVncException("Private.setParameter()");
    }
  }

// Private:

  private Private() { }

  private native static void nativeEventLoopStep(int timeoutMs);
  private native static void nativeForceCloudDataRelay();
  private native static String nativeGetParameter(String name);
  private native static int nativeGetReceiveStreamPos(long ptr);
  private native static void nativeLoggerWrite(Logger.Level level, String componenet, String message);
  private native static void nativeSetCloudDeployment(byte[] signedString);
  private native static boolean nativeSetParameter(String name, String value);
}
