/*
 * Loads the vncsdk native library in its static block and holds process-wide calls: version
 * queries, init and shutdown, add-ons, proxy settings and keysym/Unicode mapping. Other classes
 * call ensureLoaded from their own static blocks so that this load happens first.
 * throwVncException is the shared error path that turns a native false, zero or null into a
 * VncException carrying getLastError's code.
 */
package com.lantarex.vncsdk;

public final class Library
{
  public enum EventLoopType
  {
    DEFAULT, WIN, FD, CF, ANDROID;
  }

  @Deprecated
  public static final int VNC_DIRECT_TCP_DEFAULT_PORT = 5900;

  public static class DestroyedObjectException
    extends IllegalStateException
  {
    public DestroyedObjectException()
    {
      super("Illegal method call after destroy()");
    }
  }

  public static class VncException
    extends Exception
  {
    public VncException(String errorCode, String method)
    {
      // For example, method "Library.shutdown()" with a null last error gives "Error in
      // Library.shutdown(): Unknown".
      super("Error in " + method + ": " + errorCode);
      this.errorCode = errorCode;
    }

    public final String errorCode;
  }

  public static void enableAddOn(String name)
  {
    if (!nativeEnableAddOn(name))
    {
      throwVncException("Library.enableAddOn()");
    }
  }

  public static int getBuildNumber()
  {
    return nativeGetBuildNumber();
  }

  public static String getLastError()
  {
    return nativeGetLastError();
  }

  public static int getMajorVersion()
  {
    return nativeGetMajorVersion();
  }

  public static int getMinorVersion()
  {
    return nativeGetMinorVersion();
  }

  public static int getPatchVersion()
  {
    return nativeGetPatchVersion();
  }

  public static void init()
    throws VncException
  {
    init(EventLoopType.DEFAULT);
  }

  public static void init(EventLoopType eventLoopType, boolean threadSafeLogging)
    throws VncException
  {
    // The native library must report exactly 1.15.1 build 34. A mismatch throws a declared
    // VersionError before any native init, and only after the check passes are the same numbers
    // passed on.
    if (getMajorVersion() != 1 || getMinorVersion() != 15 || getPatchVersion() != 1 || getBuildNumber() != 34)
    {
      throw new VncException("VersionError", "Library.init()");
    }
    initInternal(1, 15, 1, 34, eventLoopType, threadSafeLogging);
  }

  private static void initInternal(int major, int minor, int patch, int build, EventLoopType eventLoopType,
    boolean threadSafeLogging)
  {
    if(!nativeInitInternal(major, minor, patch, build, eventLoopType, threadSafeLogging))
    {
      throwVncException("Library.initInternal()");
    }
  }

  public static void init(EventLoopType eventLoopType)
    throws VncException
  {
    if (getMajorVersion() != 1 || getMinorVersion() != 15 || getPatchVersion() != 1 || getBuildNumber() != 34)
    {
      throw new VncException("VersionError", "Library.init()");
    }
    // The one-argument form, and therefore init(), passes threadSafeLogging as true.
    initInternal(1, 15, 1, 34, eventLoopType, true);
  }

  public static int keysymToUnicode(int keysym)
  {
    // Testing the top bit rejects every negative int, for example -1 (0xFFFFFFFF); values from 0
    // to Integer.MAX_VALUE pass.
    if ((keysym & 0x80000000) != 0)
    {
      throw new IllegalArgumentException("keysym out of bounds");
    }
    return nativeKeysymToUnicode(keysym);
  }

  public static void setCloudProxySettings(boolean enabled, String settings)
  {
    if (!nativeSetCloudProxySettings(enabled, settings))
    {
      throwVncException("Library.setCloudProxySettings()");
    }
  }

  public static void shutdown()
  {
    if (!nativeShutdown())
    {
      throwVncException("Library.shutdown()");
    }
  }

  // Throws the checked VncException without declaring it.
  public static void throwVncException(String method)
  {
    // The try block always throws, so the catch always runs and this method never returns
    // normally.
    try
    {
      String errorCode = getLastError();
      if (errorCode == null)
      {
        errorCode = "Unknown";
      }
      throw new VncException(errorCode, method);
    }
    catch (Throwable thrown)
    {
      // rethrow's cast to T is unchecked and erased, so the checked VncException escapes without a
      // throws clause.
      throw Library.<RuntimeException>rethrow(thrown);
    }
  }

  public static int unicodeToKeysym(int unicodeChar)
  {
    if ((unicodeChar & 0x80000000) != 0)
    {
      throw new IllegalArgumentException("unicodeChar out of bounds");
    }
    return nativeUnicodeToKeysym(unicodeChar);
  }

// Private:

  static
  {
    java.lang.System.loadLibrary("vncsdk");
  }

  private Library() { }

  /**
   * Calling this static method forces Library's class initialization, and with it the loadLibrary
   * call, if that has not yet happened.
   */
  public static void ensureLoaded() { }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    throw (T) thrown;
  }

  private native static boolean nativeEnableAddOn(String name);
  private native static int nativeGetBuildNumber();
  private native static String nativeGetLastError();
  private native static int nativeGetMajorVersion();
  private native static int nativeGetMinorVersion();
  private native static int nativeGetPatchVersion();
  private native static boolean nativeInitInternal(int major, int minor, int patch, int build,
    EventLoopType eventLoopType, boolean threadSafeLogging);
  private native static int nativeKeysymToUnicode(int keysym);
  private native static boolean nativeSetCloudProxySettings(boolean enabled, String settings);
  private native static boolean nativeShutdown();
  private native static int nativeUnicodeToKeysym(int unicodeChar);
}
